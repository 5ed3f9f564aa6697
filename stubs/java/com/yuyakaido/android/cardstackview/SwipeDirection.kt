// Stand-in for CardStackView 1.x (com.yuyakaido, not served by Maven Central): swipe directions.
package com.yuyakaido.android.cardstackview

enum class SwipeDirection { Left, Right, Top, Bottom }

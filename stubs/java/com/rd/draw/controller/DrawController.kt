// Stand-in for PageIndicatorView (com.rd, not served by Maven Central): the dot-tap callback.
package com.rd.draw.controller

class DrawController {
    interface ClickListener {
        fun onIndicatorClicked(position: Int)
    }
}

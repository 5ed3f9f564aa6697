// Stand-in for BubbleView's BubbleLinearLayout (com.github.library.bubbleview, not served by Maven
// Central): a LinearLayout on a rounded bubble background.
package com.github.library.bubbleview

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.LinearLayout

class BubbleLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    init {
        if (background == null) {
            // No arrow is drawn and the bubble's XML attributes are ignored, unlike BubbleView.
            background = GradientDrawable().apply {
                cornerRadius = 10 * resources.displayMetrics.density
                setColor(Color.WHITE)
            }
        }
    }
}

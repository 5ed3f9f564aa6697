/*
 * Gives a view a rounded-rectangle outline over its full width and height, with a 10dp corner
 * radius converted to pixels. All margins and paddings are zero, so the rectangle runs from 0,0 to
 * width,height.
 */
package jp.ne.telronor.voice.utils

import android.content.Context
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class CastImageOutlineProvider: ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {

        val leftMargin =  0
        val topMargin = 0
        val rightMargin = 0
        val bottomMargin = 0

        val selfWidth = view.width + leftMargin + rightMargin
        val selfHeight = view.height + topMargin + bottomMargin

        val leftPadding = 0
        val topPadding = 0
        val rightPadding = 0
        val bottomPadding = 0

        outline.setRoundRect(
                leftMargin + leftPadding,
                topMargin + topPadding,
                selfWidth + rightPadding,
                selfHeight + bottomPadding,
                dp2Px(10.0f, view.context)
        )
    }

    private fun dp2Px(dp: Float, context: Context): Float {
        val scale = context.resources.displayMetrics.density
        // For example, a density of 3.0 turns 10dp into a 30px radius.
        return scale * dp
    }
}

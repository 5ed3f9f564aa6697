/*
 * Two ImageView extensions: one starts an endlessly repeating slide of a view along one axis, the
 * other sets a view's background from a drawable name.
 */
package jp.ne.telronor.voice.extension

import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.widget.ImageView

/**
 * The receiver supplies only the display density; the animation runs on img. Example: dp 10 at
 * density 2.0 gives a target offset of 20.5 px.
 */
fun ImageView.animationToXorY(img: ImageView, axis: Int, dp: Int, durationMilli: Long) {
    var animationType = "translationX"
    // 1 selects translationY; 0 and any other value keep translationX.
    when (axis) {
        0 -> animationType = "translationX"
        1 -> animationType = "translationY"
    }

    // dp converted to pixels with the view's display density
    val moveLeft = ObjectAnimator.ofFloat(
            img, animationType, ((dp * context.resources.displayMetrics.density) + 0.5).toFloat())
    moveLeft.duration = durationMilli

    // -1 equals ObjectAnimator.INFINITE, so the slide restarts from its start value without end.
    moveLeft.repeatCount = -1
    moveLeft.start()
}

fun ImageView.setBackgroundResourceByString(context: Context, imgName: String, view: View) {
    // getIdentifier returns 0 when no drawable has that name, and setBackgroundResource(0) clears
    // the background.
    view.setBackgroundResource(context.resources.getIdentifier(imgName, "drawable", context.packageName))
}

/*
 * A Button with animation helpers: alpha fades, an endless blink, a slide along X or Y, and a
 * background looked up by drawable name. The fades pass an AlphaAnimation to startAnimation, whose
 * listener keeps isAnimating in step and runs a callback at the end; flashing loops by chaining
 * those callbacks.
 */
package jp.ne.telronor.voice.ui.view

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button

open class AnimationButton : Button {

    constructor(context: Context) : super(context, null)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    var isAnimating: Boolean = false

    fun startAnimation(animation: Animation?, updateAfterAnimation: (() -> Unit)? = null) {
        super.startAnimation(animation)
        animation!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                isAnimating = true
            }

            override fun onAnimationEnd(animation: Animation?) {
                // Cleared before the callback, so a fade started from it, as in flashing, passes
                // the isAnimating check.
                isAnimating = false
                updateAfterAnimation?.invoke() ?: return
            }

            override fun onAnimationRepeat(animation: Animation?) {}
        })
    }

    fun fadeIn(durationMilli: Long, afterAnimationMethod: (() -> Unit)? = null) {
        // A fade requested while another one runs is dropped, its callback included.
        if (isAnimating) return
        val animation = AlphaAnimation(0.0f, 1.0f)
        animation.duration = durationMilli
        // Keeps the final alpha once the animation ends.
        animation.fillAfter = true
        startAnimation(animation) {
            afterAnimationMethod?.invoke()
        }
    }

    fun fadeOut(durationMilli: Long, afterAnimationMethod: (() -> Unit)? = null) {
        if (isAnimating) return
        val animation = AlphaAnimation(1.0f, 0.0f)
        animation.duration = durationMilli
        animation.fillAfter = true
        startAnimation(animation) {
            afterAnimationMethod?.invoke()
        }
    }

    fun flashing(durationMilli: Long) {
        fadeIn(durationMilli) {
            fadeOut(durationMilli) {
                flashing(durationMilli)
            }
        }
    }

    fun moveToXorY(axis: Int, dp: Int, durationMilli: Long, repeatCount: Int = 0, handler: (() -> Unit)? = null) {
        // 0 moves along X, 1 along Y; anything else falls back to X
        val target = when(axis) {
            0 -> "translationX"
            1 -> "translationY"
            else -> "translationX"
        }
        // Animates from the current translation to dp in pixels: 10 dp at density 2.0 gives 20.5.
        var animator = ObjectAnimator.ofFloat(
            this,
            target,
            (dp * resources.displayMetrics.density + 0.5).toFloat()
        )
        animator.duration = durationMilli
        // A repeatCount of 3 gives 2 repeats, so 3 runs; the default 0 gives -1, which
        // ValueAnimator treats as INFINITE.
        animator.repeatCount = repeatCount - 1
        animator.start()
    }

    fun setBackgroundByString(imgName: String) {
        // An unknown name yields 0, and setBackgroundResource(0) removes the background.
        val drawableId = resources.getIdentifier(imgName, "drawable", context.packageName)
        setBackgroundResource(drawableId)
    }
}

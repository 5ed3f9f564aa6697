/*
 * onDraw rebuilds a circular clip path from the current size before ImageView draws inside it.
 */
package jp.ne.telronor.voice.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * ImageView whose content is clipped to the largest circle centred in the view.
 */
class CircleImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatImageView(context, attrs, defStyleAttr) {

    private val clipPath = Path()

    override fun onDraw(canvas: Canvas) {
        clipPath.reset()
        // The path is rebuilt on every draw so it follows size changes; for example, a 200×100
        // view gets a circle centred at (100, 50) with radius 50.
        clipPath.addCircle(width / 2f, height / 2f, minOf(width, height) / 2f, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
        canvas.restore()
    }
}

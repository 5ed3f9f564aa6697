// Stand-in for PageIndicatorView (com.rd, not served by Maven Central): draws one dot per page,
// the selected one filled, follows a ViewPager and reports taps on a dot.
package com.rd

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.rd.draw.controller.DrawController

class PageIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Size, spacing and colours are fixed and the piv_ XML attributes are ignored, unlike
     * PageIndicatorView, which reads them and animates a change of selection.
     */
    private val radius = 4 * resources.displayMetrics.density
    private val spacing = 8 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var clickListener: DrawController.ClickListener? = null
    private var viewPager: ViewPager? = null

    var count = 0
        set(value) {
            field = value
            if (selection >= value) selection = 0
            requestLayout()
            invalidate()
        }

    var selection = 0
        private set

    fun setSelected(position: Int) {
        selection = position
        invalidate()
    }

    fun setClickListener(listener: DrawController.ClickListener?) {
        clickListener = listener
    }

    /** Takes the page count from the pager's adapter and follows its page changes. */
    fun setViewPager(pager: ViewPager?) {
        viewPager?.removeOnPageChangeListener(pageListener)
        viewPager = pager ?: return
        pager.addOnPageChangeListener(pageListener)
        count = pager.adapter?.count ?: 0
        setSelected(pager.currentItem)
    }

    private val pageListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            // The count is refreshed only when a page is selected, while PageIndicatorView can
            // watch the adapter for data changes (dynamic count).
            val pages = viewPager?.adapter?.count ?: count
            if (pages != count) count = pages
            setSelected(position)
        }
    }

    private fun dotX(i: Int) = paddingLeft + radius + i * (2 * radius + spacing)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = paddingLeft + paddingRight + (count * 2 * radius + maxOf(count - 1, 0) * spacing).toInt()
        val h = paddingTop + paddingBottom + (2 * radius).toInt()
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val cy = height / 2f
        for (i in 0 until count) {
            paint.color = if (i == selection) Color.WHITE else 0x80FFFFFF.toInt()
            canvas.drawCircle(dotX(i), cy, radius, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val listener = clickListener ?: return super.onTouchEvent(event)
        if (event.action == MotionEvent.ACTION_UP) {
            val i = (0 until count).minByOrNull { Math.abs(dotX(it) - event.x) }
            if (i != null) listener.onIndicatorClicked(i)
        }
        return true
    }
}

/*
 * A RecyclerView that sends every touch event through a GestureDetector as well as through normal
 * RecyclerView handling. The gesture listener keeps the latest vertical scroll distance in nowY
 * and passes down and fling events to this view's methods. A fling then smooth-scrolls by nowY
 * plus the fling velocity divided by SCROLL_VELOCITY. The Scroller and detector are created in
 * init, so they exist before any touch arrives.
 */
package jp.ne.telronor.voice.ui.view

import android.content.Context
import android.database.DataSetObserver
import android.graphics.Rect
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.Scroller

import androidx.recyclerview.widget.RecyclerView

class ReverseScrollRecyclerView(mContext: Context, attr: AttributeSet)
    : RecyclerView(mContext, attr) {

    // デフォルトの投げやりの速度
    private val SCROLL_VELOCITY = 1.9f
    // データの変更があったか否か
    private var mDataChanged = false
    // スクロール制御用
    protected lateinit var mScroller: Scroller

    private val mDataObserver = object : DataSetObserver() {
        override fun onChanged() {
            // Locks the view instance, which is the same lock used by the @Synchronized initView
            // and the block in onFling.
            synchronized(this@ReverseScrollRecyclerView) {
                mDataChanged = true
            }

            invalidate()
            requestLayout()
        }

        override fun onInvalidated() {
            invalidate()
            requestLayout()
        }
    }

    @Synchronized private fun initView() {
        mScroller = Scroller(getContext())
        mGesture = GestureDetector(getContext(), mOnGesture)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val result = super.dispatchTouchEvent(ev)
        // The non-short-circuit or makes the detector see every event, even one that super already
        // consumed.
        return result or mGesture!!.onTouchEvent(ev)
    }

    // last vertical scroll distance reported by the gesture listener
    private var nowY = 0.0f

    //The fling method of the Gesture Listener
    protected fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float,
                       velocityY: Float): Boolean {

        // scroll by the last scroll distance plus the scaled fling velocity so the list
        // keeps scrolling after the fling
        synchronized (this) {
            // For example, with nowY = 10 and velocityY = -1900, this scrolls by 10 + (-1900 /
            // 1.9) = -990 pixels.
            super.smoothScrollBy(0, (nowY + velocityY / SCROLL_VELOCITY).toInt())
        }
        requestLayout()
        return true
    }

    protected fun onDown(e: MotionEvent): Boolean {
        // Returning true lets the detector keep tracking the gesture, so a later onFling can fire.
        mScroller.forceFinished(true)
        return true
    }

    private var mGesture: GestureDetector? = null

    private val mOnGesture = object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            return this@ReverseScrollRecyclerView.onDown(e)
        }

        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float,
                             velocityY: Float): Boolean {
            return this@ReverseScrollRecyclerView.onFling(e1, e2, velocityX, velocityY)
        }

        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float,
                              distanceY: Float): Boolean {
            // Stores distanceY unchanged for onFling to read. Only the value passed to super is
            // negated.
            nowY = distanceY
            return super.onScroll(e1, e2, distanceX, -distanceY)
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            return true
        }

        override fun onLongPress(e: MotionEvent) {
        }

        private fun isEventWithinView(e: MotionEvent, child: View): Boolean {
            val viewRect = Rect()
            val myViewsLocation = IntArray(2)
            child.getLocationOnScreen(myViewsLocation)
            val myViewsX = myViewsLocation[0]
            val myViewsWidth = child.width
            val myViewsRight = myViewsX + myViewsWidth
            val myViewsY = myViewsLocation[1]
            val myViewsHeight = child.height
            val myViewsBottom = myViewsY + myViewsHeight
            viewRect.set(myViewsX, myViewsY, myViewsRight, myViewsBottom)
            // Both sides use raw screen coordinates, so the view's own scroll position does not
            // affect the result.
            return viewRect.contains(e.rawX.toInt(), e.rawY.toInt())
        }
    }

    /**
     * This must stay below mOnGesture, because property initializers run in order and initView
     * passes mOnGesture to the detector.
     */
    init {
        initView()
    }
}

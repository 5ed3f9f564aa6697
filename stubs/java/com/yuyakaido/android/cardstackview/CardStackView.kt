// Stand-in for CardStackView 1.x (com.yuyakaido, not served by Maven Central): a FrameLayout that
// shows the adapter's top card over the next ones. A drag past a third of the width, or swipe(),
// throws the top card away, advances topIndex and calls onCardSwiped; a short drag springs back.
package com.yuyakaido.android.cardstackview

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.FrameLayout

class CardStackView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    interface CardEventListener {
        fun onCardDragging(percentX: Float, percentY: Float)
        fun onCardSwiped(direction: SwipeDirection)
        /**
         * Never called here, as this stub has no reverse(), unlike the library, which brings the
         * last swiped card back.
         */
        fun onCardReversed()
        fun onCardMovedToOrigin()
        fun onCardClicked(index: Int)
    }

    private var adapter: ArrayAdapter<*>? = null
    private var listener: CardEventListener? = null
    /**
     * Fixed at three; the library reads the count of shown cards from a layout attribute.
     */
    private val visibleCount = 3
    private var downX = 0f
    private var downY = 0f
    private var dragging = false

    var topIndex = 0
        private set

    val topView: View?
        get() = if (childCount > 0) getChildAt(childCount - 1) else null

    private val observer = object : DataSetObserver() {
        // The stack keeps its place when items change; setAdapter starts it again from the first.
        override fun onChanged() {
            showCards()
        }
    }

    fun setCardEventListener(listener: CardEventListener?) {
        this.listener = listener
    }

    fun setAdapter(adapter: ArrayAdapter<*>?) {
        this.adapter?.unregisterDataSetObserver(observer)
        this.adapter = adapter
        adapter?.registerDataSetObserver(observer)
        topIndex = 0
        showCards()
    }

    /** Items are about to be appended; the place is kept on any change, so nothing to do. */
    fun setPaginationReserved() {
    }

    /** Plays the given animation on the top card, then moves on to the next card. */
    fun swipe(direction: SwipeDirection, animation: AnimatorSet) {
        val top = topView ?: return
        animation.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(a: Animator) {
                swiped(direction)
            }
        })
        animation.setTarget(top)
        animation.start()
    }

    private fun swiped(direction: SwipeDirection) {
        topIndex++
        showCards()
        listener?.onCardSwiped(direction)
    }

    /** The top card is added last, so it is drawn above the cards after it. */
    private fun showCards() {
        removeAllViews()
        val adapter = adapter ?: return
        val last = minOf(topIndex + visibleCount, adapter.count) - 1
        for (i in last downTo topIndex) {
            addView(adapter.getView(i, null, this), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            downX = ev.rawX
            downY = ev.rawY
            dragging = false
        } else if (ev.actionMasked == MotionEvent.ACTION_MOVE && Math.abs(ev.rawX - downX) > 16) {
            dragging = true
        }
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val top = topView ?: return false
        val dx = event.rawX - downX
        val dy = event.rawY - downY
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX
                downY = event.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                top.translationX = dx
                top.translationY = dy
                top.rotation = dx / 20
                listener?.onCardDragging(dx / maxOf(width, 1), dy / maxOf(height, 1))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (Math.abs(dx) > width / 3f) {
                    // Only Left or Right come from a drag here; the library can also throw a card
                    // Top or Bottom.
                    val direction = if (dx > 0) SwipeDirection.Right else SwipeDirection.Left
                    top.animate().translationX(Math.signum(dx) * width * 2).setDuration(200)
                        .withEndAction { swiped(direction) }
                } else if (Math.abs(dx) < 16 && Math.abs(dy) < 16) {
                    listener?.onCardClicked(topIndex)
                } else {
                    top.animate().translationX(0f).translationY(0f).rotation(0f).setDuration(200)
                        .withEndAction { listener?.onCardMovedToOrigin() }
                }
            }
        }
        return true
    }
}

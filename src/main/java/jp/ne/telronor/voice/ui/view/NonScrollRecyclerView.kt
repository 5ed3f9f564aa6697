/*
 * onMeasure swaps the parent's height limit for a huge AT_MOST bound, so the list measures to all
 * of its items, and nested scrolling is off so the enclosing view does the scrolling.
 */
package jp.ne.telronor.voice.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView that takes the full height of its items, for use inside a ScrollView.
 */
class NonScrollRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    init {
        isNestedScrollingEnabled = false
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // shr 2 keeps the value inside the 30 bits a MeasureSpec leaves for the size.
        val expandSpec = MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST)
        super.onMeasure(widthSpec, expandSpec)
    }
}

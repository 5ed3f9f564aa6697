/*
 * The layout manager set in init replaces any named in XML, because the super constructor applies
 * XML attributes first; items run from the start edge because reverseLayout is false.
 */
package jp.ne.telronor.voice.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView laid out as one horizontal row.
 */
class HorizontalListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }
}

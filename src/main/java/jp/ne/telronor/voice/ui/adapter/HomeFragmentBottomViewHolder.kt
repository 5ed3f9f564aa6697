/*
 * Holds the bottom row of a RecyclerView, whose button opens DiaryMoreActivity with a "from" extra
 * of "diaryMore". initialize marks the holder as set up and attaches that click listener.
 */
package jp.ne.telronor.voice.ui.adapter

import android.content.Context
import android.content.Intent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.ui.activity.DiaryMoreActivity

class HomeFragmentBottomViewHolder(private val context: Context, private val view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Starts false and becomes true only in initialize, so callers can check it and avoid
     * attaching the listener again.
     */
    var isInitialized = false

    fun initialize() {
        isInitialized = true
        val btn = view.findViewById<View>(R.id.more_diary_btn)
        btn.setOnClickListener {
            val intent = Intent(context, DiaryMoreActivity::class.java)
            intent.putExtra("from", "diaryMore")
            context.startActivity(intent)
        }
    }

}

/*
 * Looks up the views of one kind of chat row by id once, when the holder is created, so later code
 * can reach them without searching the view tree again.
 */
package jp.ne.telronor.voice.ui.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.github.library.bubbleview.BubbleLinearLayout

import jp.ne.telronor.voice.R

class ChatMyViewHolder(view: View) : ChatViewHolder(view) {
    /**
     * Each field has a non-null type, so a layout that lacks any of these ids fails when the
     * holder is built.
     */
    var meDate: TextView = view.findViewById(R.id.me_date)
    var meBubbleLayout: BubbleLinearLayout = view.findViewById(R.id.me_bubble_layout)
    var meTotalTime: TextView = view.findViewById(R.id.me_total_time)
    var meVoiceRecord: LinearLayout = view.findViewById(R.id.me_voice_record)
    var meTVDuration: TextView = view.findViewById(R.id.me_tv_duration)
    var meIVRecord: ImageView = view.findViewById(R.id.me_iv_record)
    var meImgMsg: ImageView = view.findViewById(R.id.me_img_msg)
}

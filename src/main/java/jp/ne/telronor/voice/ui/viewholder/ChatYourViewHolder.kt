/*
 * Looks up the views of one kind of chat row by id once, when the holder is created, and keeps
 * them in fields that callers can read or replace. It mirrors the other ChatViewHolder subclass
 * and adds a round image view and two DynamicHeightView fields.
 */
package jp.ne.telronor.voice.ui.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.github.library.bubbleview.BubbleLinearLayout

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.ui.view.CircleImageView
import jp.ne.telronor.voice.ui.view.DynamicHeightView

class ChatYourViewHolder(view: View) : ChatViewHolder(view) {
    /**
     * Like every field here, this has a non-null type, so a layout without the id makes
     * construction fail instead of leaving a null field.
     */
    var youImg: CircleImageView = view.findViewById(R.id.you_img)
    var youBubbleLayout: BubbleLinearLayout = view.findViewById(R.id.you_bubble_layout)
    var youTotalTime: TextView = view.findViewById(R.id.you_total_time)
    var youVoiceRecord: LinearLayout = view.findViewById(R.id.you_voice_record)
    var youLLRecord: LinearLayout = view.findViewById(R.id.you_ll_record)
    var youIVRecord: ImageView = view.findViewById(R.id.you_iv_record)
    var youDelVoice: DynamicHeightView = view.findViewById(R.id.you_del_voice)
    var youSaveVoice: DynamicHeightView = view.findViewById(R.id.you_save_voice)
    var youDate: TextView = view.findViewById(R.id.you_date)
    var youImgMsg: ImageView = view.findViewById(R.id.you_img_msg)
    var youVoiceRegister: LinearLayout = view.findViewById(R.id.you_voice_register)
}

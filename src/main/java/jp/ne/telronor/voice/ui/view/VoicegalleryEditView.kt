/*
 * A ConstraintLayout that inflates a voice gallery edit row, exposes its child views as public
 * fields, and fills them for one slot. setData parses the shared JSON string in MypageFragment and
 * finds the "result" entry whose gallery_no matches the slot. From that entry it sets the title,
 * image and voice names and hasRecordData. Each constructor inflates the layout first, which
 * setData needs for its non-null asserted views.
 */
package jp.ne.telronor.voice.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.ui.fragment.MypageFragment
import jp.ne.telronor.voice.utils.CastImageOutlineProvider

import org.json.JSONObject

class VoicegalleryEditView : ConstraintLayout {
    var txtVoice: TextView? = null
    var txtTitle: TextView? = null
    var editTitleBtn: ImageView? = null
    var recordBtn: ImageView? = null
    var iconFilter: ImageView? = null
    var iconImg: ImageView? = null
    var deleteBtn: ImageView? = null
    /**
     * These defaults remain when no entry matches the slot: empty names and hasRecordData false.
     */
    var imageUrl = ""
    var voiceUrl = ""
    var position = 0
    var edit = false
    var hasRecordData = false

    constructor(context: Context) : super(context) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize(context)
    }

    private fun initialize(context: Context) {
        val layoutInflater: LayoutInflater = LayoutInflater.from(context)
        // attachToRoot is true, so the inflated views become children of this view and the
        // findViewById calls below resolve them.
        layoutInflater.inflate(R.layout.cast_voicegallery_edit, this as ViewGroup, true)
        txtVoice = findViewById(R.id.voicegallery_txt_voice)
        txtTitle = findViewById(R.id.voicegallery_txt_title_value)
        editTitleBtn = findViewById(R.id.voicegallery_img_edit)
        recordBtn = findViewById(R.id.voicegallery_img_upload_message)
        iconFilter = findViewById(R.id.voicegallery_img_set_image)
        iconImg = findViewById(R.id.voicegallery_img_icon_image)
        deleteBtn = findViewById(R.id.voicegallery_img_delete)
        iconImg?.setOutlineProvider(CastImageOutlineProvider())
        iconImg?.setClipToOutline(true)
        iconFilter?.setOutlineProvider(CastImageOutlineProvider())
        iconFilter?.setClipToOutline(true)
    }

    fun setData(pos: Int) {
        // The label is 1-based, so pos 0 shows "ボイス1".
        txtVoice!!.text = "ボイス" + Integer.toString(pos + 1)
        position = pos
        // The string is re-parsed on every call; a missing "result" key throws JSONException.
        val jsonArray = JSONObject(MypageFragment.json_string_voiceGallery).getJSONArray("result")
        val length = jsonArray.length()
        for (index in 0 until length) {
            val jsonObject = jsonArray.getJSONObject(index)
            // gallery_no is 1-based, position is 0-based
            if (jsonObject.getString("gallery_no").toInt() - 1 == position) {
                // The loop does not break, so if several entries match, the last one's values
                // remain.
                txtTitle!!.text = jsonObject.getString("title")
                imageUrl = jsonObject.getString("image_name")
                // The URL is the server prefix plus image_name, and Glide loads it into iconImg
                // asynchronously.
                Glide.with(getContext()).load(ServerConfig.GALLERY_IMG_LINK + imageUrl).into(iconImg!!)
                voiceUrl = jsonObject.getString("voice_name")
                hasRecordData = true
            }
        }
    }
}

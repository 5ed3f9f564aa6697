/*
 * Edits the title of one voice gallery entry and sends it back to the caller together with the
 * entry's index. The index and the current title come from the launching intent. The save button
 * stays hidden until the text is first changed. Its visibility also decides whether closing shows
 * an alert or finishes right away.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import java.io.Serializable

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.utils.DiaryUtil

class CastVoiceGalleryTitleEditActivity : BaseActivity(), TextWatcher {

    var editView: EditText? = null
    var saveBtn: TextView? = null
    var closeBtn: ImageView? = null

    /**
     * Stays 0 if the intent has no "voicegallery_index" entry, because Bundle.getInt returns 0 for
     * a missing key.
     */
    var voiceGalleryIdx: Int? = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_cast_voicegallery_title_edit)

        // 各種初期化
        initData()

        // 画像や文字の初期化
        initView()

    }

    //各種初期化
    private fun initData() {

        val intent = intent
        voiceGalleryIdx = intent!!.extras!!.getInt("voicegallery_index")

    }

    //各種初期化
    private fun initView() {

        val intent = intent

        // ボイスギャラリータイトル編集部分初期化
        editView = findViewById(R.id.voice_gallery_title_edit_editor)
        if (editView != null) {
            // The title is set before the listener is added, so filling in the starting text does
            // not reveal save.
            editView!!.setText(intent.extras!!.getString("voicegallery_title"))
        }
        if (editView != null) {
            editView!!.addTextChangedListener(this)
        }

        // 閉じるボタン初期化
        closeBtn = findViewById(R.id.voice_gallery_title_edit_close)
        if (closeBtn != null) {
            closeBtn!!.setOnClickListener {
                // Save being visible is the only sign that the text was changed.
                if (saveBtn != null && saveBtn!!.visibility == View.VISIBLE) {
                    // 保存ボタンが表示されていればアラートダイアログ
                    DiaryUtil.showBackAlertDialog(this@CastVoiceGalleryTitleEditActivity)
                } else {
                    // 表示されていなければそのまま終了
                    finish()
                }
            }
        }

        // 保存ボタン初期化、非表示設定
        saveBtn = findViewById(R.id.voice_gallery_title_edit_save)
        if (saveBtn != null) {
            // Hidden here so that only a later edit can show it.
            saveBtn!!.visibility = View.INVISIBLE
        }
        if (saveBtn != null) {
            saveBtn!!.setOnClickListener {
                val intent = Intent()
                intent.putExtra("voicegallery_title", editView!!.text.toString())
                // The index is sent through the Serializable overload of putExtra.
                intent.putExtra("voicegallery_index", voiceGalleryIdx as Serializable?)

                setResult(999, intent)

                finish()
            }
        }

    }

    override fun beforeTextChanged (s:CharSequence?, start:Int, count:Int, after:Int) {
    }

    override fun onTextChanged (s:CharSequence?,  start:Int,  before:Int,  count:Int) {
    }

    /**
     * Any change, even one that restores the original text or clears the field, shows save.
     */
    override fun afterTextChanged (s:Editable?) {
        if (saveBtn != null) {
            saveBtn!!.visibility = View.VISIBLE
        }
    }
}

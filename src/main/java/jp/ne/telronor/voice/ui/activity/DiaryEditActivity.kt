/*
 * Lets the user write a diary entry of up to 80 characters and hands it back to the caller. The
 * starting text comes from the "diaryContent" extra. Saving returns the trimmed text under the
 * same key with RESULT_OK, while the close button defers to DiaryUtil's back-alert dialog.
 */
package jp.ne.telronor.voice.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.utils.DiaryUtil

class DiaryEditActivity : BaseActivity() {
    private var diaryContentView: EditText? = null
    private var saveText: TextView? = null
    private var closeBtn: ImageView? = null
    private var editNotice: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diary_edit)
        title = "日記"
        // setSaveText must run before setEditText, which dereferences saveText with !!.
        setSaveText()
        setCloseBtn()
        setEditText()
        setNotice()
    }

    private fun setNotice() {
        editNotice = findViewById(R.id.edit_text_notice)
        editNotice!!.text = "全角を1文字以上80文字以内で記入してください。"
    }

    private fun setSaveText() {
        saveText = findViewById(R.id.cast_info_edit_save)
        saveText!!.setOnClickListener {
            val intent = Intent()
            // Trimming drops characters up to and including space at both ends, e.g. "  hi\n"
            // becomes "hi".
            val content = diaryContentView!!.text.toString().trim { it <= ' ' }
            intent.putExtra("diaryContent", content)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * 日記閉じるメソッド
     */
    private fun setCloseBtn() {
        closeBtn = findViewById(R.id.diary_edit_close)
        closeBtn!!.setOnClickListener { DiaryUtil.showBackAlertDialog(this@DiaryEditActivity) }
    }

    /**
     * 日記入力するメソッド
     */
    private fun setEditText() {
        diaryContentView = findViewById(R.id.diary_edit_text)
        val content = intent.getStringExtra("diaryContent")
        // Prefilled text makes the save button visible at once; otherwise its visibility comes
        // from the layout until the first edit.
        if (content.isNotEmpty()) {
            saveText!!.visibility = View.VISIBLE
        }
        diaryContentView!!.setText(content)
        diaryContentView!!.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable) {
                    // Inclusive range: 0 characters or 81 and more hide save, so the notice's
                    // limit is enforced by hiding the button.
                    if (s.length in 1..80) {
                        saveText!!.visibility = View.VISIBLE
                    } else {
                        saveText!!.visibility = View.GONE
                    }
                }
            }
        )
    }
}

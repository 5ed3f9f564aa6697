/*
 * Screen for editing a cast's one-word text. The caller passes the current text under
 * "castoneword", and saving sends the edited text to the server and returns it to the caller.
 * onCreate reads the extra first, then binds the views, then attaches the listeners. initView
 * needs oneWord to be set, and initListen needs the views to be bound. Save posts the trimmed text
 * with the user id through OneWordEditorTask, then finishes with result code 999 and the text
 * under "castonewordedited" without waiting for the response. Close finishes without setting a
 * result.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.OneWordEditorTask
import jp.ne.telronor.voice.utils.LogUtils

class CastOneWordEditorActivity : BaseActivity() {
    private var oneWord: String? = null
    private var editedOneWord: String? = null
    private var castOneWordEdit: EditText? = null
    private var saveCastOneWord: TextView? = null
    private var editorClose: ImageView? = null
    private var checkResult: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cast_one_word_editor)
        initData()
        initView()
        initListen()
    }

    private fun initListen() {

        castOneWordEdit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                // A length of 9 hides save and shows the error, while 10 through 50 shows save.
                // The check counts the raw text before the trim done on save.
                if (s.length < 10 || s.length > 50) {
                    checkResult!!.text = "正しく入力されません。"
                    checkResult!!.setTextColor(resources.getColor(R.color.md_edittext_error))
                    checkResult!!.visibility = View.VISIBLE
                    saveCastOneWord!!.visibility = View.INVISIBLE
                } else {
                    saveCastOneWord!!.visibility = View.VISIBLE
                    checkResult!!.visibility = View.GONE
                }

            }
        })

        saveCastOneWord!!.setOnClickListener {
            // Trimming with it <= ' ' removes leading and trailing spaces and control characters,
            // so the saved text can be shorter than the length the watcher approved.
            editedOneWord = castOneWordEdit!!.text.toString().trim { it <= ' ' }

            val params: MutableMap<String, String> = HashMap()
            params["id"] = UserDetailInfo.userId
            params["tx"] = editedOneWord!!
            OneWordEditorTask(params).execute(ServerConfig.ONE_WORD_EDIT)

            Handler().postDelayed({

            }, 500)

            LogUtils.d("実行")

            val resultIntent = Intent()
            resultIntent.putExtra("castonewordedited", editedOneWord)
            setResult(999, resultIntent)
            finish()
        }
        editorClose!!.setOnClickListener {
            LogUtils.d("クローズ")
            finish()
        }
    }

    private fun initData() {
        val intent = intent
        val bundle = intent.extras
        // bundle!! throws if the activity starts with no extras; a missing key leaves oneWord
        // null, and the field is not prefilled.
        oneWord = bundle!!.getString("castoneword")

    }

    private fun initView() {
        castOneWordEdit = findViewById(R.id.cast_one_word_edit)
        if (oneWord != null)
            // setText runs before initListen adds the watcher, so the prefilled text does not
            // trigger the length check.
            castOneWordEdit!!.setText(oneWord)
        saveCastOneWord = findViewById(R.id.cast_one_word_edit_save)
        editorClose = findViewById(R.id.cast_one_word_edit_close)
        checkResult = findViewById(R.id.cast_one_word_edit_check_result)
    }
}

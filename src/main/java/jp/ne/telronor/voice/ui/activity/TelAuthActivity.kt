/*
 * Collects a phone number, asks the server whether it is already registered, and forwards it to
 * FirebaseAuthActivity only when the server says it is not. A text watcher enables the confirm
 * button at exactly 11 characters. clickNext then sends only a SHA-256 hex digest of the number
 * through BasePostAsyncTask, whose callback either shows an alert or opens the next screen and
 * closes this one. Touches on empty space and taps on the notice move focus to the title, and the
 * focus listener then hides the keyboard.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import java.security.MessageDigest
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.task.BasePostAsyncTask
import jp.ne.telronor.voice.ui.view.DynamicHeightButton
import jp.ne.telronor.voice.ui.view.HtmlTextView
import jp.ne.telronor.voice.utils.AlertUtil
import org.json.JSONObject

class TelAuthActivity: FragmentActivity() {

    /**
     * Raw number as typed. clickNext sets it before the task runs, and the async callback reads it
     * later.
     */
    private var telNumber = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState)
        }

        setContentView(R.layout.activity_tel_auth)

        setEditText()
        setHtmlText()
    }

    fun clickReturn(view: View) {
        finish()
    }

    fun clickNext(view : View) {
        val edit = findViewById<EditText>(R.id.edit_tel_number)
        telNumber = edit.text.toString()

        // Each digest byte becomes two lowercase hex digits, so the 32-byte SHA-256 result becomes
        // a 64-character string; for example, a byte of 10 becomes 0a.
        val hashed = MessageDigest.getInstance("SHA-256").digest(telNumber.toByteArray()).joinToString("") {
            "%02x".format(it)
        }

        val obj = mutableMapOf(
            "tel_number" to hashed
        )

        val task = BasePostAsyncTask(applicationContext, obj, ServerConfig.CHECK_PHONE_REGISTER)

        task.setOnCallBack(object : BasePostAsyncTask.CallBackTask() {
            override fun CallBack(jsonObj: JSONObject) {
                // Only the exact string 1 counts as registered; any other value falls through to
                // the authentication screen.
                if (jsonObj.getString("is_registered") == "1") {
                    AlertUtil.showAlert(
                        this@TelAuthActivity,
                        "この電話番号はすでに使用されています。",
                        "同じ電話番号での再認証はできません。"
                    ).show()
                }
                else {
                    val intent = Intent(applicationContext, FirebaseAuthActivity::class.java)
                    // The unhashed number goes to the next screen, while the server request
                    // carried only the digest.
                    intent.putExtra("tel_number", telNumber)
                    // 画面遷移
                    startActivity(intent)
                    // Finishing removes this screen from the back stack, so returning from
                    // authentication does not land here.
                    this@TelAuthActivity.finish()
                }
            }
        })
        task.execute()
    }

    private fun setHtmlText() {
        // 購入ポイントリンク
        findViewById<HtmlTextView>(R.id.to_purchase_page).setOnClickListener {
            val intent = Intent(application, BuyCoinActivity::class.java)
            startActivity(intent)
        }

        findViewById<HtmlTextView>(R.id.notice_tel_register).setOnClickListener {
            // タイトルにフォーカスを移して入力欄のフォーカスを外す
            findViewById<TextView>(R.id.auth_title).requestFocus()
        }

        // Both phrases must match text in the notice exactly, because tappedStr is compared
        // against the same literals in the when block below.
        findViewById<HtmlTextView>(R.id.notice_tel_register).setPartialStringClickListener(
            mutableListOf(
                "プライバシーポリシー",
                "利用規約"
            ),
            object : HtmlTextView.Callback {
                override fun onClick(tappedStr: String) {
                    when (tappedStr) {
                        "プライバシーポリシー" -> {
                            intent = Intent(application, PrivacyActivity::class.java)
                            //画面遷移
                            startActivity(intent)
                        }
                        "利用規約" -> {
                            intent = Intent(application, TermsActivity::class.java)
                            //画面遷移
                            startActivity(intent)
                        }
                    }
                }
            }
        )
    }

    private fun setEditText() {
        // 電話番号が11桁入力されたら確認ボタンを有効化
        findViewById<EditText>(R.id.edit_tel_number).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

                // Passes only when the text is non-null and exactly 11 characters long; 10 or 12
                // characters both grey out and disable the button.
                if (!(text == null || text.length != 11)) {
                    findViewById<DynamicHeightButton>(R.id.inherit_ok_btn).setBackgroundColor(applicationContext.getColor(R.color.colorButton))
                    findViewById<DynamicHeightButton>(R.id.inherit_ok_btn).isEnabled = true
                } else {
                    findViewById<DynamicHeightButton>(R.id.inherit_ok_btn).setBackgroundColor(applicationContext.getColor(R.color.ios_grey))
                    findViewById<DynamicHeightButton>(R.id.inherit_ok_btn).isEnabled = false
                }
            }

        })

        findViewById<EditText>(R.id.edit_tel_number).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                // Runs when the field loses focus, for example after onTouchEvent or the notice
                // tap move focus to the title, and hides the soft keyboard.
                val imm = this@TelAuthActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }
    }

    /**
     * Receives only touches that no child view consumed, so tapping empty space takes focus from
     * the input and thereby closes the keyboard.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // タイトルにフォーカスを移して入力欄のフォーカスを外す
        findViewById<TextView>(R.id.auth_title).requestFocus()
        return super.onTouchEvent(event)
    }
}

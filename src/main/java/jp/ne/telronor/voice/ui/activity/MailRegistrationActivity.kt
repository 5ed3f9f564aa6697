/*
 * Collects an email address and enables the send button only while the text matches an address
 * pattern. initView binds the views and disables the button. initListen relies on those bindings
 * to attach the text watcher, the close action and the send action. The send action opens
 * CodeRegistrationActivity without passing the address and closes this screen.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import jp.ne.telronor.voice.R

class MailRegistrationActivity : BaseActivity() {
    private var emailAddress: EditText? = null
    private var emailCheckMessage: TextView? = null
    private var authCodeSend: Button? = null
    private var closeButton: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mail_registration)

        initView()
        initListen()
    }

    private fun initView() {
        // ----- id -----
        emailAddress = findViewById(R.id.mail_edit) as EditText
        emailCheckMessage = findViewById(R.id.check_mail_text) as TextView
        authCodeSend = findViewById(R.id.code_send) as Button
        closeButton  = findViewById(R.id.mail_registration_toolbar_close_button) as ImageView

        // Disabled at start because the empty field cannot match, and the watcher fires only on
        // edits.
        authCodeSend!!.isEnabled = false
    }

    private fun initListen() {

        emailAddress!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                var text: String? = emailAddress!!.text.toString()

                if (!text!!.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+".toRegex())
                        || s.length <= 0
                        ) {
                    // The warning stays visible for as long as the text is invalid, including
                    // while the field is empty.
                    emailCheckMessage!!.visibility = android.view.View.VISIBLE
                    authCodeSend!!.isEnabled = false
                } else {
                    emailCheckMessage!!.visibility = android.view.View.INVISIBLE
                    authCodeSend!!.isEnabled = true
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })

        closeButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                finish()
            }
        })

        authCodeSend!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                //TODO mail登録
                var intent = Intent(application, CodeRegistrationActivity::class.java)
                startActivity(intent)
                // Finishing removes this screen from the back stack, so pressing back on the code
                // screen does not return here.
                finish()
            }
        })
    }
}

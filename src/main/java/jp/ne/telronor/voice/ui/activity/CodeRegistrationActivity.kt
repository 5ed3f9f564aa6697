/*
 * Takes a five-character code from the user. The send button stays disabled until the input holds
 * exactly five characters. Pressing it shows a dialog through CodeRegistrationInitListenListener,
 * whose OK button finishes this activity. The close icon finishes the activity, and the resend
 * button opens MailRegistrationActivity and then finishes this one.
 */
package jp.ne.telronor.voice.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import jp.ne.telronor.voice.R

class CodeRegistrationActivity : Activity() {

    private var closeButton: ImageView? = null
    private var authCodeInput: EditText? = null
    private var getAuthCodeAgain: Button? = null
    private var authCodeSend: Button? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_code_registration)

        initView()
        initListen()
    }

    private fun initView() {
        closeButton = findViewById(R.id.code_registration_toolbar_close_button) as ImageView
        authCodeInput = findViewById(R.id.auth_code_input) as EditText
        authCodeSend = findViewById(R.id.code_receive_send) as Button
        // Starts disabled. Only afterTextChanged can enable it.
        authCodeSend!!.isEnabled = false
        getAuthCodeAgain = findViewById(R.id.onece_again) as Button
    }

    private fun initListen() {
        closeButton!!.setOnClickListener { finish() }

        getAuthCodeAgain!!.setOnClickListener {
            // Uses the application context. This activity finishes right after, so the mail screen
            // replaces it.
            val intent = Intent(this@CodeRegistrationActivity.application, MailRegistrationActivity::class.java)
            startActivity(intent)
            finish()
        }

        authCodeSend!!.setOnClickListener(CodeRegistrationInitListenListener(this))

        authCodeInput = findViewById(R.id.auth_code_input) as EditText
        authCodeInput!!.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                // Only exactly five characters enable sending: a fourth character leaves it
                // disabled, a fifth enables it, and a sixth disables it again.
                if (s.length == 5) {
                    authCodeSend!!.isEnabled = true
                } else {
                    authCodeSend!!.isEnabled = false
                }
            }
        })

    }
}

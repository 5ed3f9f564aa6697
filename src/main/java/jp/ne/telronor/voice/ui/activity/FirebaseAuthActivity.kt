/*
 * Verifies a phone number with an SMS code and, once sign-in succeeds, registers a hash of that
 * number with the app server. onCreate wires the views, builds the verification callbacks and then
 * starts verification for the "tel_number" intent extra. onCodeSent stores the verification ID and
 * resend token, which the auth and resend buttons later read. Both an automatic completion and a
 * typed six-digit code lead to signInWithPhoneAuthCredential, which posts the number's SHA-256 hex
 * with the user ID and shows a point dialog when the server accepts it. setFirebaseAuth must run
 * before any verifyPhoneNumber call, because those calls pass the callbacks it builds.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.BasePostAsyncTask
import jp.ne.telronor.voice.ui.fragment.dialog.AuthPointDialogFragment
import jp.ne.telronor.voice.ui.fragment.dialog.BaseCallbackDialogFragment
import jp.ne.telronor.voice.ui.view.DynamicHeightButton
import jp.ne.telronor.voice.utils.AlertUtil
import org.json.JSONObject

class FirebaseAuthActivity : FragmentActivity(), View.OnClickListener {

    private var verificationInProgress = false
    /**
     * Filled by onCodeSent and needed to turn the typed code into a credential; it is null after a
     * restore from a bundle that lacks the key.
     */
    private var storedVerificationId: String? = ""
    /**
     * Set from onCodeSent and passed back on resend so that a new SMS is forced for the same
     * number.
     */
    private var resendToken: PhoneAuthProvider.ForceResendingToken? = null
    private lateinit var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks
    private lateinit var auth: FirebaseAuth
    /**
     * Raw number from the launching intent, such as "09012345678"; it is converted before dialling
     * but hashed and saved unchanged.
     */
    lateinit var telNumber: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_firebase_auth)
        // Brings back the ID and token before the flow starts; verification is still started anew
        // on every creation, recreation included.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState)
        }

        // Assign click listeners
        findViewById<DynamicHeightButton>(R.id.auth_btn).setOnClickListener(this)
        findViewById<TextView>(R.id.resend_btn).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.return_btn).setOnClickListener(this)

        setEditText()
        setFirebaseAuth()
        // The !! throws if the launching intent carries no number.
        telNumber = intent.getStringExtra("tel_number")!!
        startPhoneNumberVerification(telNumber)
    }

    /**
     * These keys must match the ones read in onRestoreInstanceState.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_VERIFY_IN_PROGRESS, verificationInProgress)
        outState.putString("verificationId", storedVerificationId)
        outState.putParcelable("token", resendToken)
    }

    public override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        verificationInProgress = savedInstanceState.getBoolean(KEY_VERIFY_IN_PROGRESS)
        storedVerificationId = savedInstanceState.getString("verificationId")
        resendToken = savedInstanceState.getParcelable("token")
    }

    private fun setFirebaseAuth() {
        auth = FirebaseAuth.getInstance()
        auth.setLanguageCode("ja")

        // This one callback object is shared by the start and resend requests, so both feed the
        // same ID, token and sign-in path.
        callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            // Called when the SDK verifies the number without a typed code, so sign-in happens
            // straight away.
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                verificationInProgress = false
                signInWithPhoneAuthCredential(credential)
            }

            override fun onVerificationFailed(e: FirebaseException) {
                Log.w(TAG, "onVerificationFailed", e)
                verificationInProgress = false

                if (e is FirebaseAuthInvalidCredentialsException) {
                    // Invalid request
                } else if (e is FirebaseTooManyRequestsException) {
                    // The SMS quota for the project has been exceeded
                }
            }

            override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {

                // Save verification ID and resending token so we can use them later
                storedVerificationId = verificationId
                resendToken = token
            }
        }
    }

    private fun verifyPhoneNumberWithCode(verificationId: String?, code: String) {
        // Pairs the ID from onCodeSent with the typed code; the !! throws if the ID was restored
        // as null.
        val credential = PhoneAuthProvider.getCredential(verificationId!!, code)
        signInWithPhoneAuthCredential(credential)
    }

    private fun resendVerificationCode(phoneNumber: String, token: PhoneAuthProvider.ForceResendingToken?) {
        // Drops the first character, keeps the next ten and prefixes "+81", so "09012345678"
        // becomes "+819012345678"; input shorter than 11 characters throws
        // StringIndexOutOfBoundsException and characters past the 11th are dropped.
        val resendPhoneNumber = StringBuilder().append("+81").append(phoneNumber.substring(1, 11)).toString()
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                resendPhoneNumber, // Phone number to verify
                60, // Timeout duration
                TimeUnit.SECONDS, // Unit of timeout
                this, // Activity (for callback binding)
                callbacks, // OnVerificationStateChangedCallbacks
                token)             // ForceResendingToken from callbacks
    }

    private fun startPhoneNumberVerification(phoneNumber: String) {
        // Same conversion as on resend; the request times out after 60 seconds.
        val callPhoneNumber = StringBuilder().append("+81").append(phoneNumber.substring(1, 11)).toString()
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                callPhoneNumber, // Phone number to verify
                60, // Timeout duration
                TimeUnit.SECONDS, // Unit of timeout
                this, // Activity (for callback binding)
                callbacks)        // OnVerificationStateChangedCallbacks

        // Set only after the request is issued; the completion and failure callbacks clear it.
        verificationInProgress = true
    }

    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        // Hashes the UTF-8 bytes of the raw number; the 32 digest bytes become 64
                        // lowercase hex characters, and "%02x" keeps leading zeros, so byte 0x0a
                        // becomes "0a".
                        val bytes = MessageDigest.getInstance("SHA-256").digest(telNumber.toByteArray())
                        val postDate = mutableMapOf(
                                "tel_number" to bytes.joinToString("") { "%02x".format(it) },
                                "user_id" to UserDetailInfo.userId
                        )
                        val registerNumber = BasePostAsyncTask(applicationContext, postDate, ServerConfig.REGISTER_PHONE_NUMBER)
                        registerNumber.setOnCallBack(object : BasePostAsyncTask.CallBackTask() {
                            override fun CallBack(jsonObj: JSONObject) {
                                // A true error flag shows an alert that the account already has a
                                // registered number; a reply without the key makes getBoolean
                                // throw JSONException.
                                if (jsonObj.getBoolean("error")) {
                                    AlertUtil.showAlert(
                                            this@FirebaseAuthActivity,
                                            "このアカウントはすでに電話番号が登録されています。",
                                            "同じアカウントへの登録はできません。"
                                    ).show()
                                } else {
                                    UserDetailInfo.setTelNumber(telNumber)
                                    // Only the first result entry is read; point arrives as a
                                    // string and is parsed below, so a non-numeric value throws
                                    // NumberFormatException.
                                    val json = jsonObj.getJSONArray("result").get(0) as JSONObject
                                    val point = json.getString("point")
                                    val validity_period_hours = json.getInt("validity_period_hours")
                                    val args = Bundle()
                                    args.putString("point", point)
                                    args.putInt("validity_period_hours", validity_period_hours)

                                    // Hands the granted points and an icon-refresh flag to
                                    // CastProfileActivity through its shared fields.
                                    CastProfileActivity.point = Integer.parseInt(point)
                                    CastProfileActivity.updateTelIcon = true

                                    val authPointDialog = AuthPointDialogFragment.newInstance(args)
                                    // Both dialog buttons close this activity, so the flow ends
                                    // once the points are shown.
                                    authPointDialog.setOnCallBack(object : BaseCallbackDialogFragment.Callback {
                                        override fun onClickCancell() {
                                            finish()
                                        }

                                        override fun onClickSubmit() {
                                            finish()
                                        }
                                    })
                                    supportFragmentManager.beginTransaction().apply {
                                        add(authPointDialog, "dialog")
                                        // Allows state loss because the server reply can arrive
                                        // after the activity has saved its state, when a plain
                                        // commit would throw.
                                        commitAllowingStateLoss()
                                    }
                                }
                            }
                        })
                        registerNumber.execute()
                    } else {
                        // Sign in failed, display a message
                        Log.w(TAG, "signInWithCredential:failure", task.exception)

                        // Only a wrong-code failure gets an alert; any other sign-in failure is
                        // only logged.
                        if (task.exception is FirebaseAuthInvalidCredentialsException) {
                            AlertUtil.showAlert(
                                    this@FirebaseAuthActivity,
                                    "認証コードが間違っています。",
                                    "もう一度入力してください。"
                            ).show()
                        }
                    }
                }
    }

    private fun setEditText() {

        // 認証コードが6桁のときだけ認証ボタンを有効化
        findViewById<EditText>(R.id.edit_auth_code).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Exactly six characters enables the button; five or seven grey it out and disable
                // it.
                if (s != null && s.length == 6) {
                    findViewById<DynamicHeightButton>(R.id.auth_btn).setBackgroundColor(applicationContext.getColor(R.color.colorButton))
                    findViewById<DynamicHeightButton>(R.id.auth_btn).isEnabled = true
                } else {
                    findViewById<DynamicHeightButton>(R.id.auth_btn).setBackgroundColor(applicationContext.getColor(R.color.ios_grey))
                    findViewById<DynamicHeightButton>(R.id.auth_btn).isEnabled = false
                }
            }
        })
        // Hides the keyboard whenever focus leaves the code field, which a tap elsewhere causes
        // through onTouchEvent.
        findViewById<EditText>(R.id.edit_auth_code).onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                //キーボードを非表示にする。
                inputMethodManager.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.auth_btn -> {
                // Disabled at once to block repeated taps; verification runs one second later and
                // the button is re-enabled after three seconds whatever the outcome.
                findViewById<DynamicHeightButton>(R.id.auth_btn).isEnabled = false
                Handler().postDelayed({
                    verifyPhoneNumberWithCode(storedVerificationId, findViewById<EditText>(R.id.edit_auth_code).text.toString())
                }, 1000.toLong())
                Handler().postDelayed({
                    findViewById<DynamicHeightButton>(R.id.auth_btn).isEnabled = true

                }, 3000.toLong())
            }
            R.id.resend_btn -> {
                // Reuses the token from the latest onCodeSent; it is null if no code has been sent
                // yet.
                resendVerificationCode(telNumber, resendToken)
            }
            R.id.return_btn -> {
                finish()
            }

        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // 画面をタップした時にUIをフォーカス
        findViewById<TextView>(R.id.auth_title).requestFocus()
        return super.onTouchEvent(event)
    }

    companion object {
        private const val TAG = "PhoneAuthActivity"
        private const val KEY_VERIFY_IN_PROGRESS = "key_verify_in_progress"
    }
}

/*
 * Lets a user take over existing account data by entering an 8-character inherit code and a
 * password. Two text watchers enable the execute button only while both fields pass their checks,
 * and pressing it asks for confirmation in a dialog. On confirm, doInheritLogin sends the code,
 * password, a fresh UUID and device details to the inherit-login endpoint. On success it stores
 * the returned user ID and favo voice in UserDetailInfo and saves that UUID in shared preferences,
 * then fetches the coin total, records an action and sends the user to NotificationActivity.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ligl.android.widget.iosdialog.IOSDialog
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.AppConfig
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.GetTotalCoinTask
import jp.ne.telronor.voice.task.InheritLoginTask
import jp.ne.telronor.voice.utils.ActionHistoryUtil
import org.json.JSONObject
import java.util.HashMap
import java.util.UUID

class InheritActivity : AppCompatActivity() {
    private var title: TextView? = null
    private var close: ImageView? = null
    private var inheritCodeInputField: EditText? = null
    private var inheritCodePwdInputField: EditText? = null
    private var inputCheck: TextView? = null
    private var inputPwdCheck: TextView? = null
    private var excute: Button? = null

    /**
     * Both flags start false, so the execute button stays disabled until each field has passed its
     * check at least once. Each watcher sets its own flag and enables the button only when the
     * other flag is also true.
     */
    private var isCodeOk: Boolean? = false
    private var isPwdOk: Boolean? = false

    /**
     * Each read makes a new random UUID, so two reads give different values. The stored ID is
     * replaced only after a successful login.
     */
    private val identity: String
        //uuidを取得する処理
        get() {
            val uuid = UUID.randomUUID().toString() // GUIDを発行
            Log.d("InheritActivity", "getIdentity: --------> uuid is: " + uuid)
            return uuid
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inherit)
        title = findViewById(R.id.inherit_title)
        close = findViewById<View>(R.id.inherit_close) as ImageView
        close!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@InheritActivity.finish()
            }
        })

        inheritCodeInputField = findViewById<View>(R.id.inherit_code) as EditText
        inputCheck = findViewById<View>(R.id.inherit_code_input_check_result) as TextView
        inheritCodePwdInputField = findViewById<View>(R.id.inherit_code_pwd) as EditText
        inputPwdCheck = findViewById<View>(R.id.inherit_code_pwd_input_check_result) as TextView
        excute = findViewById<View>(R.id.inherit_excute) as Button
        // Disabled here so an empty form can't be submitted before either watcher has run.
        excute!!.setEnabled(false)


        inheritCodeInputField!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Only exactly 8 characters pass. With 7 or 9 characters the flag goes false, the
                // error hint shows and the button is disabled, whatever the password state.
                if (s.length == 8) {
                    isCodeOk = true
                    inputCheck!!.setVisibility(View.INVISIBLE)

                    if (isCodeOk!!) {
                        if (isPwdOk!!) {
                            excute!!.setEnabled(true)
                        }
                    }
                } else {
                    isCodeOk = false
                    inputCheck!!.setVisibility(View.VISIBLE)
                    inputCheck!!.setText("8桁のコードを入力してください。")
                    inputCheck!!.setTextColor(resources.getColor(R.color.md_edittext_error))
                    excute!!.setEnabled(false)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int,
                                       before: Int, count: Int) {
            }
        })
        inheritCodePwdInputField!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Any non-empty password passes. Clearing the field shows the hint and disables
                // the button even if the code is valid.
                if (s.length > 0) {
                    isPwdOk = true
                    inputPwdCheck!!.setVisibility(View.INVISIBLE)
                    if (isCodeOk!!) {
                        if (isPwdOk!!) {
                            excute!!.setEnabled(true)
                        }
                    }
                } else {
                    isPwdOk = false
                    inputPwdCheck!!.setVisibility(View.VISIBLE)
                    inputPwdCheck!!.setText("パスワードを入力してください。")
                    inputPwdCheck!!.setTextColor(resources.getColor(R.color.md_edittext_error))
                    excute!!.setEnabled(false)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int,
                                       before: Int, count: Int) {
            }
        })

        excute!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The dialog can't be cancelled by back or outside taps, so the user must pick a
                // button. Only the positive button starts the login; the negative one just
                // dismisses.
                IOSDialog.Builder(this@InheritActivity)
                        .setTitle("データ引き継ぎ")
                        .setMessage("一度引き継ぎをすると、引き継ぎ前のデータは失われます。\n本当によろしいですか？")
                        .setCancelable(false)
                        .setPositiveButton("確定", object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                                doInheritLogin()
                            }
                        })
                        .setNegativeButton("キャンセル", object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                                di.dismiss()
                            }
                        }).show()
            }
        })
    }

    internal fun doInheritLogin() {
        val code = inheritCodeInputField!!.text.toString().trim { it <= ' ' }
        val pwd = inheritCodePwdInputField!!.text.toString().trim { it <= ' ' }
        // The identity getter returns a new UUID on every read, so it is read once here. The same
        // value then goes both to the server and, after success, into shared preferences.
        val uuid = identity

        // The request carries the trimmed code and password, the UUID, and the OS version, OS type
        // and IP address held in AppConfig and UserDetailInfo.
        val params = HashMap<String, String>()
        //非同期処理でUUIDを渡す
        params.put("uuid", uuid)
        params.put("code", code)
        params.put("password", pwd)
        params.put("ver", AppConfig.os_ver)
        params.put("os_type", AppConfig.os_type)
        params.put("ip_address", UserDetailInfo.ipAddress)

        val inherit = InheritLoginTask(params)
        inherit.setOnCallBack(object : InheritLoginTask.CallBackTask() {
            override fun CallBack(result: JSONObject?) {
                try {

                    // A null result is treated as a failed request: an error dialog is shown and
                    // nothing is stored.
                    if (result == null) {

                        IOSDialog.Builder(this@InheritActivity)
                                .setTitle(R.string.AlertTitleError)
                                .setMessage(R.string.AlertMsgError)
                                .setPositiveButton(R.string.server_alert_confirm) { di, i -> }.show()
                        return
                    }
                    // getString throws if a key is missing, which jumps to the catch below. If
                    // "id" exists but "favo_voice" does not, the user ID is already updated while
                    // the UUID is not saved.
                    UserDetailInfo.setUserId(result!!.getString("id"))
                    UserDetailInfo.setFavoVoice(result!!.getString("favo_voice"))
                    // The preferences file name and the key inside it are both
                    // NotificationActivity.UUID_KEY, and mode 0 makes the file private to the app.
                    // commit writes synchronously, so the new UUID is on disk before the coin
                    // request starts.
                    val appUUID = this@InheritActivity.application.getSharedPreferences(NotificationActivity.UUID_KEY, 0)
                    val editor = appUUID.edit()
                    editor.putString(NotificationActivity.UUID_KEY, uuid)
                    editor.commit()

                    // コイン数取得
                    val coin_task = GetTotalCoinTask()
                    coin_task.setOnCallBack(object : GetTotalCoinTask.CallBackTask() {
                        override fun CallBack(result: JSONObject) {
                            // The coin total is stored before the action is recorded and before
                            // the restart dialog is shown.
                            UserDetailInfo.setCoinCount(result.getInt("total"))

                            // a.引き継ぎ後初ログイン日時
                            ActionHistoryUtil.addAction(ActionHistoryUtil.ACTION_NAME.first_inherit_login, "")

                            // This dialog can't be cancelled, so confirming it is the only way to
                            // leave this flow on the success path.
                            IOSDialog.Builder(this@InheritActivity)
                                    .setTitle(R.string.alert_title)
                                    .setMessage(R.string.app_restart_inherit)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.server_alert_confirm) { di, i ->
                                        val intent = Intent(this@InheritActivity, NotificationActivity::class.java)
                                        // CLEAR_TOP removes activities above an existing
                                        // NotificationActivity in the task, so the app restarts
                                        // from that screen with the new user data.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                        startActivity(intent)
                                    }.show()
                        }
                    })
                    // This starts only after the login callback has stored the user ID and UUID
                    // above.
                    coin_task.execute()

                } catch (e: Exception) {
                    // This catches any exception raised while reading the login result or storing
                    // it. The user sees the same generic error dialog as for a null result.
                    Log.e("doInheritLogin()", "the Error parsing data " + e.toString())
                    IOSDialog.Builder(this@InheritActivity)
                            .setTitle(R.string.AlertTitleError)
                            .setMessage(R.string.AlertMsgError)
                            .setPositiveButton(R.string.server_alert_confirm) { di, i -> }.show()
                }
            }
        })
        // The task is started with the inherit-login endpoint. The callback set above handles its
        // result.
        inherit!!.execute(ServerConfig.INHERIT_LOGIN)
    }
}

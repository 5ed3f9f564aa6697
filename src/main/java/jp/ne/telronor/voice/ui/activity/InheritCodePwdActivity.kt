/*
 * Lets the user register a password on the server and then shows the inheritance code and password
 * the server returns. onCreate inflates the layout, and initView binds the title, close button and
 * both layouts before setInheritPwdInputView wires the form. A submit runs InheritPwdRegisterTask,
 * and its finish callback either parses the reply into inheritCode and inheritPwd and calls
 * setInheritResultView, or shows an error dialog. Those two fields carry the parsed values from
 * the callback to the result view.
 */
package jp.ne.telronor.voice.ui.activity

import android.os.Bundle
import android.content.DialogInterface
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
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.InheritPwdRegisterTask
import jp.ne.telronor.voice.utils.afterFinished

class InheritCodePwdActivity : AppCompatActivity() {
    //View
    private var title: TextView? = null

    private var close: ImageView? = null
    private var excute: Button? = null

    private var inheritPwdInputField: EditText? = null
    private var inputCheck: TextView? = null
    //View
    private var inheritPwdInputLayout: View? = null
    private var inheritResultLayout: View? = null

    private var inheritResultCode: EditText? = null
    private var inheritResultPwd: EditText? = null



    companion object {
        private var TAG = "InheritCodePwdActivity"
    }

    /**
     * Set only in the success callback, right before setInheritResultView reads them with !!.
     * Calling that method earlier throws a NullPointerException.
     */
    private var inheritCode: String? = null
    private var inheritPwd: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inherit_code_pwd)

        initView()

    }

    /**
     * Must run after setContentView, because every findViewById here relies on the inflated
     * layout.
     */
    private fun initView() {
        title = findViewById(R.id.inherit_pwd_title) as TextView
        title!!.text = "引き継ぎコード発行"

        close = findViewById(R.id.inherit_pwd_close) as ImageView
        close!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        inheritPwdInputLayout = findViewById(R.id.inherit_pwd_input_include) as View
        inheritResultLayout = findViewById(R.id.inherit_code_result_include) as View

        setInheritPwdInputView()

    }

    private fun setInheritPwdInputView() {
        inheritPwdInputLayout!!.visibility = View.VISIBLE

        excute = findViewById(R.id.inherit_pwd_make_btn) as Button
        // Starts disabled because the field starts empty, and the watcher only re-evaluates after
        // an edit.
        excute!!.isEnabled = false

        inputCheck = findViewById(R.id.inherit_pwd_input_check_result) as TextView

        inheritPwdInputField = findViewById(R.id.inherit_pwd_textfiled) as EditText
        inheritPwdInputField!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Counts raw characters, spaces included, while the click handler trims before
                // sending. For example, "abc" (3) keeps the button off, "abcd" enables it, and "
                // ab" also enables it but sends "ab".
                if (s.length < 4) {
                    inputCheck!!.visibility = View.VISIBLE
                    inputCheck!!.text = "パスワードを入力してください。"
                    inputCheck!!.setTextColor(resources.getColor(R.color.md_edittext_error))
                    excute!!.isEnabled = false

                } else {
                    // INVISIBLE rather than GONE keeps the message's space reserved, so the form
                    // does not shift as the user types.
                    inputCheck!!.visibility = View.INVISIBLE
                    excute!!.isEnabled = true
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        excute!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Strips leading and trailing characters whose code is at or below a space, which
                // includes control characters as well as blanks.
                val pwd: String = inheritPwdInputField!!.text.toString().trim { it <= ' ' }

                val params = java.util.HashMap<String, String>()
                params.put("id", UserDetailInfo.userId)
                params.put("p", pwd)

                val inheritTask = InheritPwdRegisterTask(params)
                // The request runs asynchronously, so its outcome is handled only inside
                // afterFinished below.
                inheritTask.execute(ServerConfig.INHERIT_PWD_UPDATE)

                // Status is read once the task has finished. Only 100 counts as success; any
                // other value shows the error dialog.
                inheritTask.afterFinished {

                    // status and result are read from InheritPwdRegisterTask itself rather than
                    // from the inheritTask instance.
                    if (InheritPwdRegisterTask.status == 100) {
                        try {

                            val json = InheritPwdRegisterTask.result
                            // getString throws if a key is missing. The catch only logs it, so the
                            // input view stays on screen with no message to the user.
                            inheritCode = json!!.getString("inheriting_code")
                            inheritPwd = json!!.getString("password")
                            setInheritResultView()

                        } catch (e: Exception) {
                            Log.e(TAG, "the Error parsing data " + e.toString())
                        }
                    } else {

                        // Not cancelable, so the user must press the button. Its listener is
                        // empty, so the typed password stays in place for another try.
                        IOSDialog.Builder(this@InheritCodePwdActivity)
                                .setTitle("通信エラー")
                                .setMessage("パスワード登録失敗でした。もう一回お試してください。")
                                .setCancelable(false)
                                .setPositiveButton(R.string.server_alert_confirm,
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface?, which: Int) {

                                            }
                                        })
                                .show()
                    }
                }
            }
        })
    }

    fun setInheritResultView(){
        // GONE removes the input form from layout space, so the result layout takes its place.
        inheritPwdInputLayout!!.visibility = View.GONE
        inheritResultLayout!!.visibility = View.VISIBLE

        inheritResultCode = findViewById(R.id.inherit_textfiled_code_result) as EditText
        inheritResultPwd = findViewById(R.id.inherit_textfiled_pwd_result) as EditText

        // Concatenating with "" turns each value into a String for setText. The !! throws if the
        // success path has not set the value.
        inheritResultCode!!.setText("" + inheritCode!!)
        inheritResultPwd!!.setText("" + inheritPwd!!)

    }

}

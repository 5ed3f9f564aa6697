/*
 * Reads the cast code and password fields and trims characters at or below space from both ends of
 * each. It stores the trimmed values on the activity and posts them with the user id. A reply with
 * status 100 moves the activity on to its name input view. Otherwise a non-cancellable alert is
 * shown, its button does nothing, and the user stays on this step.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.DialogInterface
import android.view.View

import com.ligl.android.widget.iosdialog.IOSDialog

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.CastRegisterCodeInputTask

import org.json.JSONObject

class RegisterCodeInputClickListener(private val activity: CastRegisterActivity): View.OnClickListener{
    override fun onClick(v: View?) {
        val inputcode = activity.castRegisterCodeInputField!!.text.toString()
        //前後の空白・制御文字を削除する
        var start = 0
        var end = inputcode.length - 1
        var endCheck = false

        // The loop scans from the front until it meets a character above space, then scans from
        // the back. For "  ab1 " it stops with start=2 and end=4, giving "ab1". Empty or all-blank
        // input leaves start past end and yields "".
        while (start <= end) {
            val c = inputcode[if (!endCheck) start else end]
            if (c <= ' ') {
                if (!endCheck) {
                    start++
                } else {
                    end--
                }
            } else {
                if (endCheck) {
                    break
                }
                endCheck = true
            }
        }

        activity.castCodeInput = inputcode.subSequence(start, end + 1).toString()
        val inputcodepwd = activity.castRegisterCodePwdInputField!!.text.toString()
        //前後の空白・制御文字を削除する
        var pwdStart = 0
        var pwdEnd = inputcodepwd.length - 1
        var pwdEndCheck = false
        // This is the same two-phase trim, applied to the password field.
        while (pwdStart <= pwdEnd) {
            val pwdChar = inputcodepwd[if (!pwdEndCheck) pwdStart else pwdEnd]
            if (pwdChar <= ' ') {
                if (!pwdEndCheck) {
                    pwdStart++
                } else {
                    pwdEnd--
                }
            } else {
                if (pwdEndCheck) {
                    break
                }
                pwdEndCheck = true
            }
        }
        activity.castCodePwdInput = inputcodepwd.subSequence(pwdStart, pwdEnd + 1).toString()
        val params = HashMap<String,String>()
        params["id"] = UserDetailInfo.userId
        params["cast_code"] = activity.castCodeInput!!
        params["password"] = activity.castCodePwdInput!!
        val task = CastRegisterCodeInputTask(params)
        // The callback is attached before execute, so the reply can reach it.
        task.setOnCallBack(object : CastRegisterCodeInputTask.CallBackTask(){
            override fun CallBack(result: JSONObject) {
                val status : Int = result.getInt("status")
                if (status == 100){
                    // Success swaps the screen to the name input step, which
                    // RegisterNameClickListener handles next.
                    activity.setRegisterNameInputView()
                }else{
                    IOSDialog.Builder(activity)
                            .setTitle(R.string.alert_title)
                            .setMessage(R.string.not_cast_code)
                            .setCancelable(false)
                            .setPositiveButton(R.string.server_alert_confirm, DialogInterface.OnClickListener { _, _ -> })
                            .show()
                }
            }
        })
        // Runs the post against the cast code endpoint. The result arrives only through the
        // callback above.
        task.execute(ServerConfig.CAST_CODE_INPUT)
    }
}

/*
 * Trims the entered cast name the same way the code step does, stores it on the activity, and
 * posts it with the user id as tx. A status of 100 advances the activity to its image input view.
 * Any other status shows an alert whose button takes no action, so the user can edit the name and
 * tap again.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.DialogInterface
import android.view.View

import com.ligl.android.widget.iosdialog.IOSDialog

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.NameEditorTask

import org.json.JSONObject

class RegisterNameClickListener(private val activity: CastRegisterActivity): View.OnClickListener {
    override fun onClick(v: View?) {
        val inputname = activity.castRegisterNameInputField!!.text.toString()
        //前後の空白・制御文字を削除する
        var start = 0
        var end = inputname.length - 1
        var endCheck = false
        // The loop strips characters at or below space from both ends. A name of only spaces
        // becomes "" and is still sent.
        while (start <= end) {
            val c = inputname[if (!endCheck) start else end]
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
        activity.castNameInput = inputname.subSequence(start, end + 1).toString()
        val params = HashMap<String, String>()
        params["id"] = UserDetailInfo.userId
        params["tx"] = activity.castNameInput!!
        val task = NameEditorTask(params)
        // The callback is registered before execute so the reply can reach it.
        task.setOnCallBack(object : NameEditorTask.CallBackTask() {
            override fun CallBack(result: JSONObject) {
                val status: Int = result.getInt("status")
                if (status == 100) {
                    // Success moves on to the image step, where RegisterImgClickListener takes
                    // over.
                    activity.setRegisterImgInputView()
                } else {
                    IOSDialog.Builder(activity)
                            .setTitle(R.string.alert_title)
                            .setMessage(R.string.name_upload_faild)
                            .setPositiveButton(R.string.server_alert_confirm, DialogInterface.OnClickListener { _, _ -> })
                            .show()
                }
            }
        })
        // Posts to the name edit endpoint; the outcome is handled only in the callback.
        task.execute(ServerConfig.NAME_EDIT)
    }
}

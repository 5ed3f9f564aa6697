/*
 * Receives the result of a login flag update for VoiceActivity. On success it runs the optional
 * handler on the UI thread. On failure it shows an error dialog that cannot be dismissed by
 * touching outside it, and its confirm button calls updateLoginFlag again with the same flag and
 * handler, so each failure offers another retry.
 */
package jp.ne.telronor.voice.ui.activity

import com.ligl.android.widget.iosdialog.IOSDialog
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.task.LoginFlgUpdateTask

class UpdateLoginFlagCallBack (
    private val activity: VoiceActivity,
    private val handler: (() -> Unit)?,
    private val flg: String
) : LoginFlgUpdateTask.CallBackTask() {
    /**
     * Login test成功すれば、次の操作に進める
     * 失敗すれば、AlertDialog画面表示
     * @param result Boolean
     */
    override fun CallBack(result: Boolean) {
        if (result) {
            if (handler != null) {
                activity.runOnUiThread(Runnable { handler?.invoke() })
            }
        } else {
            activity.runOnUiThread(Runnable {
                IOSDialog.Builder(activity)
                    .setTitle(R.string.AlertTitleError)
                    .setMessage(R.string.AlertMsgError)
                    .setPositiveButton(R.string.server_alert_confirm, { dialog, which ->
                        activity.updateLoginFlag(flg, handler)
                    })
                    .show()
                    .setCanceledOnTouchOutside(false)
            })
        }
    }
}

/*
 * Handles the JSON reply from a post task on the cast registration screen. A status of 100 shows a
 * non-cancellable alert whose confirm button restarts the app, and any other status shows one
 * whose confirm button finishes the activity.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.DialogInterface

import com.ligl.android.widget.iosdialog.IOSDialog

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.task.BasePostAsyncTask

import org.json.JSONObject

class DummyCategoryCallBack(val activity: CastRegisterActivity) : BasePostAsyncTask.CallBackTask() {
    override fun CallBack(result: JSONObject) {
        // getInt throws JSONException if the reply lacks a numeric status, and nothing here
        // catches it.
        val status : Int = result.getInt("status")
        if (status == 100){
            IOSDialog.Builder(activity)
                    .setTitle(R.string.alert_title)
                    .setMessage(R.string.app_restart)
                    .setCancelable(false)
                    .setPositiveButton(R.string.server_alert_confirm, DialogInterface.OnClickListener { _, _ -> activity.restartApplication()})
                    .show()
        }else{
            IOSDialog.Builder(activity)
                    .setTitle(R.string.alert_title)
                    .setMessage(R.string.not_cast_code)
                    .setCancelable(false)
                    .setPositiveButton(R.string.server_alert_confirm, DialogInterface.OnClickListener {_,_ -> activity.finish()})
                    .show()
        }
    }
}

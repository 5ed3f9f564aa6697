package jp.ne.telronor.voice.ui.activity

import android.content.DialogInterface
import android.os.Handler
import android.util.Log
import com.ligl.android.widget.iosdialog.IOSDialog
import com.twilio.voice.Call
import com.twilio.voice.CallException
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.log.LogUtils

class CallListener(private val activity: VoiceActivity) : Call.Listener {

    /*
     * This callback is triggered if an error occurs during any stage
     * of making a call or after a call is connected
     */
    override fun onConnectFailure(call: Call, error: CallException) {
        LogUtils.d("==voice==", "onConnectFailure")
        // Audio focus is released first, as in onDisconnected.
        activity.setAudioFocus(false)

        Log.e(VoiceActivity.TAG, String.format("Call Error: %d, %s", error.errorCode, error.message))
        activity.isNoNetwork = true

        // Both buttons return after 2000 ms, only when the reject button exists; otherwise the
        // call button stays disabled.
        if (activity.callOutRejectButton != null) {
            Handler().postDelayed({
                activity.callOutRejectButton?.isEnabled = true
                activity.callOutRejectButton?.isClickable = true
                activity.callOutRejectButton?.alpha = 1.0f

                // 架電ボタンを再び押せるようにする
                activity.callButton?.isEnabled = true
                activity.callButton?.isClickable = true
                activity.callButton?.alpha = 1.0f
            }, 2000)
        }
    }

    /*
     * The call is reconnecting after an interruption in connectivity
     */
    override fun onReconnecting(call: Call, callException: CallException) {
        LogUtils.d("==voice==", "onReconnecting")
    }

    /*
     * The call has connected, is now being put to the user and the microphone has been opened
     */
    override fun onConnected(call: Call) {
        LogUtils.d("==voice==", "onConnected")
        VoiceActivity.isAcceptedOrRejected = true
        activity.isCallCompleteUIUsed = false
        // isNoNetwork is cleared here and set again on connect failure or a disconnect with an
        // error.
        activity.isNoNetwork = false
        activity.callSid = call.sid

        activity.activeCall = call

        // re-enable the reject button no earlier than 5 seconds after the call button was clicked
        if (activity.callOutRejectButton != null) {
            // Clicked 1200 ms ago gives delayTime 3800; 5000 ms or more gives 0, enabling it at
            // once.
            val diff = System.currentTimeMillis() - activity.clickCallMillis
            val delayTime: Long = if (diff < 5000) 5000 - diff else 0
            Handler().postDelayed({
                activity.callOutRejectButton?.isEnabled = true
                activity.callOutRejectButton?.isClickable = true
                activity.callOutRejectButton?.alpha = 1.0f
            }, delayTime)
        }
    }

    /*
     * The call has just been reconnected after an interruption in connectivity
     */
    override fun onReconnected(call: Call) {
        LogUtils.d("==voice==", "onReconnected")
    }

    /*
     * The call is ringing remotely
     */
    override fun onRinging(call: Call) {
        LogUtils.d("==voice==", "onRinging")
    }

    /*
     * The call to the party on the other end of the call has been disconnected
     */
    override fun onDisconnected(call: Call, error: CallException?) {
        LogUtils.d("==voice==", "onDisconnected")
        activity.setAudioFocus(false)

        LogUtils.i("==voice==", "---------------------------------->>>>>>>>>>Disconnected-------->Sid: " + call.sid)

        // Disconnect runs for every end of call; the alert appears only when error is non-null.
        activity.disconnect()
        if (error != null) {
            Log.e(VoiceActivity.TAG, String.format("Call Error: %d, %s", error.errorCode, error.message))
            activity.isNoNetwork = true

            //軽通信状態のアラートダイアログ表示
            IOSDialog.Builder(activity)
                    .setTitle(R.string.AlertTwilioTitleError)
                    .setMessage(R.string.AlertTwilioMsgError)
                    .setPositiveButton(R.string.server_alert_confirm, DialogInterface.OnClickListener { _, _ -> })
                    .show()
        }

        // Status returns to None last, after any error dialog is shown.
        activity.setCallAction(VoiceActivity.CallActionStatus.None, VoiceActivity.CallActionDetail.None)
    }
}

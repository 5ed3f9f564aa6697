/*
 * Places an outgoing call from VoiceActivity when tapped. It first requires microphone permission.
 * It then marks the user as calling and asks updateLoginFlag to set the busy flag. Only after that
 * update succeeds does the deferred block disable the call button, switch to the call-out screen
 * and connect through Voice.connect with the activity's callListener.
 */
package jp.ne.telronor.voice.ui.activity

import android.media.AudioManager
import android.view.View
import com.twilio.voice.ConnectOptions
import com.twilio.voice.Voice
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.utils.Flags

internal class CallActionClickListener(private val activity:VoiceActivity) : View.OnClickListener {

    /**
     * 架電処理
     */
    override fun onClick(view: View) {
        // Without permission no call is placed; the request is made and the tap ends, so the user
        // must tap again.
        if (!activity.checkPermissionForMicrophone()) {
            activity.requestPermissionForMicrophone()
            return
        }

        // 音量キーで通話音量を調整する
        activity.volumeControlStream = AudioManager.STREAM_VOICE_CALL

        UserDetailInfo.setIsTelCalling(true)
        activity.updateLoginFlag(Flags.UserLoginFlags.Busy.value, {
            /*
             * Place an outgoing call
             */
            //TwiMLパラメータに架電先の番号を渡す
            activity.twiMLParams["to"] = activity.receiveId!!

            activity.accessToken = UserDetailInfo.twilioAccessToken
            activity.callButton?.isEnabled = false
            activity.callButton?.isClickable = false
            activity.callButton?.alpha = 0.5f

            //UI画面改変：架電ボタンを架電画面に
            activity.setCallOutUI()

            val accessToken = activity.accessToken ?: throw NullPointerException()

            val connectOptions = ConnectOptions.Builder(accessToken)
                    .params(activity.twiMLParams)
                    .build()
            activity.activeCall = Voice.connect(activity, connectOptions, activity.callListener)

            VoiceActivity.callAction = VoiceActivity.CallActionStatus.OutComing
            VoiceActivity.callActionDetail = VoiceActivity.CallActionDetail.CallOut

            activity.setCallAction(VoiceActivity.CallActionStatus.OutComing, VoiceActivity.CallActionDetail.CallOut)

            // CallListener reads this to hold the reject button disabled until five seconds after
            // this tap.
            activity.clickCallMillis = System.currentTimeMillis()
        })

    }
}

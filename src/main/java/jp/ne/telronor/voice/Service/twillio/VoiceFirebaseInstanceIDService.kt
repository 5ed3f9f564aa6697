/*
 * When the Firebase instance token is refreshed, fetches the current token and broadcasts
 * VoiceActivity.ACTION_FCM_TOKEN locally so the activity can react. The intent carries no token,
 * so receivers must read it themselves.
 */
package jp.ne.telronor.voice.Service.twillio

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

import jp.ne.telronor.voice.ui.activity.VoiceActivity

class VoiceFirebaseInstanceIDService: FirebaseInstanceIdService(){

    override fun onTokenRefresh() {
        FirebaseInstanceId.getInstance().getToken()
        // Notify VoiceActivity using broadcast
        val intent = Intent(VoiceActivity.ACTION_FCM_TOKEN)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }
    companion object {
        private val TAG = "VoiceFbIIDSvc"
    }

}

/*
 * Records the last headset plug broadcast in public fields: plugged when the state extra is above
 * 0, the device name, and whether the microphone extra equals 1. Other actions leave the fields
 * unchanged.
 */
package jp.ne.telronor.voice.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class MyBroadcastReceiver : BroadcastReceiver() {
    var isPlugged: Boolean = false
    var headsetType: String? = null
    var isMicrophone: Boolean = false

    override fun onReceive(context: Context, intent: Intent) {
        if (Intent.ACTION_HEADSET_PLUG == intent.action) {
            isPlugged = intent.getIntExtra("state", 0) > 0
            headsetType = intent.getStringExtra("name")
            isMicrophone = intent.getIntExtra("microphone", 0) == 1
        }
    }
}

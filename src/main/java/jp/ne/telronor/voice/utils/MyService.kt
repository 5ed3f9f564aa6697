/*
 * A started service that refuses binding by returning null and stops itself once the app's task is
 * removed.
 */
package jp.ne.telronor.voice.utils

import android.app.Service
import android.content.Intent
import android.os.IBinder

class MyService : Service() {

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        stopSelf()
    }
}

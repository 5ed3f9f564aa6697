/*
 * Lazily creates one SoundPool, limited to a single stream and tagged as a notification ringtone,
 * and keeps it in the companion's instance field. getInstance builds it from the application
 * context on first use. release() frees the pool but clears instance only while it is still this
 * object, so releasing an old manager never drops a newer one.
 */
package jp.ne.telronor.voice.ui.manager

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool

/**
 * One SoundPool shared by the call screen; release() frees it and the next getInstance builds a
 * new one.
 */
class SoundPoolManager private constructor(context: Context) {

    private val soundPool: SoundPool = SoundPool.Builder()
        .setMaxStreams(1)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()

    fun release() {
        soundPool.release()
        if (instance === this) {
            instance = null
        }
    }

    companion object {
        private var instance: SoundPoolManager? = null

        fun getInstance(context: Context): SoundPoolManager {
            if (instance == null) {
                instance = SoundPoolManager(context.applicationContext)
            }
            return instance!!
        }
    }
}

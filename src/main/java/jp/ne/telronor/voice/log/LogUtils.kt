/*
 * Each method forwards its tag and message unchanged to the Log call of the same level and adds
 * nothing.
 */
package jp.ne.telronor.voice.log

import android.util.Log

/**
 * Logging with a caller-given tag over android.util.Log.
 */
object LogUtils {

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}

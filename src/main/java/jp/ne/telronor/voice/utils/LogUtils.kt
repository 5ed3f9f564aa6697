/*
 * Wraps android.util.Log behind one threshold, mDebuggable, which each method compares with its
 * own level before writing under mTag. A higher threshold opens more methods, so e only writes at
 * LEVEL_ERROR, where every level passes. With mDebuggable fixed at LEVEL_NONE, no call writes
 * anything. msgStartTime and elapsed share mTimestamp as a stopwatch and report through e.
 */
package jp.ne.telronor.voice.utils

import android.text.TextUtils
import android.util.Log

object LogUtils {

    /**
     * Levels run from 0 to 5. For example, a threshold of 3 lets v, d and i through and drops w
     * and e.
     */
    val LEVEL_NONE = 0
    val LEVEL_VERBOSE = 1
    val LEVEL_DEBUG = 2
    val LEVEL_INFO = 3
    val LEVEL_WARN = 4
    val LEVEL_ERROR = 5

    private var mTimestamp: Long = 0

    private var mTag = "==voice=="
    private val mDebuggable = LEVEL_NONE

    private val mLogLock = Any()

    fun v(msg: String) {
        if (mDebuggable >= LEVEL_VERBOSE) {
            Log.v(mTag, msg)
        }
    }

    fun d(msg: String) {
        if (mDebuggable >= LEVEL_DEBUG) {
            Log.d(mTag, msg)
        }
    }

    fun i(msg: String) {
        if (mDebuggable >= LEVEL_INFO) {
            Log.i(mTag, msg)
        }
    }

    fun w(msg: String) {
        if (mDebuggable >= LEVEL_WARN) {
            Log.w(mTag, msg)
        }
    }

    fun w(tr: Throwable) {
        if (mDebuggable >= LEVEL_WARN) {
            Log.w(mTag, "", tr)
        }
    }

    /**
     * A null message drops the throwable as well, so nothing is logged.
     */
    fun w(msg: String?, tr: Throwable) {
        if (mDebuggable >= LEVEL_WARN && null != msg) {
            Log.w(mTag, msg, tr)
        }
    }

    fun e(msg: String) {
        if (mDebuggable >= LEVEL_ERROR) {
            Log.e(mTag, msg)
        }
    }

    fun e(tr: Throwable) {
        if (mDebuggable >= LEVEL_ERROR) {
            Log.e(mTag, "", tr)
        }
    }

    fun e(msg: String?, tr: Throwable) {
        if (mDebuggable >= LEVEL_ERROR && null != msg) {
            Log.e(mTag, msg, tr)
        }
    }

    /**
     * Writes under the caller's tag instead of mTag, for example "[Load]  ------->  size : 12".
     */
    fun outd(tag: String, title: String, msg: String, data: String) {
        if (mDebuggable >= LEVEL_DEBUG) {
            Log.d(tag, "[" + title + "]  ------->  " + msg + " : " + data)
        }
    }

    fun msgStartTime(msg: String) {

        mTimestamp = System.currentTimeMillis()

        if (!TextUtils.isEmpty(msg)) {
            e("[Started：$mTimestamp]$msg")
        }
    }

    /**
     * Measures from the last msgStartTime or elapsed call and then resets the baseline. If neither
     * has run, mTimestamp is still 0 and the result is the current epoch time in milliseconds.
     */
    fun elapsed(msg: String) {
        val current = System.currentTimeMillis()
        val elapsed = current - mTimestamp
        mTimestamp = current

        e("[Elapsed：$elapsed]$msg")
    }

    /**
     * Null or empty input logs nothing, not even the markers. Otherwise each element is logged at
     * info level as index:value.
     */
    fun <T> printList(list: List<T>?) {
        if (null == list || list.size < 1) {
            return
        }

        val size = list.size

        i("---begin---")
        for (i in 0 until size) {
            i(i.toString() + ":" + list.get(i))
        }
        i("---end---")
    }

    fun <T> printArray(array: Array<T>?) {
        if (null == array || array.size < 1) {
            return
        }

        val length = array.size

        i("---begin---")
        for (i in 0 until length) {
            i(i.toString() + ":" + array[i])
        }
        i("---end---")
    }

}

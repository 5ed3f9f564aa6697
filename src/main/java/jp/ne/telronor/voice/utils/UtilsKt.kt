/*
 * Extension helpers that run a callback later: one waits until the view has a nonzero measured
 * size, the other waits until an AsyncTask is FINISHED.
 */
package jp.ne.telronor.voice.utils

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver

// Viewのサイズを取得してから処理をさせる
fun View.afterMeasured(f: View.() -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (measuredWidth > 0 && measuredHeight > 0) {
                // The listener removes itself first, so f runs once.
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                f()
            }
        }
    })
}

// タスクが終わってから処理をさせる（メインスレッドで、onPostExecuteの後に）
fun AsyncTask<*, *, *>.afterFinished(f: () -> Unit) {
    val handler = Handler(Looper.getMainLooper())
    handler.post(object : Runnable {
        override fun run() {
            // The status is rechecked every 100 ms on the main thread, with no limit.
            if (status == AsyncTask.Status.FINISHED) f() else handler.postDelayed(this, 100)
        }
    })
}

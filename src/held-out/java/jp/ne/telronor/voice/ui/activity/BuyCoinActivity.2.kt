/*
 * Runs a block once on a view after layout gives it nonzero size.
 */
package jp.ne.telronor.voice.ui.activity

import android.view.View
import android.view.ViewTreeObserver

fun View.afterMeasured(f: View.() -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Zero-size layout passes are skipped; the listener stays registered.
            if (measuredHeight > 0 && measuredWidth > 0) {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                f()
            }
        }
    })
}

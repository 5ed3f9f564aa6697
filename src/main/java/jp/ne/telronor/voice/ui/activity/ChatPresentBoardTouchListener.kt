/*
 * Returns true for every touch event, so the event is consumed and the view's own touch handling
 * is skipped.
 */
package jp.ne.telronor.voice.ui.activity

import android.view.MotionEvent
import android.view.View

internal object ChatPresentBoardTouchListener : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // フリックなどをブロック
        return true
    }
}

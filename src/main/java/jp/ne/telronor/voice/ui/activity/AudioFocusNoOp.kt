/*
 * Audio focus change listener that ignores every focus change it receives.
 */
package jp.ne.telronor.voice.ui.activity

import android.media.AudioManager

internal object AudioFocusNoOp : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) = Unit
}

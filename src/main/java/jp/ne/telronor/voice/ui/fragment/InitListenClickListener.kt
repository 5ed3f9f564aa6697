/*
 * Toggles playback of the top voice message on the mypage fragment. A click first stops any
 * gallery clip still playing, then either stops the top message or streams it from the server with
 * a fresh MediaPlayer, swapping the button between play and pause backgrounds. The fragment fields
 * isPlaying, mediaPlayer and currentVoiceGallery are shared with VoiceGalleryClickListener, so
 * together they keep one player active.
 */
package jp.ne.telronor.voice.ui.fragment

import android.media.MediaPlayer
import android.view.View
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import java.io.IOException

class InitListenClickListener(
    private val fragment: MypageFragment
) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (fragment.currentVoiceGallery != null) {
            fragment.currentVoiceGallery?.isPlaying = false
            fragment.currentVoiceGallery?.btn?.setImageResource(R.drawable.icon_play)
            fragment.releaseMediaPlayer()
            fragment.currentVoiceGallery = null
        }
        // Returning here makes a second click act as stop rather than restart.
        if (fragment.isPlaying!!) {
            fragment.run {
                isPlaying = false
                voicePlay!!.setBackgroundResource(R.drawable.btn_voicemessage_top_play2)
                releaseMediaPlayer()
            }
            return
        }
        fragment.run {
            voicePlay!!.setBackgroundResource(R.drawable.btn_voicemessage_top_pause2)
            isPlaying = true
            mediaPlayer = MediaPlayer()
        }
        try {
            fragment.run {
                mediaPlayer!!.setDataSource(ServerConfig.CAST_SOUND_URL + MypageFragment.voiceFile!!)
                // Playback starts once the remote file is ready to play.
                mediaPlayer!!.setOnPreparedListener { it.start() }
                mediaPlayer!!.prepareAsync()
                // Playback begins only in the prepared callback, so this completion listener is in
                // place before any audio plays; finishing resets the button and frees the player.
                mediaPlayer!!.setOnCompletionListener {
                    isPlaying = false
                    voicePlay!!.setBackgroundResource(R.drawable.btn_voicemessage_top_play2)
                    releaseMediaPlayer()
                }
            }
        } catch (ignore: IOException) {
        }
    }
}

/*
 * Toggles playback of one voice gallery entry, streaming the clip named by its JSON "voice_name"
 * field. Before acting it stops whatever else the fragment plays: the top voice message, or a
 * different gallery entry. Shared fragment fields isPlaying, mediaPlayer and currentVoiceGallery
 * keep a single active player, while the entry's own isPlaying flag and button icon track its
 * state.
 */
package jp.ne.telronor.voice.ui.fragment

import android.media.MediaPlayer
import android.view.View
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import org.json.JSONObject
import java.io.IOException

class VoiceGalleryClickListener(
    private val fragment: MypageFragment,
    private val info: VoiceGalleryInfo,
    private val json: JSONObject
) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (fragment.isPlaying!!) {
            fragment.run {
                isPlaying = false
                voicePlay!!.setBackgroundResource(R.drawable.btn_voicemessage_top_play2)
                releaseMediaPlayer()
            }
        } else if (fragment.currentVoiceGallery != null && fragment.currentVoiceGallery != info) {
            fragment.run {
                currentVoiceGallery?.isPlaying = false
                currentVoiceGallery?.btn?.setImageResource(R.drawable.icon_play)
                releaseMediaPlayer()
                currentVoiceGallery = null
            }
        }
        // A second click on the playing entry stops it; otherwise a new player starts and this
        // entry becomes current.
        if (info.isPlaying) {
            info.isPlaying = false
            info.btn.setImageResource(R.drawable.icon_play)
            fragment.releaseMediaPlayer()
            fragment.currentVoiceGallery = null
        } else {
            info.btn.setImageResource(R.drawable.icon_playing)
            info.isPlaying = true
            fragment.run {
                currentVoiceGallery = info
                mediaPlayer = MediaPlayer()
                try {
                    mediaPlayer!!.setDataSource(ServerConfig.GALLERY_VOICE + json.getString("voice_name"))
                    mediaPlayer!!.setOnPreparedListener { it.start() }
                    mediaPlayer!!.prepareAsync()
                    mediaPlayer!!.setOnCompletionListener {
                        info.isPlaying = false
                        info.btn.setImageResource(R.drawable.icon_play)
                        releaseMediaPlayer()
                        currentVoiceGallery = null
                    }
                } catch (ignore: IOException) {
                    info.btn.setImageResource(R.drawable.icon_play)
                    releaseMediaPlayer()
                    currentVoiceGallery = null
                }
            }
        }
    }
}

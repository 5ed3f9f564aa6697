/*
 * Toggles playback of one voice gallery clip on the cast profile screen. The activity holds one
 * shared MediaPlayer and the entry now playing, and this listener reads and writes both. A click
 * first stops any other entry that is playing. It then either stops this entry, if it was playing,
 * or streams its clip from a URL built from the JSON "voice_name". Each stop path resets
 * isPlaying, puts back the play icon, releases the player and clears the activity's current entry,
 * so these stay consistent.
 */
package jp.ne.telronor.voice.ui.activity

import android.media.MediaPlayer
import android.view.View

import java.io.IOException

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.ui.fragment.VoiceGalleryInfo
import jp.ne.telronor.voice.utils.ActionHistoryUtil

import org.json.JSONObject

internal class VoiceGalleryClickListener(private val activity:CastProfileActivity,
                                       private val galleryInfo:VoiceGalleryInfo,
                                       private val json:JSONObject):View.OnClickListener {



    override fun onClick(v: View) {
        // Switching to a different entry resets the old one before this click is handled, so only
        // one clip plays at a time.
        if (activity.currentVoiceGallery != null) {
            if (!activity.currentVoiceGallery!!.equals(galleryInfo)) {
                if (activity.currentVoiceGallery != null) activity.currentVoiceGallery!!.isPlaying = false
                if (activity.currentVoiceGallery != null && activity.currentVoiceGallery!!.btn != null) activity.currentVoiceGallery!!.btn!!.setImageResource(R.drawable.icon_play)
                activity.releaseMediaPlayer()
                activity.currentVoiceGallery = null
            }
        }
        // A second click on the entry that is playing acts as stop, and the return skips creating
        // a new player.
        if (galleryInfo.isPlaying) {
            galleryInfo.isPlaying = false
            galleryInfo.btn!!.setImageResource(R.drawable.icon_play)
            activity.releaseMediaPlayer()
            activity.currentVoiceGallery = null
            return
        }
        galleryInfo.btn!!.setImageResource(R.drawable.icon_playing)
        galleryInfo.isPlaying = true
        activity.currentVoiceGallery = galleryInfo
        activity.mediaPlayer = MediaPlayer()

        activity.diaryAdapter?.closeVoice()

        try {
            // The logged position is 1-based: galleryInfo.position 0 is sent as "1".
            ActionHistoryUtil.addAction(ActionHistoryUtil.ACTION_NAME.prof_voice_ga_play, activity.castId!!,(galleryInfo.position + 1).toString(), json.getString("voice_name"), json.getString("title"))

            activity.mediaPlayer!!.setDataSource(ServerConfig.GALLERY_VOICE + json.getString("voice_name"))
            // prepare() is synchronous, so the click waits until the stream is ready; an
            // IOException here leads to the reset in the catch block.
            activity.mediaPlayer!!.prepare()
            activity.mediaPlayer!!.start()
            // The listener is set after start(); when the clip ends it runs the same reset as a
            // manual stop.
            activity.mediaPlayer!!.setOnCompletionListener {
                galleryInfo.isPlaying = false
                galleryInfo.btn!!.setImageResource(R.drawable.icon_play)
                activity.releaseMediaPlayer()
                activity.currentVoiceGallery = null
            }
        } catch (e: IOException) {
            galleryInfo.isPlaying = false
            galleryInfo.btn!!.setImageResource(R.drawable.icon_play)
            activity.releaseMediaPlayer()
            activity.currentVoiceGallery = null
        }

    }


}

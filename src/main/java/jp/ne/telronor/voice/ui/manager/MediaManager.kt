/*
 * Keeps a single shared MediaPlayer in mediaPlayer, with isPause marking a pause made by pause().
 * playSound always releases the previous player first, then prepares asynchronously and starts
 * playback from the prepared callback. release() is the one teardown path, used by errors, by
 * sources that fail and by callers. pause() acts only while playing, and resume() acts only after
 * such a pause.
 */
package jp.ne.telronor.voice.ui.manager

import android.media.MediaPlayer

/**
 * Plays one clip at a time (URL or file path). A new playSound drops the clip before it.
 */
object MediaManager {

    private var mediaPlayer: MediaPlayer? = null
    private var isPause = false

    /**
     * Starts url once it is prepared; onComplete runs when the clip ends. A source that cannot be
     * opened or played releases the player.
     */
    fun playSound(url: String, onComplete: MediaPlayer.OnCompletionListener) {
        release()
        val player = MediaPlayer()
        mediaPlayer = player
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        player.setOnErrorListener { _, _, _ ->
            release()
            true
        }
        player.setOnCompletionListener(onComplete)
        player.setOnPreparedListener { it.start() }
        try {
            player.setDataSource(url)
            player.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
            release()
        }
    }

    fun pause() {
        val player = mediaPlayer ?: return
        if (player.isPlaying) {
            player.pause()
            isPause = true
        }
    }

    fun resume() {
        if (mediaPlayer != null && isPause) {
            mediaPlayer!!.start()
            isPause = false
        }
    }

    fun release() {
        mediaPlayer?.release()
        mediaPlayer = null
        isPause = false
    }
}

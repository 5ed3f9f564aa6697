/*
 * A take runs through three private methods. startRecording, on finger down, opens a MediaRecorder
 * into a new cache file. updateRunnable polls it every UPDATE_INTERVAL on the main thread for the
 * sound level and the time limit. finishRecording is the only way out, and it either reports the
 * file or deletes it. recorder is non-null exactly while a take runs; the touch handlers check it,
 * so moves and ups after a failed start are ignored. changeStatus forwards each status change
 * once, to the chosen screen and to the listener.
 */
package jp.ne.telronor.voice.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatButton
import jp.ne.telronor.voice.ui.activity.ChatActivity
import jp.ne.telronor.voice.ui.activity.VoiceRecordCastActivity
import jp.ne.telronor.voice.utils.Flags
import java.io.File

/**
 * Records with MediaRecorder while held down. Sliding the finger up off the button and letting go
 * cancels the take; letting go on it (or reaching the time limit) reports the file through
 * OnRecorderListener.onStop. Times are in milliseconds.
 */
class RecorderButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatButton(context, attrs) {

    /**
     * onUpdate gets a level in decibels and the elapsed milliseconds, onRecordStatus gets one of
     * the STATE_* values, and onStop gets a time capped at the limit.
     */
    interface OnRecorderListener {
        fun onStop(filePath: String?, time: Long)
        fun onUpdate(db: Int, time: Long)
        fun onRecordStatus(status: Int)
    }

    /** Flags.VoiceRecordType value: picks which screen's record views follow the status. */
    var voiceRecordType: String? = null

    private var from: String? = null
    private var listener: OnRecorderListener? = null
    private var recorder: MediaRecorder? = null
    private var filePath: String? = null
    /**
     * elapsedRealtime keeps counting correctly even when the wall clock is changed.
     */
    private var startTime = 0L
    /**
     * The last status passed on; changeStatus compares against it, so repeated moves report
     * nothing new.
     */
    private var status = STATE_NORMAL
    /**
     * Bound to the main looper, so polling runs on the same thread as touch events and needs no
     * locking.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val updateRunnable = object : Runnable {
        override fun run() {
            // A cleared recorder ends the polling loop.
            val rec = recorder ?: return
            val time = SystemClock.elapsedRealtime() - startTime
            // Reaching the limit counts as a finished take, not a cancelled one.
            if (time >= maxTime()) {
                finishRecording(false)
                return
            }
            val amplitude = rec.maxAmplitude
            // For example, amplitude 1000 gives 20 × 3 = 60, and 0 or 1 give 0; the guard also
            // keeps log10(0) from yielding negative infinity.
            val db = if (amplitude > 1) (20 * Math.log10(amplitude.toDouble())).toInt() else 0
            listener?.onUpdate(db, time)
            handler.postDelayed(this, UPDATE_INTERVAL)
        }
    }

    fun setOnRecorderListener(listener: OnRecorderListener) {
        this.listener = listener
    }

    /** Name of the calling screen; it sets the time limit. */
    fun setFrom(from: String) {
        this.from = from
    }

    /**
     * For example, from "DiaryRegisterActivity" allows 90 s, while an unset from falls back to 10
     * s.
     */
    private fun maxTime(): Long = when (from) {
        "DiaryRegisterActivity" -> 90_000L
        "CastVoiceGalleryEditActivity" -> 30_000L
        else -> 10_000L
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> startRecording()
            MotionEvent.ACTION_MOVE -> if (recorder != null) {
                changeStatus(if (isOutside(event)) STATE_WANT_TO_CANCEL else STATE_RECORDING)
            }
            MotionEvent.ACTION_UP -> if (recorder != null) finishRecording(isOutside(event))
            // ACTION_CANCEL, such as when a parent takes over the gesture, always discards the
            // take.
            MotionEvent.ACTION_CANCEL -> if (recorder != null) finishRecording(true)
        }
        return true
    }

    /**
     * Outside means more than 50 dp above the top edge or past either side; at density 2 that is y
     * below -100 px. The bottom edge is not checked.
     */
    private fun isOutside(event: MotionEvent): Boolean =
        event.y < -CANCEL_DISTANCE * resources.displayMetrics.density || event.x < 0 || event.x > width

    private fun startRecording() {
        // The millisecond timestamp gives each take its own file.
        val file = File(context.cacheDir, "voice_" + System.currentTimeMillis() + ".m4a")
        val rec = MediaRecorder()
        try {
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setOutputFile(file.absolutePath)
            rec.prepare()
            rec.start()
        } catch (e: Exception) {
            // No microphone or no permission: nothing is recorded.
            e.printStackTrace()
            rec.release()
            file.delete()
            return
        }
        // State is set only after start() succeeded, so a failed start leaves the button idle.
        recorder = rec
        filePath = file.absolutePath
        startTime = SystemClock.elapsedRealtime()
        changeStatus(STATE_RECORDING)
        handler.postDelayed(updateRunnable, UPDATE_INTERVAL)
    }

    /** Stops the take; a cancelled or empty take is deleted instead of reported. */
    private fun finishRecording(cancel: Boolean) {
        // Removed first so the poll cannot run again during teardown.
        handler.removeCallbacks(updateRunnable)
        val time = SystemClock.elapsedRealtime() - startTime
        var ok = !cancel
        try {
            recorder?.stop()
        } catch (e: RuntimeException) {
            // stop() fails when nothing was recorded yet.
            ok = false
        }
        // Released whether or not stop() succeeded.
        recorder?.release()
        recorder = null
        changeStatus(STATE_NORMAL)
        if (ok) {
            // The cap trims a late poll: with a limit of 10 000 and 10 050 elapsed, 10 000 is
            // reported.
            listener?.onStop(filePath, minOf(time, maxTime()))
        } else {
            filePath?.let { File(it).delete() }
        }
    }

    private fun changeStatus(newStatus: Int) {
        if (status == newStatus) return
        status = newStatus
        // A null or any other voiceRecordType updates no screen, only the listener.
        when (voiceRecordType) {
            Flags.VoiceRecordType.Messaging.value -> ChatActivity.setViewByRecordStatus(newStatus)
            Flags.VoiceRecordType.Recording.value -> VoiceRecordCastActivity.setViewByRecordStatus(newStatus)
        }
        listener?.onRecordStatus(newStatus)
    }

    override fun onDetachedFromWindow() {
        // Leaving the window in the middle of a take cancels it, so the recorder is released and
        // its file deleted.
        if (recorder != null) finishRecording(true)
        super.onDetachedFromWindow()
    }

    companion object {
        // Same values as the screens' STATE_NORMAL / STATE_RECORDING / STATE_WANT_TO_CANCEL.
        const val STATE_NORMAL = 1
        const val STATE_RECORDING = 2
        const val STATE_WANT_TO_CANCEL = 3
        /**
         * Polling period in milliseconds for level updates and the limit check.
         */
        private const val UPDATE_INTERVAL = 100L
        /**
         * The upward slide, in dp, past which a take is cancelled.
         */
        private const val CANCEL_DISTANCE = 50
    }
}

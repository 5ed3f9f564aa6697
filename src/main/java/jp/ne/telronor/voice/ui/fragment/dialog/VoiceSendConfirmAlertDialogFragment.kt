/*
 * Shows a non-cancelable dialog where the user can play back the voice file at
 * ChatActivity.filePath, then close it or send it. The play button toggles playback, and isPlaying
 * plus the button background track the state. A fresh MediaPlayer is built on each start and
 * released on stop or completion. Sending passes the path to the hosting ChatActivity and
 * dismisses. newInstance keeps one fragment in the companion object and reuses it.
 */
package jp.ne.telronor.voice.ui.fragment.dialog

import android.app.Dialog
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.ui.activity.ChatActivity

import java.io.IOException

class VoiceSendConfirmAlertDialogFragment : DialogFragment() {

    private var alert: AlertDialog.Builder? = null
    private var alertDialog: AlertDialog? = null
    var voicePlay: Button? = null
    var mediaPlayer: MediaPlayer? = null
    var isPlaying: Boolean = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        alert = AlertDialog.Builder(activity!!)
        val inflaterLayout: LayoutInflater = activity!!.layoutInflater
        val inflaterLayoutView: View = inflaterLayout.inflate(R.layout.dialog_voice_send, null)

        // Close
        inflaterLayoutView.findViewById<Button>(R.id.voice_send_close)
            .setOnClickListener {
                dialog!!.dismiss()
            }

        //VOICE PLAY
        voicePlay = inflaterLayoutView.findViewById<Button>(R.id.voice_confirm_play)
        voicePlay!!.setOnClickListener {
            // Any current player is released first, so a press always ends ongoing playback and
            // two players never share the file.
            if (mediaPlayer != null) {
                mediaPlayer!!.release()
                mediaPlayer = null
            }

            // A true flag means this press is a stop: the player is already released above, so
            // only the icon and flag are reset.
            if (isPlaying) {
                voicePlay!!.setBackgroundResource(R.drawable.btn_voice_confirm_play)
                isPlaying = false
            } else {
                voicePlay!!.setBackgroundResource(R.drawable.btn_voice_confirm_stop)
                isPlaying = true
                mediaPlayer = MediaPlayer()
                try {
                    mediaPlayer!!.setDataSource(ChatActivity.filePath!!)
                    mediaPlayer!!.prepare()
                    mediaPlayer!!.start()
                    // On natural completion the same reset as a stop press runs: play icon, flag
                    // cleared, player released.
                    mediaPlayer!!.setOnCompletionListener(MediaPlayer.OnCompletionListener {
                        voicePlay!!.setBackgroundResource(R.drawable.btn_voice_confirm_play)
                        isPlaying = false
                        if (mediaPlayer != null) {
                            mediaPlayer!!.release()
                            mediaPlayer = null
                        }
                    })
                } catch (e: IOException) {
                }

            }
        }

        // Sending voice
        inflaterLayoutView.findViewById<Button>(R.id.voice_confirm_button)
            .setOnClickListener {
                setMassage(ChatActivity.filePath)
                dialog!!.dismiss()
            }

        alert!!.setView(inflaterLayoutView)
        this.alertDialog = alert!!.create()
        return alertDialog!!
    }

    /**
     * The host must be a ChatActivity; any other host makes this cast throw.
     */
    private fun setMassage(path: String?) {
        (activity as ChatActivity).sendVoice(path)
    }

    companion object {
        private var dialogFragment: VoiceSendConfirmAlertDialogFragment?=null
        fun newInstance(bundle: Bundle?): VoiceSendConfirmAlertDialogFragment {
            // Only the first call creates and stores the fragment; later calls return it
            // unchanged, so their bundle is not applied.
            if (dialogFragment == null) {
                dialogFragment=VoiceSendConfirmAlertDialogFragment()
                dialogFragment!!.arguments = bundle
                // Back press and outside taps cannot dismiss it, leaving the close and send
                // buttons as the ways out.
                dialogFragment!!.isCancelable = false
                return dialogFragment!!
            } else {
                return dialogFragment!!
            }
        }
    }

}

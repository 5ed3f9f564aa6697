/*
 * Lets the user play a voice file and upload it to the server, taking the file's path from the
 * intent extra "voicepath". initData must run before the listeners are set, because every listener
 * reads the path it stores. On creation, a path without "mp3" or a file over 500 KiB gets a
 * non-cancellable alert whose confirm closes the screen. Play sets the save control visible and
 * plays the file through MediaManager. Save Base64-encodes the file, sends it with the user id
 * through VoiceSendTask to ServerConfig.VOICE_EDIT, and turns the resulting status into an alert.
 */
package jp.ne.telronor.voice.ui.activity

import android.app.ProgressDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.ligl.android.widget.iosdialog.IOSDialog

import java.io.File
import java.util.HashMap

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.VoiceSendTask
import jp.ne.telronor.voice.ui.manager.MediaManager
import jp.ne.telronor.voice.utils.Base64encode
import jp.ne.telronor.voice.utils.LogUtils
import jp.ne.telronor.voice.utils.afterFinished

class VoiceFileUploadActivity : BaseActivity() {

    private var close: ImageView? = null
    private var voicePlay: Button? = null
    private var save: TextView? = null
    var path: String? = null
    /**
     * Base64 text of the file at path, filled on each save press.
     */
    var uploadVoice: String? = null
    private var file: File? = null
    /**
     * Byte length from File.length(), which is 0 when the file does not exist, so a missing file
     * passes the size check.
     */
    private var size: Long = 0
    /**
     * Whole KiB, truncated: 512,000 bytes gives 500 and is accepted, while 513,024 bytes gives 501
     * and is rejected.
     */
    private var checkSize = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voice_file_upload)
        initData()
        initView()
        initListen()
    }

    private fun initData() {
        val bundle = intent.extras
        // Both !! throw if the extras are missing or the key is absent, which ends onCreate before
        // any view is bound.
        path = bundle!!.getString("voicepath")
        file = File(path!!)
        size = file!!.length()
        checkSize = (size / 1024.0).toInt()
        LogUtils.d("パスは${path!!}")
        LogUtils.d("ファイルサイズ$size")
        // The test matches "mp3" anywhere in the path, and the format check comes first, so at
        // most one alert appears.
        if(!path!!.contains("mp3")) {
            IOSDialog.Builder(this).setTitle(R.string.alert_title).setCancelable(false)
                .setMessage(R.string.mp4_check)
                .setPositiveButton(R.string.server_alert_confirm) { _, _ -> finish()
                }.show()
        } else if(checkSize > 500) {
            IOSDialog.Builder(this).setTitle(R.string.alert_title).setCancelable(false)
                .setMessage(R.string.size_check)
                .setPositiveButton(R.string.server_alert_confirm) { _, _ -> finish()
                }.show()
        }
    }

    private fun initView() {
        close = findViewById(R.id.cast_voice_file_close)
        voicePlay = findViewById(R.id.voice_play)
        save = findViewById(R.id.cast_voice_file_save)
    }

    private fun initListen() {
        close!!.setOnClickListener { finish() }

        save!!.setOnClickListener {
            val dialog1 = ProgressDialog(this)
            dialog1.setTitle("きゃらデン")
            dialog1.setMessage("送信中...")
            dialog1.setCancelable(false)
            // It can't be cancelled, so it stays up until the finished task's check dismisses it.
            dialog1.show()

            // An encoding failure is only printed, and the request is still sent with whatever
            // uploadVoice already holds, which is null on a first attempt.
            try {
                uploadVoice = Base64encode.encodeBase64File(path!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val castParams = HashMap<String, String?>()
            castParams["id"] = UserDetailInfo.userId
            castParams["voice"] = uploadVoice
            val task = VoiceSendTask(castParams as Map<String, String>)
            task.execute(ServerConfig.VOICE_EDIT)

            // Read the upload result once the task has finished
            task.afterFinished {
                dialog1.dismiss()
                // This reads the status the task left: the body's status, or the HTTP code when
                // there is no body. Codes other than 100, 85, 500, 502 and 503 show no dialog and
                // leave the screen open.
                if (VoiceSendTask.status == 100) {
                    // Success is the only outcome that closes the screen; on confirm it first sets
                    // the shared isVoiceUpload flag on CastRegisterActivity.
                    IOSDialog.Builder(this).setTitle(R.string.alert_title).setCancelable(false)
                        .setMessage(R.string.voice_upload)
                        .setPositiveButton(R.string.server_alert_confirm) { _, _ ->
                            CastRegisterActivity.isVoiceUpload = true
                            finish()

                        }.show()
                } else if (VoiceSendTask.status == 85) {
                    // These error alerts can be cancelled and do nothing on confirm, so the screen
                    // stays open and save can be pressed again.
                    IOSDialog.Builder(this).setTitle(R.string.alert_title)
                        .setMessage(R.string.not_exist)
                        .setPositiveButton(R.string.server_alert_confirm) { _, _ -> }.show()
                } else if (VoiceSendTask.status == 500) {
                    IOSDialog.Builder(this).setTitle(R.string.alert_title)
                        .setMessage(R.string.server_alert_e52)
                        .setPositiveButton(R.string.server_alert_confirm){ _,_ -> } .show()
                } else if (VoiceSendTask.status == 502) {
                    IOSDialog.Builder(this).setTitle(R.string.alert_title)
                        .setMessage(R.string.server_alert_e51)
                        .setPositiveButton(R.string.server_alert_confirm){ _,_ -> } .show()
                } else if (VoiceSendTask.status == 503) {
                    IOSDialog.Builder(this).setTitle(R.string.alert_title)
                        .setMessage(R.string.server_alert_e50)
                        .setPositiveButton(R.string.server_alert_confirm){ _,_ -> } .show()
                }
            }

        }

        voicePlay!!.setOnClickListener {
            // Save is set visible on each press of play, before playback starts.
            save!!.visibility = View.VISIBLE
            MediaManager.playSound(path!!) { MediaManager.release() }
        }
    }

}

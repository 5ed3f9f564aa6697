/*
 * Records a voice clip, lets the user play it back in a confirmation dialog, then Base64-encodes
 * the file and uploads it with VoiceSendTask. onCreate wires the views and reads the "from" extra,
 * which decides both the on-screen limit text and the upload endpoint and parameter names. When
 * the RecorderButton reports a finished clip (onFinishRecord or onStop), the path goes into the
 * companion filePath and the dialog fragment is shown. The fragment's confirm button calls
 * sendVoice on the host activity. The upload callback then either returns the URL to the caller or
 * sets a flag on CastRegisterActivity, and finishes. onCreate must run before
 * setViewByRecordStatus, because that method dereferences the companion view fields with !!.
 */
package jp.ne.telronor.voice.ui.activity

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.ligl.android.widget.iosdialog.IOSDialog

import java.io.IOException
import java.util.HashMap

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.VoiceSendTask
import jp.ne.telronor.voice.ui.view.RecordButton
import jp.ne.telronor.voice.ui.view.RecorderButton
import jp.ne.telronor.voice.utils.Base64encode
import jp.ne.telronor.voice.utils.Flags

class VoiceRecordCastActivity : BaseActivity(), RecordButton.AudioFinishRecordListener, RecorderButton.OnRecorderListener {

    private var close: ImageView? = null
    private var voiceRecord: RecorderButton? = null
    private var recordLimitText: TextView? = null
    private var dialogFragment: DialogFragment? = null
    /**
     * Name of the calling screen. Only "DiaryRegisterActivity" and "CastVoiceGalleryEditActivity"
     * are matched, and null selects the default VOICE_EDIT upload path.
     */
    var from: String? = null
    private var audioMessage: String? = null

    /**
     * Raw result string from the upload callback, returned to diary and gallery callers under the
     * "voice_url" extra.
     */
    var voiceUrl: String? = null

    /**
     * These are request codes, not permission states. onRequestPermissionsResult dispatches on
     * them, so the three values must stay distinct.
     */
    private var PERMISSION_READ_EXTERNAL_STORAGE = 1//読み込み
    private var PERMISSION_WRITE_EXTERNAL_STORAGE = 2//書き込み
    private var PERMISSION_RECORD = 0//録音
    private var flagmentManager: FragmentManager? = null

    /**
     * Writes into the companion field rather than an instance field, so the nested dialog fragment
     * can read the same path for playback and upload.
     */
    fun setFilePath(filePath: String?) {
        VoiceRecordCastActivity.filePath = filePath
    }

    override fun onPointerCaptureChanged(hasCapture: Boolean) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voice_record_cast)

        initPermission()//パーミッション

        close = findViewById<View>(R.id.cast_record_edit_close) as ImageView
        close!!.setOnClickListener { finish() }//終了

        // 録音
        voiceRecord = findViewById<View>(R.id.cast_make_voice) as RecorderButton
        // The recording type and listener are set here so this activity receives the finish
        // callbacks that open the confirmation dialog.
        voiceRecord!!.voiceRecordType = Flags.VoiceRecordType.Recording.value
        voiceRecord!!.setOnRecorderListener(this)

        // 呼び出し元から判断
        from = intent.getStringExtra("from")

        // With no caller name, recordLimitText is never looked up, and the limit text keeps
        // whatever the layout defines.
        if (from != null) {
            voiceRecord!!.setFrom(from!!)

            recordLimitText = findViewById<View>(R.id.record_10s_textview) as TextView?

            // 日記の投稿画面ならば音声は90秒まで収録処理とする
            if (from == "DiaryRegisterActivity") {
                recordLimitText!!.text = "録音時間は90秒までです。"
            } else if (from == "CastVoiceGalleryEditActivity") {
                recordLimitText!!.text = "録音時間は30秒までです。"
            }
        }

        flagmentManager = supportFragmentManager

        // These views are stored in companion fields so the static setViewByRecordStatus can reach
        // them. They therefore point at the views of the most recently created instance.
        chronometer = findViewById<View>(R.id.cast_record_time_count) as Chronometer?
        recordGuide = findViewById<View>(R.id.record_guide_textview) as TextView?
        timerCount = findViewById(R.id.cast_record_time_layout)
    }


    /**
     * Shows a non-cancelable progress dialog, encodes the file, builds caller-specific parameters,
     * then picks the endpoint. The progress dialog is dismissed only in the callback or in the
     * unknown-caller branch.
     */
    private fun sendVoice(path: String?) {
        //サーバーに送る
        val progressDialog = ProgressDialog(this@VoiceRecordCastActivity)
        progressDialog.setTitle("きゃらデン")
        progressDialog.setMessage("送信中...")
        progressDialog.setCancelable(false)
        progressDialog.show()
        try {
            // A null path is replaced by an empty string. If encoding throws, the exception is
            // only printed, audioMessage keeps its previous value (null on first use), and the
            // request is still built.
            audioMessage = Base64encode.encodeBase64File(path ?: "")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        Log.i("base64に変換", "" + audioMessage)

        // The gallery endpoint takes cast_id/voice_file, while the diary and default endpoints
        // take id/voice. Both use the same user id and encoded audio.
        val params = HashMap<String, String?>()
        if (from != null && from == "CastVoiceGalleryEditActivity") {
            params["cast_id"] = UserDetailInfo.userId
            params["voice_file"] = audioMessage
        } else {
            params["id"] = UserDetailInfo.userId
            params["voice"] = audioMessage
        }
        val task = VoiceSendTask(params as Map<String, String>)

        task.setOnCallBack(object : VoiceSendTask.CallBackTask() {
            override fun CallBack(result: String) {
                super.CallBack(result)

                // Stored in a field so the later button click can still read it after this
                // callback returns.
                voiceUrl = result
                progressDialog.dismiss()

                IOSDialog.Builder(this@VoiceRecordCastActivity)
                        .setTitle(R.string.alert_title)
                        .setCancelable(false)
                        .setMessage(R.string.voice_upload)
                        .setPositiveButton(R.string.server_alert_confirm,
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(di: DialogInterface, i: Int) {
                                        // Diary and gallery callers receive the URL through
                                        // setResult. The default caller (from == null) is told
                                        // through the static isVoiceUpload flag instead, with no
                                        // result intent.
                                        if (from != null && (from == "DiaryRegisterActivity"
                                                        || from == "CastVoiceGalleryEditActivity")) {
                                            val intent = Intent()
                                            intent.putExtra("voice_url", voiceUrl)
                                            setResult(Activity.RESULT_OK, intent)
                                        } else {
                                            //フラグ
                                            CastRegisterActivity.isVoiceUpload = true
                                        }
                                        finish()
                                    }
                                }).show()
            }
        })

        // A non-null but unrecognized caller name dismisses the progress dialog without executing
        // the task. The callback then never runs and the activity stays open.
        if (from != null) {
            if (from == "DiaryRegisterActivity") {
                task.execute(ServerConfig.UPLOAD_DIARY_VOICE)
            } else if (from == "CastVoiceGalleryEditActivity") {
                task.execute(ServerConfig.VOICE_GALLERY_VOICE_URL)//ボイスギャラリーボイスURL
            } else {
                progressDialog.dismiss()
            }
        } else {
            task.execute(ServerConfig.VOICE_EDIT)
        }
    }

    //録音終了時
    override fun onFinishRecord(seconds: Float, filePath: String?) {
        // Each finished recording creates a fresh dialog fragment. The path is stored right after
        // show(), and this works because the fragment reads filePath only when its buttons are
        // tapped.
        dialogFragment = VoiceSendConfirmAlertDialogFragment()
        dialogFragment!!.show(flagmentManager!!, "プレセントカテコリー二")
        setFilePath(filePath)
        Log.i("音声発信ファイル", "時間$seconds")
        Log.i("音声発信ファイル", "ファイル" + filePath!!)
    }

    /**
     * Empty implementation. Status display is handled through the static setViewByRecordStatus
     * instead.
     */
    override fun onRecordStatus(status: Int) {
    }

    //時間
    override fun onUpdate(db: Int, time: Long) {
    }

    // 確認ダイアログ
    class VoiceSendConfirmAlertDialogFragment : DialogFragment() {
        /**
         * The builder and the dialog are kept as fields but are only used inside onCreateDialog.
         */
        private var alert: AlertDialog.Builder? = null
        private var dialog: AlertDialog? = null
        /**
         * Tracks whether the play button is in its stop state. It flips on every tap and is reset
         * when playback completes.
         */
        var isPlaying = false

        var mediaPlayer: MediaPlayer? = null
        var voicePlay: Button? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            alert = AlertDialog.Builder(activity!!)

            val layout: View
            val layoutInflater = activity!!.layoutInflater
            layout = layoutInflater.inflate(R.layout.dialog_voice_send, null)

            val close = layout.findViewById<Button>(R.id.voice_send_close)
            close.setOnClickListener { getDialog()!!.dismiss() }

            voicePlay = layout.findViewById(R.id.voice_confirm_play)
            voicePlay!!.setOnClickListener {

                // Every tap first releases any existing player. A tap during playback therefore
                // stops the audio, and the isPlaying check below then decides whether a new player
                // is started.
                if (mediaPlayer != null) {
                    mediaPlayer!!.release()
                    mediaPlayer = null
                }

                // The background is set to stop first. The stopping branch immediately overwrites
                // it with play, so only the start branch keeps it.
                voicePlay!!.setBackgroundResource(R.drawable.btn_voice_confirm_stop)

                if (isPlaying) {
                    isPlaying = false

                    voicePlay!!.setBackgroundResource(R.drawable.btn_voice_confirm_play)
                } else {
                    isPlaying = true
                    mediaPlayer = MediaPlayer()

                    try {
                        // Reads the path the host activity stored in the companion object. An
                        // IOException here is swallowed, leaving isPlaying true and the stop icon
                        // shown.
                        mediaPlayer!!.setDataSource(filePath!!)
                        mediaPlayer!!.prepare()
                        mediaPlayer!!.start()

                        // 音声再生終了時
                        mediaPlayer!!.setOnCompletionListener {
                            isPlaying = false
                            voicePlay!!.setBackgroundResource(R.drawable.btn_voice_confirm_play)
                            if (mediaPlayer != null) {
                                mediaPlayer!!.release()
                                mediaPlayer = null
                            }
                        }
                    } catch (e: IOException) {
                    }

                }
            }

            val confirm = layout.findViewById<Button>(R.id.voice_confirm_button)
            confirm.setOnClickListener {
                // Releases playback before the upload starts. The reference itself is not cleared.
                if (mediaPlayer != null) {
                    mediaPlayer!!.release()
                }
                // Hands the stored path to the host activity's sendVoice, which owns the progress
                // dialog and the network task.
                setMassage(filePath)//データセットし完了

                getDialog()!!.dismiss()
            }

            alert!!.setView(layout)

            // The dialog is created and shown here, and the same instance is returned to the
            // framework.
            dialog = alert!!.create()
            dialog!!.show()

            return dialog as AlertDialog
        }

        /**
         * Assumes the fragment is attached to a VoiceRecordCastActivity. The !! throws if the host
         * is a different activity or the fragment is detached.
         */
        private fun setMassage(path: String?) {
            (activity as VoiceRecordCastActivity?)!!.sendVoice(path)
        }
    }

    //権限の申請
    private fun initPermission() {

        // RECORD_AUDIO is requested whenever it is missing. The storage permissions below are
        // requested only when no rationale is due, so they are skipped after a user has denied
        // them once.
        val check = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.RECORD_AUDIO)
        if (check != PackageManager.PERMISSION_GRANTED) {

            // The permission is requested whether or not a rationale is due.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), PERMISSION_RECORD)
        }


        //READ_EXTERNAL_STORAGE許可
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSION_READ_EXTERNAL_STORAGE)
            }
        }

        //WRITE_EXTERNAL_STORAGE許可
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_WRITE_EXTERNAL_STORAGE)
            }
        }
    }

    /**
     * RecorderButton listener callback, not the lifecycle method. It behaves exactly like
     * onFinishRecord, opening the same confirmation dialog for the reported file.
     */
    override fun onStop(filePath: String?, time: Long) {
        dialogFragment = VoiceSendConfirmAlertDialogFragment()
        dialogFragment!!.show(flagmentManager!!, "プレセントカテコリー二")
        setFilePath(filePath)
        Log.i("音声発信ファイル", "時間$time")
        Log.i("音声発信ファイル", "ファイル" + filePath!!)
    }

    /**
     * Each grant re-runs initPermission, which asks for the next missing permission, so the three
     * requests chain. For example, record granted (code 0) leads to read being requested (code 1),
     * and once that is granted, write is requested (code 2). A denial ends the chain.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_RECORD) {

            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                //初期化
                initPermission()
            }

            return
        }

        if (requestCode == PERMISSION_READ_EXTERNAL_STORAGE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //初期化
                initPermission()
            }
            return
        }

        if (requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //初期化
                initPermission()
            }
        }
    }

    companion object {
        private var chronometer: Chronometer? = null

        private const val TAG = "VoiceRecordCastActivity"

        private var recordGuide: TextView? = null
        private var timerCount: View? = null

        /**
         * Shared between the activity and its nested dialog fragment. Only setFilePath in this
         * class can change it.
         */
        var filePath: String? = null
            private set

        /**
         * Record states passed into setViewByRecordStatus. The cancel state (3) leaves the views
         * unchanged.
         */
        val STATE_NORMAL = 1
        val STATE_RECORDING = 2
        val STATE_WANT_TO_CANCEL = 3

        /**
         * In the normal state (1), the timer is hidden, the guide is shown, and the chronometer is
         * stopped and zeroed. In the recording state (2), the timer is shown, the guide is hidden,
         * and the chronometer is reset to the current time before starting, so it counts up from
         * 00:00.
         */
        fun setViewByRecordStatus(status: Int) {

            if (status == STATE_NORMAL) {
                timerCount!!.visibility = View.INVISIBLE
                recordGuide!!.visibility = View.VISIBLE
                chronometer!!.stop()
                chronometer!!.base = SystemClock.elapsedRealtime()
            } else if (status == STATE_WANT_TO_CANCEL) {
                //nop
            } else if (status == STATE_RECORDING) {
                timerCount!!.visibility = View.VISIBLE
                recordGuide!!.visibility = View.INVISIBLE
                chronometer!!.base = SystemClock.elapsedRealtime()
                chronometer!!.start()
            }
        }
    }



}

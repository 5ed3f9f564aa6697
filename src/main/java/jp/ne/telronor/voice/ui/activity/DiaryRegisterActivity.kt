/*
 * Lets the user compose a diary entry from text, an optional voice clip and an optional image, and
 * then registers it on the server. Results from the edit, voice, gallery and crop screens arrive
 * in onActivityResult and are dispatched by request code into the shared fields diaryContent,
 * voiceUrl, imgPath and imgUrl. A chosen image is cropped, decoded, encoded as Base64 and uploaded
 * at once, and the upload callback fills imgUrl. Every click handler checks whether the progress
 * bar is visible and ignores the click if so, because the register task shows the bar while it
 * runs. The final dialog finishes the activity.
 */
package jp.ne.telronor.voice.ui.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.HashMap

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.DiaryImgSendTask
import jp.ne.telronor.voice.utils.CastImageOutlineProvider
import jp.ne.telronor.voice.utils.DiaryUtil

//日記登録activity
class DiaryRegisterActivity : BaseActivity() {
    internal var inputText: TextView? = null
    internal var setImgView: ImageView? = null
    internal var diaryVoiceBtn: ImageView? = null
    internal var returnBtn: Button? = null
    internal var editBtn: Button? = null
    internal var registerBtn: Button? = null
    internal var diaryNoticeBox: CheckBox? = null
    internal var toolbar: Toolbar? = null
    internal var pb: ProgressBar? = null
    /**
     * These request codes are all distinct, so onActivityResult can tell which screen returned
     * from the code alone.
     */
    private val REQUEST_GALLERY_CODE = 1//ギャラリーを開くリクエストコード
    private val REQUEST_VOICE_CODE = 0//ボイス投稿画面を開くリクエストコード
    private val REQUEST_EDIT_DIARY_CODE = 3//内容編集画面を開くリクエストコード
    private val REQUEST_CROP_PHOTO = 2 //画像編集画面を開くリクエストコード

    /**
     * These codes are only matched in onRequestPermissionsResult to decide which grant arrived.
     */
    private var PERMISSION_RECORD = 0
    private var PERMISSION_READ_EXTERNAL_STORAGE = 1
    private var PERMISSION_WRITE_EXTERNAL_STORAGE = 2

    //post data
    internal var diaryContent = ""
    /**
     * An empty string means the item has not been set. The return button finishes without asking
     * only when diaryContent, imgUrl and voiceUrl are all empty.
     */
    internal var voiceUrl = ""
    internal var imgUrl = ""
    /**
     * Path of the cropped temporary file. It is cleared once the file is deleted, so
     * deleteImgInStorage acts at most once for each file.
     */
    internal var imgPath = ""
    /**
     * Kept so that the register button can see whether an image upload is still running.
     */
    private var imgTask: DiaryImgSendTask? = null

    /**
     * The progress bar is looked up before the button setters run, because each of their listeners
     * reads its visibility as the busy flag. Permissions are requested last, after the views are
     * bound.
     */
    override fun onCreate(savedInstanceState: Bundle?) {//ステート変数を受け取る
        super.onCreate(savedInstanceState)
        setContentView(jp.ne.telronor.voice.R.layout.activity_diary_register)
        setTitle("日記を書く")//タイトルを設定
        inputText = findViewById<View>(R.id.input_text) as TextView? //日記内容表示枠文字列
        pb = findViewById<View>(R.id.progress_bar) as ProgressBar?
        setReturnBtn()
        setRegisterBtn()
        setEditBtn()
        setSetImgView()
        setVoiceBtn()
        setNoticeBtn()
        initPermission()//必要な権限を要求
    }

    //他画面からの結果を処理
    public override fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            intent: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, intent)
        // resultCode is not checked, so any result that carries an intent is processed, and a
        // result without one changes nothing.
        if (intent == null) {
            return
        }
        when (requestCode) {
            REQUEST_VOICE_CODE -> {
                voiceUrl = intent.getStringExtra("voice_url")//clips uri
                // An empty voice_url leaves the icon as it was.
                if (voiceUrl != "") {
                    diaryVoiceBtn?.setImageResource(R.drawable.voice_registered)
                }
            }
            // The picked content URI goes to the crop screen, whose result comes back as
            // REQUEST_CROP_PHOTO.
            REQUEST_GALLERY_CODE -> cropPhoto(intent.data!!)
            REQUEST_CROP_PHOTO -> {//内部ストレージの画像(一時保存写真)を削除
                // Deletes the previous cropped file before imgPath is overwritten, so choosing a
                // second image does not leave the first one behind.
                deleteImgInStorage()
                imgPath = intent.getStringExtra("data")
                val bitmap = BitmapFactory.decodeFile(imgPath)
                setImgView?.setImageBitmap(bitmap)
                // Saving also starts the upload through setImgByStr.
                saveBitmapToSharedPreferences(bitmap)
            }
            REQUEST_EDIT_DIARY_CODE -> {
                diaryContent = intent.getStringExtra("diaryContent")
                inputText?.text = diaryContent
                // Switches the text from its initial look to the main text colour once real
                // content exists.
                inputText?.setTextColor(resources.getColor(R.color.colorMainText))
            }
        }
    }

    /**
     * Checks three permissions and requests each missing one with its own code. READ and WRITE
     * storage are requested only when no rationale should be shown, while RECORD_AUDIO is
     * requested whenever it is missing. A grant calls this method again so that the remaining
     * permissions are checked once more.
     */
    private fun initPermission() {
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
            ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), PERMISSION_RECORD)
        }
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSION_READ_EXTERNAL_STORAGE)
            }
        }
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_WRITE_EXTERNAL_STORAGE)
            }
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        // A denial or an empty result array just returns, with no further request.
        if (requestCode == PERMISSION_RECORD) {
            // ユーザーに許可されたかチェック
            if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initPermission()
            }
            return
        }
        if (requestCode == PERMISSION_READ_EXTERNAL_STORAGE) {
            // ユーザーに許可されたかチェック
            if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initPermission()
            }
            return
        }
        if (requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE) {
            // ユーザーに許可されたかチェック
            if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initPermission()
            }
            return
        }
    }

    /**
     * Removes a cropped file that is still on disk when the screen goes away.
     */
    override fun onDestroy() {
        super.onDestroy()
        deleteImgInStorage()
    }

    //残存している画像をストレージから削除
    private fun deleteImgInStorage() {
        // imgPath is cleared whether or not delete succeeded. Exceptions are swallowed, and in
        // that case the path is kept.
        if (imgPath != "") {
            try {
                val file = File(imgPath)
                file.delete()
                imgPath = ""
            } catch (e: Exception) {
            }
        }
    }


    //内容が埋まっているかチェックを推薦する。
    //戻るボタンの設定
    private fun setReturnBtn() {
        // A busy screen ignores the click. If nothing was entered the screen closes at once;
        // otherwise DiaryUtil shows a confirmation before leaving.
        returnBtn = findViewById<View>(R.id.return_btn) as Button?
        returnBtn?.setOnClickListener(View.OnClickListener {
            if (pb != null && pb!!.visibility == View.VISIBLE) {//ボタンが連続で押されるを対応
                return@OnClickListener
            }
            if (diaryContent == "" && imgUrl == "" && voiceUrl == "") {
                finish()
                return@OnClickListener
            }
            DiaryUtil.showBackAlertDialog(this@DiaryRegisterActivity)//戻るアラートを表示
        })
    }

    //登録ボタンの設定
    private fun setRegisterBtn() {
        registerBtn = findViewById<View>(R.id.register_btn) as Button?
        registerBtn?.setOnClickListener(View.OnClickListener {
            // Text is required: an image or a voice clip alone does not allow registering.
            if (diaryContent == "") {
                DiaryUtil.showNoTextAlertDialog(this@DiaryRegisterActivity)//文字列未入力アラートを表示
                return@OnClickListener
            }
            // The upload calls back on its worker thread, so a running upload is told by its status.
            if (pb != null && pb!!.visibility == View.VISIBLE || imgTask?.status == AsyncTask.Status.RUNNING) {//ボタンが連続で押されるを対応
                return@OnClickListener
            }
            // The server receives the user id, the uploaded image URL, the voice URL and the text,
            // and any of the first three may be an empty string.
            val map = HashMap<String, String>()
            map["id"] = UserDetailInfo.userId
            // The image URL is taken at click time. Clicks are ignored while an upload is running,
            // so it holds the latest upload result.
            map["img_str"] = imgUrl
            map["voice_str"] = voiceUrl
            map["text"] = diaryContent
            // The task is not started here. It is handed to the dialog from DiaryUtil at the end
            // of this listener.
            val task = DiaryUtil.RegisterDiaryTask(baseContext, map)
            task.setOnCallBack(object : DiaryUtil.RegisterDiaryTask.CallBackTask() {//コールバックを継承
                override fun CallBack(result: String) {
                    super.CallBack(result)
                    // The task reports "start", then "end" or "error". These show and hide the
                    // progress bar that acts as the busy flag.
                    if (result == "start") {
                        pb?.visibility = View.VISIBLE
                    } else if (result == "end") {
                        pb?.visibility = View.INVISIBLE
                        showRegisterConfirmAlertDialog(this@DiaryRegisterActivity)
                        // The notice box is read when registration ends, not when the button was
                        // clicked. If it is checked, a notification task is sent with the user id
                        // as castId.
                        if (diaryNoticeBox!!.isChecked) {
                            val map = HashMap<String, String>()
                            map["castId"] = UserDetailInfo.userId
                            DiaryUtil.NotifyNewDiaryTask(this@DiaryRegisterActivity, map).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                        }
                    } else if (result == "error") {
                        pb?.visibility = View.INVISIBLE
                    }
                }
            })
            DiaryUtil.showRegisterAlertDialog(this@DiaryRegisterActivity, task)//登録アラートダイアログ
        })
    }

    //編集ボタン設定
    private fun setEditBtn() {
        editBtn = findViewById<View>(R.id.edit_btn) as Button?
        editBtn?.setOnClickListener(View.OnClickListener {
            if (pb != null && pb!!.visibility == View.VISIBLE) {//ボタンが連続で押されるを対応
                return@OnClickListener
            }
            // The current text is passed on so the edit screen opens with it, and the edited text
            // comes back under REQUEST_EDIT_DIARY_CODE.
            val intent = Intent(this@DiaryRegisterActivity, DiaryEditActivity::class.java)
            intent.putExtra("diaryContent", diaryContent)
            startActivityForResult(intent, REQUEST_EDIT_DIARY_CODE)
        })
    }

    //画像設定
    private fun setSetImgView() {
        setImgView = findViewById<View>(R.id.set_img) as ImageView?
        setImgView?.outlineProvider = CastImageOutlineProvider() //覆われるように
        setImgView?.clipToOutline = true //覆われるように
        setImgView?.setOnClickListener(View.OnClickListener {
            if (pb != null && pb!!.visibility == View.VISIBLE) {//ボタンが連続で押されるを対応
                return@OnClickListener
            }
            // Picks from external image media through a chooser, and the result returns as
            // REQUEST_GALLERY_CODE.
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            intent.type = "image/*"
            startActivityForResult(Intent.createChooser(intent, "ギャラリーから画像を選択する"), REQUEST_GALLERY_CODE)
        })
    }

    //ボイス登録ボタン設定
    private fun setVoiceBtn() {
        diaryVoiceBtn =
                findViewById<View>(R.id.diary_voice_register) as ImageView?
        val voiceIntent =
                Intent(this, VoiceRecordCastActivity::class.java)
        diaryVoiceBtn?.setOnClickListener(
                View.OnClickListener {
                    if (pb != null && pb!!.visibility == View.VISIBLE) {//ボタンが連続で押されるを対応
                        return@OnClickListener
                    }
                    voiceIntent.putExtra("from", "DiaryRegisterActivity")
                    startActivityForResult(voiceIntent, REQUEST_VOICE_CODE)
                })
    }


    //noticeボタン
    private fun setNoticeBtn() {
        diaryNoticeBox = findViewById<View>(R.id.notice_box) as CheckBox?
        diaryNoticeBox?.setOnClickListener(object : View.OnClickListener {
            // The listener does nothing, and the checked state matters only in the register
            // callback.
            override fun onClick(v: View) {}
        })
    }

    /**
     * PNG is lossless, so the quality value of 80 has no effect on the bytes. Base64.DEFAULT
     * inserts line breaks into the string. commit writes the preference synchronously before the
     * same string is uploaded.
     */
    private fun saveBitmapToSharedPreferences(bitmap: Bitmap) {
        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()
        val encoded = Base64.encodeToString(byteArray, Base64.DEFAULT)
        val pref = getSharedPreferences("testSP", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString("image", encoded)
        editor.commit()
        setImgByStr(encoded)
    }

    /**
     * The task is stored in imgTask before execute, so the register button's status check already
     * sees it as running. The callback deletes the temporary file and stores the server's result
     * as imgUrl, which the next register click sends. A new image starts a new task and replaces
     * imgTask.
     */
    fun setImgByStr(imgStr: String) {
        val map = HashMap<String, String?>()
        map["id"] = UserDetailInfo.userId
        map["img_str"] = imgStr
        val task = DiaryImgSendTask(map)
        task.setOnCallBack(object : DiaryImgSendTask.CallBackTask() {
            //アップロード結果を受け取る
            override fun CallBack(result: String) {
                super.CallBack(result)
                deleteImgInStorage()
                imgUrl = result
            }
        })
        imgTask = task
        task.execute(ServerConfig.UPLOAD_DIARY_PHOTO)
    }

    /**
     * Output is fixed at 400 by 400. focusX and focusY both receive the screen width in pixels, so
     * on a 1080-pixel-wide screen both are 1080.
     */
    private fun cropPhoto(mUri: Uri) {
        val intent = Intent(applicationContext, ImageCropActivity::class.java)
        val dm = resources.displayMetrics
        windowManager.defaultDisplay.getMetrics(dm)
        val width = dm.widthPixels
        intent.putExtra("uri", mUri)
        intent.putExtra("width", 400)
        intent.putExtra("height", 400)
        intent.putExtra("focusX", width)
        intent.putExtra("focusY", width)
        startActivityForResult(intent, REQUEST_CROP_PHOTO)
    }

    //投稿アラートダイアログの表示
    fun showRegisterConfirmAlertDialog(activity: Activity) {
        // The dialog cannot be cancelled, so OK is the only way out of it, and OK finishes the
        // given activity.
        AlertDialog.Builder(activity)
                .setTitle("投稿しました")
                .setMessage("")
                .setCancelable(false)
                .setPositiveButton("OK") { dialog, which -> activity.finish() }
                .show()
    }
}

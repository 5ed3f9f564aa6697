/*
 * Lets the user view and edit a profile's display name, intro text, icon image and header image,
 * starting from values held in static fields of UserMypageFragment. Tapping an image checks
 * read-storage permission (requesting it if missing), opens a gallery picker, sends the picked Uri
 * to ImageCropActivity and receives a cropped file path back. That file is decoded, shown, encoded
 * as Base64 PNG, stored in shared preferences and uploaded with IconUpdateTask or
 * BackImgUploadTask. Name and intro edits go to separate activities, and their results apply only
 * when those activities return RESULT_CODE.
 */
package jp.ne.telronor.voice.ui.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.ActivityCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.ligl.android.widget.iosdialog.IOSSheetDialog

import java.io.ByteArrayOutputStream
import java.io.File

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.BackImgUploadTask
import jp.ne.telronor.voice.task.IconUpdateTask
import jp.ne.telronor.voice.ui.fragment.UserMypageFragment
import jp.ne.telronor.voice.ui.view.CircleImageView
import jp.ne.telronor.voice.utils.Constant
import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.utils.LogUtils
import jp.ne.telronor.voice.utils.Utils

/**
 * Requests are routed by request code through onActivityResult and onRequestPermissionsResult, so
 * each image flow is picker, then crop, then upload.
 */
class UserProfileEditActivity : BaseActivity() {

    private var userImg: CircleImageView? = null         // ユーザー画像
    private var userBackImg: ImageView? = null           // ユーザーヘッダー
    private var editIntro: ImageView? = null
    private var userEditorClose: ImageView? = null
    private var nameText: TextView? = null
    private var introText: TextView? = null
    /**
     * Starts empty so initView falls back to the fragment's intro; after an intro edit it holds
     * the edited text and is what EditIntroActivity receives next time.
     */
    private var introStr: String? = ""
    /**
     * Path of the cropped icon file from ImageCropActivity; empty means no file is waiting for
     * deletion.
     */
    private var imgPath = ""
    /**
     * Same role as imgPath, for the cropped header image.
     */
    private var backImgPath = ""
    private var tempFile: File? = null

    companion object {
        private val TAG = "UserProfileEditActivity"

        /**
         * Name and intro results are applied only when the child activity returns this code; any
         * other result code is ignored.
         */
        private var RESULT_CODE = 999

        private var REQUEST_CODE_USER_NAME = 555

        private var REQUEST_CODE_USER_INTRO = 666

        /**
         * The two TAKE codes also tell setImgByStr which upload to run, so the CUT handlers pass
         * these codes rather than their own.
         */
        private var REQUEST_CODE_TAKE_IMAGE = 777

        private var REQUEST_CODE_PHOTO_REQUEST_CUT = 888

        private var REQUEST_CODE_TAKE_BACK_IMAGE = 111

        private var REQUEST_CODE_BACK_IMAGE_REQUEST_CUT = 222
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile_edit)
        initView()
    }

    override fun onResume() {
        super.onResume()
        // Listeners are set on every resume; setOnClickListener replaces the previous listener, so
        // they do not accumulate.
        initListen()
    }

    private fun initView() {
        userEditorClose = findViewById(R.id.user_edit_close)
        nameText = findViewById(R.id.user_name)
        nameText!!.text = UserMypageFragment.name
        userImg = findViewById(R.id.user_img)
        userBackImg = findViewById(R.id.user_back_img)
        // Stays empty when the image type is neither Default nor Upload, in which case no server
        // URL is built.
        var url = ""
        if (UserMypageFragment.castProfileImgType == Flags.ImgType.Default.value) {
            url = ServerConfig.DEF_IMG_URL + UserMypageFragment.castProfileImgFile
        } else if (UserMypageFragment.castProfileImgType == Flags.ImgType.Upload.value) {
            url = ServerConfig.UPLOAD_IMG_LINK + UserMypageFragment.castProfileImgFile
        }

        var options = RequestOptions()
            .centerCrop()
            .placeholder(R.drawable.def_user_thumb)
            .error(R.drawable.def_user_thumb)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .priority(Priority.HIGH)
        // Glide is given the application context, so the load is not bound to this activity's
        // lifecycle.
        var requestBuilder = Glide.with(application).load(url).apply(options)
        requestBuilder.into(userImg!!)

        var url2 = ""
        if (UserMypageFragment.castBackImgType == Flags.ImgType.Default.value) {
            url2 = ServerConfig.DEF_BACK_IMG_LINK + UserMypageFragment.castBackImgFile
        } else if (UserMypageFragment.castBackImgType == Flags.ImgType.Upload.value) {
            url2 = ServerConfig.UPLOAD_BACK_IMG_LINK + UserMypageFragment.castBackImgFile
        }

        var options2 = RequestOptions()
            .centerCrop()
            .placeholder(R.drawable.def_user_header)
            .error(R.drawable.def_user_header)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .priority(Priority.HIGH)

        var requestBuilder2 = Glide.with(application).load(url2).apply(options2)
        requestBuilder2.into(userBackImg!!)


        editIntro = findViewById(R.id.to_edit_user_intro)
        introText = findViewById(R.id.intro_text)
        // Precedence: the local introStr, then UserMypageFragment.intro, then a fixed greeting;
        // the greeting is not stored in introStr, so the intro editor then receives an empty
        // string.
        if (introStr != "") {
            introText!!.text = introStr
        } else if (UserMypageFragment.intro != "") {
            introStr = UserMypageFragment.intro
            introText!!.text = introStr
        } else {
            introText!!.text = "よろしくお願いします。"
        }

    }

    private fun initListen() {
        //定义关闭按钮
        userEditorClose!!.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {
                finish()
            }

        })
        userImg!!.setOnClickListener(object : View.OnClickListener {


            override fun onClick(view: View) {
                val context = applicationContext
                // Without permission the request code READ_STORAGE lets onRequestPermissionsResult
                // reopen the picker for the icon rather than the header.
                if (Utils.checkReadStoragePermission(context)) {
                    selectProfImg(REQUEST_CODE_TAKE_IMAGE)
                } else {
                    askStoragePermission(Constant.Permission.READ_STORAGE)
                }
            }
        })

        userBackImg!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val context = applicationContext
                if (Utils.checkReadStoragePermission(context)) {
                    selectProfImg(REQUEST_CODE_TAKE_BACK_IMAGE)
                } else {
                    askStoragePermission(Constant.Permission.READ_STORAGE_FOR_BACK)
                }
            }

        })


        nameText!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                // The editor is seeded from UserMypageFragment.name, not from the text currently
                // shown in nameText.
                var intent = Intent(this@UserProfileEditActivity, UserNameEditActivity::class.java)
                intent.putExtra("username", UserMypageFragment.name)
                startActivityForResult(intent, REQUEST_CODE_USER_NAME)

            }


        })

        //定义编辑简介按钮
        editIntro!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                var intent = Intent(this@UserProfileEditActivity, EditIntroActivity::class.java)
                intent.putExtra("userintro", introStr)
                startActivityForResult(intent, REQUEST_CODE_USER_INTRO)

            }
        })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returning on null data skips every branch below, including name and intro results.
        if (data == null) {
            return
        }

        //选择相册上传图片（プロフィール画像設定）
        if (requestCode == REQUEST_CODE_TAKE_IMAGE) {
            // The picker's result code is not checked; a result carrying data is treated as a
            // picked image.
            var uri = data!!.data!!
            cropPhoto(uri)
        } else if (requestCode == REQUEST_CODE_PHOTO_REQUEST_CUT) {
            //截取完毕图片（プロフィール画像設定）
            LogUtils.i("cropPhoto-----result-->>>>>" + data)

            // The previous cropped icon file is removed before imgPath is overwritten, so at most
            // one icon temp file is tracked.
            deleteProfImgInStorage()

            // ImageCropActivity returns the cropped file's path in the "data" extra.
            imgPath = data!!.getStringExtra("data")!!

            val bitmap = BitmapFactory.decodeFile(imgPath)

            LogUtils.i("cropPhoto-----result-->>>>>" + bitmap)

            userImg!!.setImageBitmap(bitmap)

            // Passing the TAKE code, not the CUT code, makes setImgByStr choose the icon upload.
            saveBitmapToSharedPreferences(bitmap, REQUEST_CODE_TAKE_IMAGE)
        }

        //选择相册上传图片（背景画像設定）
        if (requestCode == REQUEST_CODE_TAKE_BACK_IMAGE) {
            var uri = data!!.data!!
            cropBackPhoto(uri)
        } else if (requestCode == REQUEST_CODE_BACK_IMAGE_REQUEST_CUT) {
            //截取完毕图片
            deleteBackImgInStorage()

            // The header crop returns its file path in the same "data" extra as the icon crop.
            backImgPath = data!!.getStringExtra("data")!!

            val bitmap = BitmapFactory.decodeFile(backImgPath)

            userBackImg!!.setImageBitmap(bitmap)

            // The TAKE_BACK code selects the header upload in setImgByStr.
            saveBitmapToSharedPreferences(bitmap, REQUEST_CODE_TAKE_BACK_IMAGE)
        }


        if (requestCode == REQUEST_CODE_USER_NAME && resultCode == RESULT_CODE) {

            // Only the displayed name changes here; UserMypageFragment.name is left as it was.
            var usernameEdited = data.getStringExtra("usernameedited")
            nameText!!.text = usernameEdited
        }

        if (requestCode == REQUEST_CODE_USER_INTRO && resultCode == RESULT_CODE) {

            introStr = data.getStringExtra("userintroedited")
            introText!!.text = introStr
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Permission is checked again instead of reading grantResults; if it is still missing,
        // nothing happens and the user must tap again.
        if (requestCode == Constant.Permission.READ_STORAGE) {
            if (Utils.checkReadStoragePermission(this)) {
                selectProfImg(REQUEST_CODE_TAKE_IMAGE)
            }
        } else {
            if (requestCode == Constant.Permission.READ_STORAGE_FOR_BACK) {
                if (Utils.checkReadStoragePermission(this)) {
                    selectProfImg(REQUEST_CODE_TAKE_BACK_IMAGE)
                }
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes any cropped file not already deleted by an upload callback or by a later crop.
        deleteProfImgInStorage()
        deleteBackImgInStorage()
    }


    private fun deleteProfImgInStorage() {
        // Both the Java delete call and the path reset sit in the try block; File.delete signals
        // failure by returning false, so the path is cleared in that case too.
        if (imgPath != "") {
            try {
                File(imgPath).delete()
                imgPath = ""
            } catch (ignored: Exception) {
            }

        }
    }

    private fun deleteBackImgInStorage() {
        if (backImgPath != "") {
            try {
                File(backImgPath).delete()
                backImgPath = ""
            } catch (ignored: Exception) {
            }

        }
    }

    /**
     * プロフ画像を選択
     */
    private fun selectProfImg(requestCode: Int) {
        // One sheet item, whose click starts an ACTION_PICK on external images through a chooser;
        // the caller's requestCode decides whether the result feeds the icon or the header crop.
        val items = arrayOf(
            IOSSheetDialog.SheetItem("画像をファイルから選択", IOSSheetDialog.SheetItem.BLUE)
        )
        IOSSheetDialog.Builder(this)
            .setTitle("画像を選択してください。")
            .setData(items, null)
            .setData(listOf<IOSSheetDialog.SheetItem>(items[0])) { dialog, which ->
                run {
                    val intent = Intent(
                        Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    )
                    intent.type = "image/*"
                    startActivityForResult(Intent.createChooser(intent, "ギャラリーから画像を選択する"), requestCode)
                }
            }
            .show()
    }


    private fun askStoragePermission(permissionRequestCode: Int) {
        // Asks for READ_EXTERNAL_STORAGE only; the request code carries the icon or header choice
        // back to onRequestPermissionsResult.
        ActivityCompat.requestPermissions(
            this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
            permissionRequestCode
        )
    }


    private fun cropPhoto(uri: Uri?) {
        val intent = Intent(applicationContext, ImageCropActivity::class.java)

        // getMetrics overwrites this DisplayMetrics object with the default display's metrics
        // before widthPixels is read.
        val dm2 = getResources().getDisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm2)
        //横幅を取得
        val w2 = dm2.widthPixels //横幅を取得
        intent.putExtra("uri", uri)
        // The icon crop asks for a 400 by 400 output, and its focus area is a square whose sides
        // both equal the screen width.
        intent.putExtra("width", 400)
        intent.putExtra("height", 400)
        intent.putExtra("focusX", w2)
        intent.putExtra("focusY", w2)
        startActivityForResult(intent, REQUEST_CODE_PHOTO_REQUEST_CUT)

    }

    private fun cropBackPhoto(uri: Uri?) {
        LogUtils.i("cropBackPhoto----->>>>>")

        val dm2 = getResources().getDisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm2)
        // 画面の横幅を取得
        val w2 = dm2.widthPixels
        val intent = Intent(applicationContext, ImageCropActivity::class.java)
        intent.putExtra("uri", uri)
        // The header crop asks for a 375 by 96 output and a focus area as wide as the screen.
        intent.putExtra("width", 375)
        intent.putExtra("height", 96)
        intent.putExtra("focusX", w2)
        // 375:96 の比率で高さを決める
        intent.putExtra("focusY", (w2 * 0.256f).toInt())
        startActivityForResult(intent, REQUEST_CODE_BACK_IMAGE_REQUEST_CUT)

    }

    /**
     * Turns the cropped bitmap into a Base64 string, keeps it in preferences and hands it to
     * setImgByStr for upload.
     */
    private fun saveBitmapToSharedPreferences(bitmap: Bitmap?, requestCode: Int) {
        LogUtils.i("画像を変換しアップロードします。")
        val outputStream = ByteArrayOutputStream()
        // decodeFile gives null when the file cannot be decoded, and the !! then throws before
        // anything is stored or uploaded.
        bitmap!!.compress(Bitmap.CompressFormat.PNG, 80, outputStream) //第2引数は画像のクオリティ

        val stringToSaved = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
        val sp = getSharedPreferences("testSP", Context.MODE_PRIVATE)
        // commit writes synchronously; the single "image" key is overwritten by each new icon or
        // header image.
        sp.edit().putString("image", stringToSaved).commit()
        setImgByStr(stringToSaved, requestCode)
    }


    /**
     * Builds the form parameters (user id, Base64 image under "icon" or "bg", and the Upload type)
     * and starts the matching task; any other requestCode does nothing.
     */
    fun setImgByStr(imgStr: String, requestCode: Int) {
        LogUtils.i("画像を変換しアップロードします。")

        //プロフィール画像アップロード
        if (requestCode == REQUEST_CODE_TAKE_IMAGE) {
            var params: MutableMap<String, String> = HashMap()
            params.put("id", UserDetailInfo.userId)
            params.put("icon", imgStr)
            params.put("type", Flags.ImgType.Upload.value)

            var iconUpdateTask = IconUpdateTask(params)
            iconUpdateTask.setOnCallBack(object : IconUpdateTask.CallBackTask() {
                // Once the task calls back, the cropped icon file is deleted and imgPath is reset.
                override fun CallBack() {
                    deleteProfImgInStorage()
                }
            })
            iconUpdateTask.execute(ServerConfig.UPDATE_ICON)

            //背景画像アップロード
        } else if (requestCode == REQUEST_CODE_TAKE_BACK_IMAGE) {
            var params: MutableMap<String, String> = HashMap()
            params.put("id", UserDetailInfo.userId)
            params.put("bg", imgStr)
            params.put("type", Flags.ImgType.Upload.value)

            var backImgUploadTask = BackImgUploadTask(params)
            backImgUploadTask.setOnCallBack(object : BackImgUploadTask.CallBackTask() {
                override fun CallBack() {
                    // Once the header upload calls back, the cropped header file is deleted and
                    // backImgPath is reset.
                    deleteBackImgInStorage()
                }
            })
            backImgUploadTask.execute(ServerConfig.UPDATE_BACK_IMG)
        }
    }
}

/*
 * Lets a cast member edit their profile. The screen starts from values held in MypageFragment's
 * static fields, launches a separate screen or picker for each part (name, one word, intro, tags,
 * detail profile, icons, background, voice, theme color), and applies each result in
 * onActivityResult by its request code. Icon images go from a picker through ImageCropActivity to
 * a file, are decoded, re-encoded as Base64 PNG, stored in SharedPreferences and uploaded by
 * IconUpdateTask. selectedProfImg links the image the user tapped to the crop result that comes
 * back later. initView must run in onCreate before initListen runs in onResume, because the
 * listeners dereference the views with !!.
 */
package jp.ne.telronor.voice.ui.activity

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.ligl.android.widget.iosdialog.IOSSheetDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.IconUpdateTask
import jp.ne.telronor.voice.ui.fragment.MypageFragment
import jp.ne.telronor.voice.ui.fragment.dialog.ThemeColorDialog
import jp.ne.telronor.voice.utils.CastImageOutlineProvider
import jp.ne.telronor.voice.utils.Constant
import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.utils.LogUtils
import jp.ne.telronor.voice.utils.Utils

/**
 * [キャスト画面] プロフィール編集
 */
class CastProfileEditActivity : BaseActivity() {

    companion object {

        private val TAG = CastProfileEditActivity::class.java.simpleName
        // 選択画面の結果コード
        private val RESULT_CODE = 999
        // 名前編集の結果
        private val REQUEST_CODE_CAST_NAME = 666
        // 一言編集の結果
        private val REQUEST_CODE_CAST_ONE_WORD = 667
        // 紹介編集の結果
        private val REQUEST_CODE_CAST_INTRO = 670
        // 画像選択の結果
        private val REQUEST_CODE_TAKE_IMAGE = 777

        /**
         * 778 sends a picked background image to cropBackPhoto, and 889 is the result of that
         * crop.
         */
        private val REQUEST_CODE_TAKE_BACK_IMAGE = 778
        /**
         * 779 and 780 never start an activity in this class; they only tell
         * saveBitmapToSharedPreferences and setImgByStr which sub icon slot a cropped image
         * belongs to.
         */
        private val REQUEST_CODE_TAKE_SUB_IMAGE1 = 779
        private val REQUEST_CODE_TAKE_SUB_IMAGE2 = 780

        // 切り抜きの結果
        private val REQUEST_CODE_PHOTO_REQUEST_CUT = 888
        private val REQUEST_CODE_BACK_PHOTO_REQUEST_CUT = 889
        private val REQUEST_CODE_TAG_EDIT = 566
        private val REQUEST_CODE_VOICE_RECORD = 555
        /**
         * Request code for IconSelectActivity, whose result carries the name of a default image.
         */
        private val REQUEST_CODE_ICON_RECORD = 988

        // 詳細プロフィールからの結果
        private val REQUEST_CODE_DETAIL_PROFILE = 998

        // Uriの_dataカラムからファイルパスを取得する
        fun getPath(context: Context, uri: Uri): String {
            var cursor = context.contentResolver.query(uri, arrayOf(MediaStore.Images.ImageColumns.DATA), null, null, null)
            cursor?.moveToFirst()
            var idx = cursor?.getString(0)
            cursor?.close()
            return idx!!
        }
    }


    /**
     * All view fields are filled in initView and stay null until then.
     */
    private var castProfileEditClose: ImageView? = null
    private var castMainProfileImg: ImageView? = null
    private var castSubImg1:ImageView? = null
    private var castSubImg2:ImageView? = null
    private var castProfileName: TextView? = null
    private var userOneWord: ImageView? = null
    private var oneWordText: TextView? = null
    private var intro: TextView? = null
    private var castProfileIntro: ImageView? = null
    private var tagOne: TextView? = null
    private var tagTwo: TextView? = null
    private var tagThree: TextView? = null
    private var voiceUploadButton:Button? = null
    /**
     * Edited text values. An empty string means not edited yet, and the click listeners then fall
     * back to the MypageFragment value before passing it to the editor.
     */
    private var name = ""
    private var oneWord = ""
    private var introStr = ""
    private var tag1Str = ""
    private var tag2Str = ""
    private var tag3Str = ""
    /**
     * Set by each image click listener before any picker opens, and read later by the crop result
     * and the permission result to find the slot.
     */
    private var selectedProfImg: ImageView? = null
    private var tempFile: File? = null
    /**
     * File path of the picked voice file, converted from its content URI by getPath.
     */
    private var path: String? = null
    /**
     * Path of the last cropped image file returned by ImageCropActivity. An empty string means
     * there is no file to delete.
     */
    private var imgPath = ""
    private var editTag: View? = null
    private var editDetailProfile: View? = null
    /**
     * Detail profile JSON received in the "DetailProfile" extra, forwarded to
     * CastDetailProfileEditActivity and replaced by whatever that screen returns.
     */
    private var profileJsonString = ""

    /**
     * themeColorImg shows MypageFragment.themeColor and is handed to ThemeColorDialog so the
     * dialog can recolor it.
     */
    private var themeColorBtn:ImageView? = null
    private var themeColorImg:ImageView? = null

    ///////////////////////////////////////////////////////////////////////
    // Basic Function
    ///////////////////////////////////////////////////////////////////////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cast_profile_edit)
        // The caller must supply the "DetailProfile" extra.
        profileJsonString = intent.getStringExtra("DetailProfile")
        initView()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume. setOnClickListener replaces the previous listener, so repeated
        // calls do not stack handlers.
        initListen()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every branch below reads data, so a result with no Intent, such as a cancelled picker,
        // is dropped as a whole.
        data?: return

        if (requestCode == REQUEST_CODE_CAST_NAME && resultCode == RESULT_CODE) {
            name = data.getStringExtra("castnameedited")
            castProfileName!!.text = name
        }

        if (requestCode == REQUEST_CODE_CAST_ONE_WORD && resultCode == RESULT_CODE){
            oneWord = data.getStringExtra("castonewordedited")
            oneWordText!!.text = oneWord
        }

        if (requestCode == REQUEST_CODE_CAST_INTRO && resultCode == RESULT_CODE){
            introStr = data.getStringExtra("castintroedited")
            // HTML rendering drops plain newlines, so each one becomes <br>. For example, "a\nb"
            // is shown on two lines. introStr keeps the plain newline form, and that form is what
            // is sent back to the intro editor later.
            intro!!.text = HtmlCompat.fromHtml(introStr.replace("\n", "<br>"), HtmlCompat.FROM_HTML_MODE_COMPACT)

        }

        // All three tags are replaced together from a single result, so a tag left unchanged in
        // the editor must still be returned.
        if (requestCode == REQUEST_CODE_TAG_EDIT && resultCode == RESULT_CODE){
            //1つ目のタグを編集した
            tag1Str = data.getStringExtra("casttagoneedited")
            //2つ目のタグを編集した
            tag2Str = data.getStringExtra("casttagtwoedited")
            //3つ目のタグを編集した
            tag3Str = data.getStringExtra("casttagthreeedited")
            tagOne!!.text = tag1Str
            tagTwo!!.text = tag2Str
            tagThree!!.text = tag3Str
        }

        // No result code check here. The content URI is turned into a file path and handed to
        // VoiceFileUploadActivity as "voicepath", which is started without waiting for a result.
        if (requestCode == REQUEST_CODE_VOICE_RECORD){
            val uri = data.data
            LogUtils.d("URIパスは$uri")
            path = getPath(this, uri!!)
            LogUtils.d("変換後パスは" + path!!)
            val intent = Intent(this, VoiceFileUploadActivity::class.java)
            intent.putExtra("voicepath", path)
            startActivity(intent)
        }

        // Both the main icon and the sub icons return here from the gallery. The URI goes to
        // cropPhoto, whose result comes back as REQUEST_CODE_PHOTO_REQUEST_CUT.
        if (requestCode == REQUEST_CODE_TAKE_IMAGE) {
            val uri = data.data
            cropPhoto(uri!!)
        } else if (requestCode == REQUEST_CODE_PHOTO_REQUEST_CUT) {
            // Removes the file from the previous crop before imgPath is overwritten, so only one
            // cropped file is tracked at a time.
            deleteImgInStorage()
            imgPath = data.getStringExtra("data")

            val bitmap = BitmapFactory.decodeFile(imgPath)
            selectedProfImg?.setImageBitmap(bitmap)
            // Compares the tapped view against each slot to choose the upload key. For example,
            // tapping castSubImg2 gives 780, so setImgByStr sends sub_type "2". A null
            // selectedProfImg matches no slot, and nothing is saved.
            when (selectedProfImg) {
                castMainProfileImg -> saveBitmapToSharedPreferences(bitmap, REQUEST_CODE_TAKE_IMAGE)
                castSubImg1 -> saveBitmapToSharedPreferences(bitmap, REQUEST_CODE_TAKE_SUB_IMAGE1)
                castSubImg2 -> saveBitmapToSharedPreferences(bitmap, REQUEST_CODE_TAKE_SUB_IMAGE2)
            }
            try {
                tempFile!!.delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // A default icon is only displayed here; nothing is uploaded on this path.
        if (requestCode == REQUEST_CODE_ICON_RECORD && resultCode == RESULT_CODE){
            val imgUrl = data.getStringExtra("imgname")
            Glide.with(this).load(ServerConfig.DEF_IMG_URL + imgUrl).into(castMainProfileImg!!)
        }

        if (requestCode == REQUEST_CODE_TAKE_BACK_IMAGE) {
            val uri = data.data
            cropBackPhoto(uri!!)
        } else if (requestCode == REQUEST_CODE_BACK_PHOTO_REQUEST_CUT) {
            // With "return-data" set, the picker may return the bitmap in the "data" extra.
            // Otherwise it is loaded from the result URI, and an IOException or a null bitmap ends
            // handling without saving.
            var bitmap = data.getParcelableExtra<Bitmap>("data")
            if (bitmap == null) {
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(contentResolver, data.data)
                } catch (e: IOException) {
                    e.printStackTrace()
                    return
                }

                if (bitmap == null) return
            }
            saveBitmapToSharedPreferences(bitmap, REQUEST_CODE_TAKE_BACK_IMAGE)
            try {
                tempFile!!.delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Replaces the stored JSON even without a result code check, so the next launch of the
        // detail editor receives the returned version.
        if (requestCode == REQUEST_CODE_DETAIL_PROFILE) {
            profileJsonString = data.getStringExtra("DetailProfile")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A denied permission does nothing. A granted one reopens the same choice the tap would
        // have opened, based on selectedProfImg.
        if (requestCode == Constant.Permission.READ_STORAGE) {
            if (Utils.checkReadStoragePermission(this)) {
                // In this class only the sub icon listeners ask for the permission, so the else
                // branch is the usual path here.
                if (selectedProfImg!! == castMainProfileImg) {
                    selectProfImg(REQUEST_CODE_TAKE_IMAGE, REQUEST_CODE_ICON_RECORD, true)
                } else {
                    selectProfImg()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes any cropped file still tracked when the screen closes.
        deleteImgInStorage()
    }

    ///////////////////////////////////////////////////////////////////////
    // Custom Function
    ///////////////////////////////////////////////////////////////////////

    private fun deleteImgInStorage() {
        // imgPath is cleared only if the delete call does not throw. Exceptions are swallowed, so
        // a failed cleanup never interrupts the caller.
        if (imgPath != "") {
            try {
                File(imgPath).delete()
                imgPath = ""
            } catch (e: Exception) {

            }

        }
    }

    /**
     * Gallery chooser used for the sub icons. Its result returns as REQUEST_CODE_TAKE_IMAGE, so it
     * shares the crop path with the main icon, and the slot is decided later by selectedProfImg.
     */
    private fun selectProfImg() {
        val intent = Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"
        startActivityForResult(Intent.createChooser(intent, "ギャラリーから画像を選択する"), REQUEST_CODE_TAKE_IMAGE)
    }

    private fun selectProfImg(requestCode: Int, requestCodeDefault: Int, isIcon: Boolean) {
        // Item 0 opens the default image selector and item 1 opens the gallery. requestCode tags
        // the gallery result, requestCodeDefault tags the default selector result, and isIcon
        // picks IconSelectActivity over BackSelectActivity.
        val items = arrayOf(IOSSheetDialog.SheetItem("デフォルト画像から選択", IOSSheetDialog.SheetItem.BLUE), IOSSheetDialog.SheetItem("画像をファイルから選択", IOSSheetDialog.SheetItem.BLUE))
        IOSSheetDialog.Builder(this)
                .setTitle(R.string.select_text)
                .setData(items, DialogInterface.OnClickListener { _, selectId ->
                    if (selectId == 1) {
                        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        intent.type = "image/*"
                        startActivityForResult(Intent.createChooser(intent, "ギャラリーから画像を選択する"), requestCode)
                    } else {
                        if (isIcon) {
                            val intent = Intent(application, IconSelectActivity::class.java)
                            startActivityForResult(intent, requestCodeDefault)
                        } else {
                            val intent = Intent(application, BackSelectActivity::class.java)
                            startActivityForResult(intent, requestCodeDefault)
                        }
                    }
                }).show()
    }

    private fun askStoragePermission() {
        // The answer arrives in onRequestPermissionsResult under Constant.Permission.READ_STORAGE.
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), Constant.Permission.READ_STORAGE)
    }

    /**
     * 剪定済の画像のBitmapを一時的に保存します

     * @param bitmap          保存するBitmap
     * @param openAlbumResult どの写真の剪定か
     */
    private fun saveBitmapToSharedPreferences(bitmap: Bitmap, openAlbumResult: Int) {
        // PNG is lossless, so the quality value 80 has no effect. Base64.DEFAULT inserts line
        // breaks into the encoded string. Each save overwrites the single "image" key, and commit
        // writes synchronously before the same string is passed on for upload.
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos)
        val imageBase64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
        val sharedPreferences = getSharedPreferences("testSP", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("image", imageBase64)
        editor.commit()
        setImgByStr(imageBase64, openAlbumResult)
    }

    private fun cropPhoto(uri: Uri) {
        val intent = Intent(this, ImageCropActivity::class.java)
        val dm = resources.displayMetrics
        // Refreshes dm with the current display size. On a screen 1080 pixels wide, both focusX
        // and focusY become 1080, while the output stays fixed at 400 by 400.
        windowManager.defaultDisplay.getMetrics(dm)
        val width = dm.widthPixels
        intent.putExtra("uri", uri as Parcelable)
        intent.putExtra("width", 400)
        intent.putExtra("height", 400)
        intent.putExtra("focusX", width)
        intent.putExtra("focusY", width)
        startActivityForResult(intent, REQUEST_CODE_PHOTO_REQUEST_CUT)
    }

    /**
     * Opens a document picker with crop extras for a 375 by 96 result and asks for the bitmap to
     * be returned in the result.
     */
    private fun cropBackPhoto(uri: Uri) {
        LogUtils.i("cropBackPhoto----->>>>>")
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.putExtra("crop", "true")
        intent.putExtra("outputX", 375)
        intent.putExtra("outputY", 96)
        intent.putExtra("return-data", true)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"
        startActivityForResult(intent, REQUEST_CODE_BACK_PHOTO_REQUEST_CUT)
    }


    private fun initView() {
        castProfileEditClose = findViewById(R.id.cast_edit_close)
        castMainProfileImg = findViewById(R.id.profile_cast_img)
        castMainProfileImg!!.outlineProvider = CastImageOutlineProvider()
        castMainProfileImg!!.clipToOutline = true
        var imgUrl = ""
        // Picks the base URL from the image type: the default type uses DEF_IMG_URL and the upload
        // type uses UPLOAD_IMG_LINK. For any other type the URL stays empty.
        if (MypageFragment.castProfileImgType == Flags.ImgType.Default.value) {
            imgUrl = ServerConfig.DEF_IMG_URL + MypageFragment.castProfileImgFile
        } else if (MypageFragment.castProfileImgType == Flags.ImgType.Upload.value) {
            imgUrl = ServerConfig.UPLOAD_IMG_LINK + MypageFragment.castProfileImgFile
        }
        Glide.with(application).load(imgUrl).into(castMainProfileImg!!)
        //castSubImg1
        castSubImg1 = findViewById(R.id.profile_cast_img2)
        castSubImg1?.outlineProvider = CastImageOutlineProvider()
        castSubImg1?.clipToOutline = true
        // Sub icon 1 is loaded from its stored value as is, while sub icon 2 is loaded only when
        // its value is non-null.
        val imgUrlCircle1 = MypageFragment.castSubIconFile1
        Glide.with(application).load(imgUrlCircle1).into(castSubImg1!!)
        //castSubImg2
        castSubImg2 = findViewById(R.id.profile_cast_img3)
        castSubImg2?.outlineProvider = CastImageOutlineProvider()
        castSubImg2?.clipToOutline = true
        val imgUrlCircle2 = MypageFragment.castSubIconFile2
        if (imgUrlCircle2 != null){
            Glide.with(application).load(imgUrlCircle2).into(castSubImg2!!)
        }

        castProfileName = findViewById(R.id.cast_name)
        castProfileName!!.text = MypageFragment.name
        userOneWord = findViewById(R.id.one_word)
        oneWordText = findViewById(R.id.one_word_input)
        oneWordText!!.text = MypageFragment.oneWord

        intro = findViewById(R.id.intro)
        if (MypageFragment.intro != ""){
            // This local introStr shadows the field, so the field stays empty and the intro editor
            // later falls back to MypageFragment.intro.
            var introStr = MypageFragment.intro!!
            introStr = introStr.replace("\n", "<br>")
            intro!!.text = HtmlCompat.fromHtml(introStr, HtmlCompat.FROM_HTML_MODE_COMPACT)

        } else{
            intro!!.text = "よろしくお願いします。"
        }

        castProfileIntro = findViewById(R.id.intro_edit)
        tagOne = findViewById(R.id.tag_one)
        tagOne!!.text = MypageFragment.tagOneDis
        tagTwo = findViewById(R.id.tag_two)
        tagTwo!!.text = MypageFragment.tagTwoDis
        tagThree = findViewById(R.id.tag_three)
        tagThree!!.text = MypageFragment.tagThreeDis
        voiceUploadButton = findViewById(R.id.intro_voice_btn)
        editTag = findViewById(R.id.tag_setting)
        editDetailProfile = findViewById(R.id.detai_profile_edit)
        themeColorBtn = findViewById(R.id.theme_color_bg)
        themeColorImg = findViewById(R.id.theme_color_img)
        themeColorImg!!.setBackgroundColor(MypageFragment.themeColor)
    }


    private fun initListen() {
        castProfileEditClose!!.setOnClickListener {
            finish()
        }
        //---------------------------------
        //ここは名前編集
        //---------------------------------
        castProfileName!!.setOnClickListener {
            //ここは名前編集
            val intent = Intent(this@CastProfileEditActivity, CastNameEditorActivity::class.java)
            // Writing the fallback back into the field makes later taps reuse it until an edited
            // value replaces it.
            name = if (name == "") MypageFragment.name!! else name
            intent.putExtra("castname", name)
            startActivityForResult(intent, REQUEST_CODE_CAST_NAME)
        }
        userOneWord!!.setOnClickListener {
            //ここは一言編集
            val intent = Intent(this@CastProfileEditActivity, CastOneWordEditorActivity::class.java)
            oneWord = if (oneWord == "") MypageFragment.oneWord!! else oneWord
            intent.putExtra("castoneword", oneWord)
            startActivityForResult(intent, REQUEST_CODE_CAST_ONE_WORD)
        }
        castProfileIntro!!.setOnClickListener {
            //ここは紹介編集
            val intent = Intent(this@CastProfileEditActivity, CastInfoEditActivity::class.java)
            introStr = if (introStr == "") MypageFragment.intro!! else introStr
            intent.putExtra("castintro", introStr)
            startActivityForResult(intent, REQUEST_CODE_CAST_INTRO)
        }

        castMainProfileImg!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The main icon opens the selection sheet without a permission check. Its gallery
                // result still flows through REQUEST_CODE_TAKE_IMAGE.
                selectedProfImg = view as ImageView
                selectProfImg(REQUEST_CODE_TAKE_IMAGE, REQUEST_CODE_ICON_RECORD, true)
            }
        })

        castSubImg1?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val context = applicationContext
                // 権限要求後にも選択された画像を判別できるよう先に保持する
                selectedProfImg = view as ImageView
                if (Utils.checkReadStoragePermission(context)) {
                    selectProfImg()
                } else {
                    askStoragePermission()
                }
            }
        })

        castSubImg2?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val context = applicationContext
                // 権限要求後にも選択された画像を判別できるよう先に保持する
                selectedProfImg = view as ImageView
                if (Utils.checkReadStoragePermission(context)) {
                    selectProfImg()
                } else {
                    askStoragePermission()
                }
            }
        })
        // Opens the voice recorder without requesting a result.
        voiceUploadButton!!.setOnClickListener{
            //ここはボイスファイルを録音する画面に飛ぶ
            val intent = Intent(application, VoiceRecordCastActivity::class.java)
            startActivity(intent)
        }
        editDetailProfile!!.setOnClickListener{
        //詳細プロフィールを編集
            val intent = Intent(this@CastProfileEditActivity, CastDetailProfileEditActivity::class.java)
            intent.putExtra("DetailProfile", profileJsonString)
            startActivityForResult(intent, REQUEST_CODE_DETAIL_PROFILE)
        }

        editTag!!.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                val intent = Intent(this@CastProfileEditActivity, CastTagEditActivity::class.java)
                //ここはタグ編集のリスナー
                tag1Str = if (tag1Str == "") MypageFragment.tagOneDis!! else tag1Str
                tag2Str = if (tag2Str == "") MypageFragment.tagTwoDis!! else tag2Str
                tag3Str = if (tag3Str == "") MypageFragment.tagThreeDis!! else tag3Str
                //タグの送信
                intent.putExtra("casttagone", tag1Str)
                intent.putExtra("casttagtwo", tag2Str)
                intent.putExtra("casttagthree", tag3Str)
                //タグの編集
                startActivityForResult(intent, REQUEST_CODE_TAG_EDIT)
            }
        })

        themeColorBtn!!.setOnClickListener{
            // commitAllowingStateLoss lets the dialog be added even after the activity state has
            // been saved, at the cost of the transaction being lost if the state is restored.
            val ft = supportFragmentManager.beginTransaction()
            val dialog = ThemeColorDialog()
            dialog.themeColorImg = themeColorImg
            ft.add(dialog as Fragment, "ThemeColorDialog")
            ft.commitAllowingStateLoss()
        }
    }

    /**
     * Chooses the upload from the slot code. The main icon sends id, icon and type "2" to
     * UPDATE_ICON. Sub icons send id, icon and sub_type "1" or "2" to UPDATE_SUB_ICON. Any other
     * code, such as the background one, uploads nothing. The callback deletes the tracked cropped
     * file once the task reports back.
     */
    fun setImgByStr(imgStr: String, requestCode: Int) {
        if (requestCode == REQUEST_CODE_TAKE_IMAGE) {

            val map = HashMap<String, String>()
            map["id"] = UserDetailInfo.userId
            map["icon"] = imgStr
            map["type"] = "2"
            val task = IconUpdateTask(map)
            task.setOnCallBack(object : IconUpdateTask.CallBackTask() {
                override fun CallBack() {
                    deleteImgInStorage()
                }
            })
            task.execute(ServerConfig.UPDATE_ICON)
        } else if (requestCode == REQUEST_CODE_TAKE_SUB_IMAGE1 || requestCode == REQUEST_CODE_TAKE_SUB_IMAGE2) {

            val map = HashMap<String, String>()
            map["id"] = UserDetailInfo.userId
            map["icon"] = imgStr
            map["sub_type"] = if (requestCode == REQUEST_CODE_TAKE_SUB_IMAGE1) "1" else "2"

            val task = IconUpdateTask(map)
            task.setOnCallBack(object : IconUpdateTask.CallBackTask() {
                override fun CallBack() {
                    deleteImgInStorage()
                }
            })
            task.execute(ServerConfig.UPDATE_SUB_ICON)
        }
    }

}

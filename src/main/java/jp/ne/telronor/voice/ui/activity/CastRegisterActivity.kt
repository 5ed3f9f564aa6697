/*
 * Runs a cast registration flow as a series of steps inside one activity, each shown by hiding the
 * previous step's container and showing its own. The steps are: code and password, name, icon
 * image, profile texts, voice, tags and categories. The first step is the name step when the
 * launching intent says the user came from login, otherwise the code step. Results from the
 * picker, crop screen, profile editors and voice picker come back through onActivityResult, which
 * fills the step's views and enables its next button. A cropped icon is written to a temporary
 * file, Base64-encoded into preferences, uploaded, and its file is deleted after upload, on a new
 * crop, or on destroy.
 */
package jp.ne.telronor.voice.ui.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.bumptech.glide.Glide
import com.jakewharton.processphoenix.ProcessPhoenix
import com.ligl.android.widget.iosdialog.IOSDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.CastRegisterCategoryAdapter
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.CategoryInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.BasePostAsyncTask
import jp.ne.telronor.voice.task.IconUpdateTask
import jp.ne.telronor.voice.utils.CastImageOutlineProvider
import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.utils.LogUtils
import org.json.JSONObject

/**
 * Each step method reassigns its button field (excute, excuteImg and so on) to that step's button
 * and starts it disabled, so later listeners always act on the current step's button.
 */
class CastRegisterActivity : BaseActivity() {

    private var title: TextView? = null
    private var close: ImageView? = null

    private var iconImg: ImageView? = null
    private var castIconImgChange: TextView? = null

    private var castRegisterCodeInput: View? = null
    private var castRegisterNameInput: View? = null
    private var castRegisterImgInput: View? = null
    private var castRegisterInfoInput: View? = null
    private var castRegisterVoiceInput: View? = null
    private var castRegisterTagInput: View? = null
    private var castRegisterCategoryInput: View? = null

    var castRegisterCodeInputField: EditText? = null
    var castRegisterNameInputField: EditText? = null
    var castRegisterCodePwdInputField: EditText? = null

    private var inputCheck: TextView? = null
    private var inputPwdCheck: TextView? = null
    var excute: Button? = null
    private var excuteImg: Button? = null
    private var excuteCategory: Button? = null
    private var excuteVoice: Button? = null
    private var castProfileOneWord: ImageView? = null
    private var oneWordText: TextView? = null
    private var castProfileIntro: ImageView? = null
    private var intro: TextView? = null
    private var excuteInfo: Button? = null
    private var categoryList: ListView? = null
    private var voiceUpload: Button? = null

    var tagOneEdit: EditText? = null
    var tagTwoEdit: EditText? = null
    var tagThreeEdit: EditText? = null

    /**
     * Number of category rows currently checked; incremented or decremented on each row tap, and
     * the category button enables only when it equals exactly three.
     */
    private var checkNum = 0

    private var profileuserVoiceFeature: String? = null
    private var profileusersituation: String? = null

    /**
     * Both flags must be true before the profile step's button enables; each becomes true once its
     * editor screen returns RESULT_CODE.
     */
    private var isSetProfileuserOneWord: Boolean = false
    private var isSetProfileuserIntro: Boolean = false

    private var profileuserOneWord: String? = null
    private var profileuserIntro: String? = null
    /**
     * Request codes handed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private var PERMISSION_RECORD = 0
    private var PERMISSION_READ_EXTERNAL_STORAGE = 1
    private var PERMISSION_WRITE_EXTERNAL_STORAGE = 2

    var castRegisterCategoryAdapter: CastRegisterCategoryAdapter? = null

    var castNameInput: String? = null
    var castCodeInput: String? = null
    var castCodePwdInput: String? = null
    /**
     * The code step's button enables only while both are true: an 8-character code and a non-empty
     * password.
     */
    private var isCodeOk: Boolean? = false
    private var isPwdOk: Boolean? = false

    private var categoryInfos: ArrayList<CategoryInfo>? = ArrayList()

    val category: Array<String?> = arrayOfNulls(3)

    private var item: CategoryInfo? = null
    private var path: String? = null

    /**
     * Read from the "isfromlogin" extra in onCreate; true skips the code step and starts at the
     * name step.
     */
    private var isFromLogin: Boolean? = false

    /**
     * Tasks of sendDummyData still awaiting a response; each callback removes its own task, and
     * the callback that leaves the list empty sends the category post.
     */
    private var dummyInfoUpdateTask = mutableListOf<BasePostAsyncTask>()

    /**
     * Path of the current cropped icon file; an empty string means there is no file left to
     * delete.
     */
    private var imgPath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cast_register)
        isFromLogin = intent.getBooleanExtra("isfromlogin", false)
        initView()
        initListen()

        initPermission()
    }

    override fun onResume() {
        super.onResume()
        // onResume runs again when the user returns from VoiceRecordCastActivity, which is started
        // with startActivity rather than for a result, so this is where the voice step's button
        // picks up the shared isVoiceUpload flag.
        if (isVoiceUpload) {
            excuteVoice!!.isEnabled = true
        } else {
            excuteVoice!!.isEnabled = false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        //结果为空判断
        if (data == null) {
            // Any result delivered without an Intent stops here, so none of the branches below run
            // for it, whatever its resultCode.
            return
        }

        // The picked image URI goes straight to the crop screen; this branch does not check
        // resultCode.
        if (requestCode == REQUEST_CODE_TAKE_IMAGE) {
            val uri: Uri = data.data!!
            cropPhoto(uri)
        } else if (requestCode == REQUEST_CODE_PHOTO_REQUEST_CUT) {
            //以下是截取成功的处理
            deleteProfImgInStorage()
            // The crop screen returns a file path in the "data" extra; the bitmap is decoded from
            // that file for display and upload.
            val path = data.getStringExtra("data")!!
            imgPath = path
            val bitmap = BitmapFactory.decodeFile(path)
            iconImg!!.setImageBitmap(bitmap)
            isSetIconImg = true
            if (isSetIconImg) {
                excuteImg!!.isEnabled = true
            } else {
                excuteImg!!.isEnabled = false
            }

            //本地封装方法直接保存到本地
            saveBitmapToSharedPreferences(bitmap, REQUEST_CODE_TAKE_IMAGE)
        }


        // This branch needs RESULT_CODE; the returned image name is appended to DEF_IMG_URL and
        // loaded by Glide, and nothing is uploaded from here.
        if (requestCode == REQUEST_CODE_ICON_RECORD && resultCode == RESULT_CODE) {
            val castIconEdited: String? = data.getStringExtra("imgname")

            Log.i("キャスト編集選択画像", castIconEdited)

            Glide.with(this).load(ServerConfig.DEF_IMG_URL + castIconEdited)
                    .into(iconImg!!)

            isSetIconImg = true
            if (isSetIconImg) {
                excuteImg!!.isEnabled = true
            } else {
                excuteImg!!.isEnabled = false
            }
        }
        // The returned one-word text replaces the grey hint look with the main text colour; the
        // button still waits for the intro.
        if (requestCode == REQUEST_CODE_CAST_ONE_WORD && resultCode == RESULT_CODE) {
            profileuserOneWord = data.getStringExtra("castonewordedited")

            oneWordText!!.setTextColor(getColor(R.color.colorMainText))
            oneWordText!!.text = profileuserOneWord
            isSetProfileuserOneWord = true
            if (isSetProfileuserOneWord && isSetProfileuserIntro) {
                excuteInfo!!.isEnabled = true
            } else {
                excuteInfo!!.isEnabled = false
            }
        }
        if (requestCode == REQUEST_CODE_CAST_INTRO && resultCode == RESULT_CODE) {
            profileuserIntro = data.getStringExtra("castintroedited")

            // Newlines become <br> so HtmlCompat keeps the line breaks, e.g. "Hi\nthere" becomes
            // "Hi<br>there" and shows on two lines; the stored profileuserIntro keeps the <br>
            // form.
            profileuserIntro = profileuserIntro?.replace("\n", "<br>")
            if (intro != null) {
                intro!!.setTextColor(getColor(R.color.colorMainText))
            }

            if (intro != null) {
                intro!!.text = HtmlCompat.fromHtml(profileuserIntro!!, HtmlCompat.FROM_HTML_MODE_COMPACT)
            }
            isSetProfileuserIntro = true
            if (isSetProfileuserOneWord && isSetProfileuserIntro) {
                excuteInfo!!.isEnabled = true
            } else {
                excuteInfo!!.isEnabled = false
            }
        }
        //ボイスファイルアップロード
        if (requestCode == REQUEST_CODE_VOICE_RECORD) {
            // The content URI is turned into a file path through MediaStore and handed to
            // VoiceFileUploadActivity as "voicepath"; getPath throws if no path is found.
            var uri = data.data

            LogUtils.d("URIパスは" + uri)

            path = getPath(this, uri!!)
            LogUtils.d("変換後パスは" + path!!)

            var intent = Intent(this, VoiceFileUploadActivity::class.java)
            intent.putExtra("voicepath", path)
            startActivity(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes any cropped icon file still on disk when the screen goes away.
        deleteProfImgInStorage()
    }

    /**
     * Resetting imgPath to empty makes later calls do nothing, so this can be called from the crop
     * result, the upload callback and onDestroy in any order. Exceptions are ignored.
     */
    private fun deleteProfImgInStorage() {
        if(imgPath != "") {
            try {
                File(imgPath).delete()
                imgPath = ""
            } catch (e: Exception) {

            }
        }
    }

    /**
     * Looks up the shared views and step containers, then opens the first step.
     */
    private fun initView() {
        title = findViewById<View>(R.id.cast_register_title) as TextView?
        close = findViewById<View>(R.id.cast_register_close) as ImageView?

        iconImg = findViewById<View>(R.id.cast_register_icon_img) as ImageView?
        excuteVoice = findViewById<View>(R.id.cast_step_five) as Button?
        if (iconImg != null) {
            // The outline provider together with clipToOutline clips the icon to the shape
            // CastImageOutlineProvider gives.
            iconImg!!.outlineProvider = CastImageOutlineProvider()
        }
        if (iconImg != null) {
            iconImg!!.clipToOutline = true
        }

        castRegisterCodeInput = findViewById<View>(R.id.cast_register_code_input)
        castRegisterNameInput = findViewById<View>(R.id.cast_register_name_input)
        castRegisterImgInput = findViewById<View>(R.id.cast_register_img_input)
        castRegisterInfoInput = findViewById<View>(R.id.cast_register_info_input)
        castRegisterVoiceInput = findViewById<View>(R.id.cast_register_voice_input)
        castRegisterTagInput = findViewById<View>(R.id.cast_register_tag_input)
        castRegisterCategoryInput = findViewById<View>(R.id.cast_register_category_input)

        if (isFromLogin!!) {
            setRegisterNameInputView()
        } else {
            setRegisterCodeInputView()
        }
    }

    /**
     * On any grant, initPermission runs again; permissions already granted are skipped, so the
     * next missing one is asked for. A denial stops the chain for that request.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_RECORD) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initPermission()
            }
        } else if (requestCode == PERMISSION_READ_EXTERNAL_STORAGE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initPermission()
            }
        } else if (requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initPermission()
            }
        }
    }

    /**
     * Asks for recording, storage read and storage write in turn, each only if not yet granted.
     */
    private fun initPermission() {
        // 申请一个录音权限
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Asks whether or not a rationale is due, so a user who denied it once can still allow it.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO),
                PERMISSION_RECORD)
        }
        // 申请一个（访问手机内部内存）读的权限
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Read and write are requested only when no rationale is due; when one is due, nothing
            // is requested here and no explanation is shown.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    PERMISSION_READ_EXTERNAL_STORAGE)
            }
        }
        // 申请一个（访问手机内部内存）写的权限
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    PERMISSION_WRITE_EXTERNAL_STORAGE)
            }
        }
    }

    /**
     * Code step: the button starts disabled and the two watchers below enable it together.
     */
    private fun setRegisterCodeInputView() {
        title!!.text = "キャストコード入力"
        castRegisterCodeInput!!.visibility = View.VISIBLE

        excute = findViewById<View>(R.id.cast_step_one) as Button?
        excute!!.isEnabled = false

        inputCheck = findViewById<View>(R.id.cast_code_input_check_result) as TextView?
        castRegisterCodeInputField = findViewById<View>(R.id.cast_register_code) as EditText?

        inputPwdCheck = findViewById<View>(R.id.cast_code_pwd_input_check_result) as TextView?
        castRegisterCodePwdInputField = findViewById<View>(R.id.cast_register_code_pwd) as EditText?

        castRegisterCodeInputField!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable) {
                // Exactly 8 characters passes: 7 or 9 shows the error and disables the button, and
                // reaching 8 enables it only if the password is already non-empty.
                if (p0.length == 8) {
                    isCodeOk = true
                    inputCheck!!.visibility = View.INVISIBLE
                    if (isCodeOk!! && isPwdOk!!) {
                        excute!!.isEnabled = true
                    }
                } else {
                    isCodeOk = false
                    inputCheck!!.visibility = View.VISIBLE
                    inputCheck!!.text = "8桁のキャストコードを入力してください。"
                    inputCheck!!.setTextColor(resources.getColor(R.color.md_edittext_error))
                    excute!!.isEnabled = false
                }
            }
        })

        castRegisterCodePwdInputField!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
            }

            override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {}

            override fun afterTextChanged(p0: Editable) {
                // Any non-empty password passes; clearing the field shows the error and disables
                // the button.
                if (p0.length > 0) {
                    isPwdOk = true
                    inputPwdCheck!!.visibility = View.INVISIBLE
                    if (isCodeOk!! && isPwdOk!!) {
                        excute!!.isEnabled = true
                    }
                } else {
                    isPwdOk = false
                    inputPwdCheck!!.visibility = View.VISIBLE
                    inputPwdCheck!!.text = "パスワードを入力してください。"
                    inputPwdCheck!!.setTextColor(resources.getColor(R.color.md_edittext_error))
                    excute!!.isEnabled = false
                }
            }
        })

        excute!!.setOnClickListener(RegisterCodeInputClickListener(this))
    }

    /**
     * Name step; the close button is hidden from here on, so the remaining steps cannot be
     * dismissed from that button.
     */
    internal fun setRegisterNameInputView() {
        close!!.visibility = View.GONE
        castRegisterCodeInput!!.visibility = View.GONE
        title!!.text = "キャストネーム入力"
        castRegisterNameInput!!.visibility = View.VISIBLE
        excute = findViewById<View>(R.id.cast_step_two) as Button?
        excute!!.isEnabled = false

        inputCheck = findViewById<View>(R.id.cast_name_check_result) as TextView?

        castRegisterNameInputField = findViewById<View>(R.id.cast_register_name) as EditText?

        castRegisterNameInputField!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
            }

            override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {}

            override fun afterTextChanged(p0: Editable) {
                // letters at most 8 and at least 2
                if (p0.length >= 2 && p0.length <= 8) {
                    excute!!.isEnabled = true
                    inputCheck!!.visibility = View.GONE
                } else {
                    inputCheck!!.visibility = View.VISIBLE
                    inputCheck!!.text = "全角2文字以上、8文字以内で入力してください。"
                    inputCheck!!.setTextColor(resources.getColor(R.color.md_edittext_error))
                    excute!!.isEnabled = false
                }
            }
        })

        excute!!.setOnClickListener(RegisterNameClickListener(this))
    }

    /**
     * Icon step; the button stays disabled until onActivityResult receives a cropped or chosen
     * icon, and pressing it moves to the profile step.
     */
    internal fun setRegisterImgInputView() {
        castRegisterNameInput!!.visibility = View.GONE
        title!!.text = "画像登録"
        castRegisterImgInput!!.visibility = View.VISIBLE
        excuteImg = findViewById<View>(R.id.cast_step_three) as Button?
        excuteImg!!.isEnabled = false

        castIconImgChange = findViewById<View>(R.id.cast_icon_img_change) as TextView?
        castIconImgChange!!.setOnClickListener(RegisterImgClickListener(this))

        excuteImg!!.setOnClickListener{setRegisterInfoInputView()}
    }

    /**
     * Profile step; both editors are started with empty initial text and report back under their
     * own request codes.
     */
    private fun setRegisterInfoInputView(){
        castRegisterImgInput!!.visibility = View.GONE
        title!!.text = "プロフィール入力"
        castRegisterInfoInput!!.visibility = View.VISIBLE

        oneWordText = findViewById<View>(R.id.cast_register_one_word_input) as TextView?
        intro = findViewById<View>(R.id.cast_register_intro) as TextView?

        castProfileOneWord = findViewById<View>(R.id.cast_register_one_word) as ImageView?
        castProfileIntro = findViewById<View>(R.id.cast_register_intro_edit) as ImageView?

        castProfileOneWord!!.setOnClickListener{
            val intent = Intent(this@CastRegisterActivity, CastOneWordEditorActivity::class.java)
            intent.putExtra("castoneword", "")
            startActivityForResult(intent, REQUEST_CODE_CAST_ONE_WORD)
        }

        castProfileIntro!!.setOnClickListener {
            val intent = Intent(this@CastRegisterActivity, CastInfoEditActivity::class.java)
            intent.putExtra("castintro", "")
            startActivityForResult(intent, REQUEST_CODE_CAST_INTRO)
        }

        excuteInfo = findViewById<View>(R.id.cast_step_four) as Button?
        excuteInfo!!.isEnabled = false

        excuteInfo!!.setOnClickListener{setRegisterVoiceInputView()}
    }

    /**
     * Voice step; the button is disabled here and only onResume re-enables it from isVoiceUpload.
     */
    private fun setRegisterVoiceInputView(){
        castRegisterInfoInput!!.visibility = View.GONE
        title!!.text = "ボイスメッセージ登録"
        castRegisterVoiceInput!!.visibility = View.VISIBLE

        voiceUpload = findViewById<View>(R.id.voice_upload_btn) as Button?
        excuteVoice!!.isEnabled = false

        // The recording screen is started with the application as context and not for a result, so
        // nothing comes back through onActivityResult from it.
        voiceUpload!!.setOnClickListener {
            val intent = Intent(this@CastRegisterActivity.application, VoiceRecordCastActivity::class.java)
            startActivity(intent)
        }

        excuteVoice!!.setOnClickListener {
            setRegisterTagInputView()
        }
    }

    /**
     * Tag step; excute is reassigned to this step's button, disabled, and only the first tag field
     * gets a watcher, which receives the activity.
     */
    private fun setRegisterTagInputView(){
        castRegisterVoiceInput!!.visibility = View.GONE
        title!!.text = "タグ入力"
        castRegisterTagInput!!.visibility = View.VISIBLE

        tagOneEdit = findViewById<View>(R.id.cast_register_tag_one_edit) as EditText?
        tagTwoEdit = findViewById<View>(R.id.cast_register_tag_two_edit) as EditText?
        tagThreeEdit = findViewById<View>(R.id.cast_register_tag_three_edit) as EditText?

        excute = findViewById<View>(R.id.cast_step_six) as Button?
        excute!!.isEnabled = false

        tagOneEdit!!.addTextChangedListener(TagTwoWatcher(this))
        excute!!.setOnClickListener(RegisterTagClickListener(this))
    }

    /**
     * Posts three profile updates at once, then a category update once every one of them has
     * answered.
     */
    internal fun sendDummyData() {
        dummyInfoUpdateTask.clear()

        lateinit var talkTask : BasePostAsyncTask
        val talkPostData = HashMap<String, String>()
        talkPostData["id"] = UserDetailInfo.userId
        // Voice feature and situation are both sent the same literal text for the current user.
        talkPostData["tx"] = "dummy123456789"
        talkTask = BasePostAsyncTask(applicationContext, talkPostData, ServerConfig.VOICE_FEATURE_EDIT)
        talkTask.setOnCallBack(object : BasePostAsyncTask.CallBackTask() {
            override fun CallBack(result: JSONObject) {
                dummyInfoUpdateTask.remove(talkTask)
                if(dummyInfoUpdateTask.size == 0) {
                    sendDummyCategoryInfo()
                }
            }
        })
        dummyInfoUpdateTask.add(talkTask)

        lateinit var loginTask : BasePostAsyncTask
        val loginPostData = HashMap<String, String>()
        loginPostData["id"] = UserDetailInfo.userId
        loginPostData["tx"] = "dummy123456789"
        loginTask = BasePostAsyncTask(applicationContext, loginPostData, ServerConfig.SITUATION_EDIT)
        loginTask.setOnCallBack(object : BasePostAsyncTask.CallBackTask() {
            override fun CallBack(result: JSONObject) {
                dummyInfoUpdateTask.remove(loginTask)
                if(dummyInfoUpdateTask.size == 0) {
                    sendDummyCategoryInfo()
                }
            }
        })
        dummyInfoUpdateTask.add(loginTask)

        lateinit var backImgTask : BasePostAsyncTask
        val backImgPostData = HashMap<String, String>()
        backImgPostData["id"] = UserDetailInfo.userId
        // Background image is set to a fixed file name with the Default image type.
        backImgPostData["bg"] = "cast_header_d_1.png"
        backImgPostData["type"] = Flags.ImgType.Default.value
        backImgTask = BasePostAsyncTask(applicationContext, backImgPostData, ServerConfig.UPDATE_BACK_IMG)
        backImgTask.setOnCallBack(object : BasePostAsyncTask.CallBackTask() {
            override fun CallBack(result: JSONObject) {
                dummyInfoUpdateTask.remove(backImgTask)
                if(dummyInfoUpdateTask.size == 0) {
                    sendDummyCategoryInfo()
                }
            }
        })
        dummyInfoUpdateTask.add(backImgTask)

        // All three tasks are added before any runs, so no callback can see an empty list while
        // tasks are still pending.
        for(task in dummyInfoUpdateTask) {
            task.execute()
        }
    }

    /**
     * Posts the first three stored categories; with no categories it shows an error dialog and
     * stops.
     */
    private fun sendDummyCategoryInfo() {
        categoryInfos = UserDetailInfo.categoryInfos
        if (categoryInfos!!.size == 0) {
            IOSDialog.Builder(this)
                    .setTitle(R.string.AlertTitleError)
                    .setMessage(R.string.AlertMsgError)
                    .setPositiveButton(R.string.server_alert_confirm, DummyCategoryDismissListener).show()
            return
        }

        val postData = java.util.HashMap<String, String>()
        postData["id"] = UserDetailInfo.userId
        // Reads indices 0 to 2, so the stored list must hold at least three entries.
        postData["fid1"] = categoryInfos!![0].categoryFlg.toString()
        postData["fid2"] = categoryInfos!![1].categoryFlg.toString()
        postData["fid3"] = categoryInfos!![2].categoryFlg.toString()
        val castRegisterNameTask = BasePostAsyncTask(applicationContext, postData,  ServerConfig.POST_CAST_REGISTER_CATEGORY)
        castRegisterNameTask.setOnCallBack(DummyCategoryCallBack(this))
        castRegisterNameTask.execute()
    }

    /**
     * Category step: a multi-select list whose button enables at exactly three checked rows.
     */
    private fun setRegisterCategoryInputView(){
        castRegisterTagInput!!.visibility = View.GONE
        title!!.text = "カテゴリ登録"
        castRegisterCategoryInput!!.visibility = View.VISIBLE

        categoryList = findViewById<View>(R.id.category_list) as ListView?
        // 設定複数行選択清單
        categoryList!!.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        // 設定項目不接受焦點
        categoryList!!.setItemsCanFocus(false)
        excuteCategory = findViewById<View>(R.id.cast_step_seven) as Button?
        excuteCategory!!.isEnabled = false

        categoryInfos = UserDetailInfo.categoryInfos

        // The error dialog does not stop this method; with an empty list the adapter simply gets
        // no rows.
        if (categoryInfos!!.size == 0) {
            IOSDialog.Builder(this)
                    .setTitle(R.string.AlertTitleError)
                    .setMessage(R.string.AlertMsgError)
                    .setPositiveButton(R.string.server_alert_confirm, RegisterCategoryDismissListener).show()
        }

        // Each category is copied into app_info at the same index it has in the stored list.
        var i = 0
        this.app_info = arrayOfNulls(categoryInfos!!.size)
        for (info in categoryInfos!!) {
            try {
                LogUtils.outd(TAG, "setRegisterCategoryInputView", "CategoryInfo-----Name",  "" + info.categoryName!!)
                LogUtils.outd(TAG, "setRegisterCategoryInputView", "CategoryInfo-----Flg",  "" + info.categoryFlg)
                // A failing copy is logged and its slot left null; i still advances so later rows
                // keep their positions.
                this.app_info!![i] = CategoryInfo(info.isChecked, info.categoryName, info.categoryFlg, info.categoryIcon, info.categoryImage)
            } catch (e: Exception) {
                println(e.message)
            }
            i++
        }

        castRegisterCategoryAdapter = CastRegisterCategoryAdapter(this, R.layout.listviewitem, this.app_info!! as Array<CategoryInfo>)
        categoryList!!.adapter = castRegisterCategoryAdapter
        categoryList!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(av: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // The row's tag holds its ViewHolder; toggling that checkbox and then adjusting
                // checkNum keeps the count in step with what is shown.
                val cb = view!!.tag as CastRegisterCategoryAdapter.ViewHolder
                cb.cb!!.toggle()
                if (cb.cb!!.isChecked) {
                    checkNum++
                    categoryChecked()
                } else {
                    checkNum--
                    categoryChecked()
                }
            }
        }
        //上限3カテゴリ登録処理

        excuteCategory!!.setOnClickListener(RegisterCategoryClickListener(this))
    }

    /**
     * Refreshes the rows, then locks the list at three checks: 2 checked keeps the button
     * disabled, the third check enables it and sets the list not clickable.
     */
    private fun categoryChecked() {
        castRegisterCategoryAdapter!!.notifyDataSetChanged()
        if (checkNum == 3) {
            categoryList!!.isClickable = false
            excuteCategory!!.isEnabled = true
        } else {
            categoryList!!.isClickable = true
            excuteCategory!!.isEnabled = false
        }
    }

    /**
     * Restarts the app process through ProcessPhoenix and opens NotificationActivity in the new
     * process.
     */
    internal fun restartApplication() {
        ProcessPhoenix.triggerRebirth(this, Intent(this, NotificationActivity::class.java))
    }

    private fun initListen() {
        close!!.setOnClickListener {finish()}
    }

    /**
     * Encodes the bitmap as Base64 PNG, stores it under "image" and then uploads it.
     */
    private fun saveBitmapToSharedPreferences(bitmap: Bitmap, requestCode: Int) {
        //1、将Bitmap压缩中ByteArrayOutputStream中
        val baos = ByteArrayOutputStream()
        // PNG is lossless, so Android ignores the quality value of 80.
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos)

        //2、读取byte[] ，用base64进行编码
        val imageBase64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT) as String
        //3、通过SharedPreferences保存编码
        val sp = getSharedPreferences("testSP", Context.MODE_PRIVATE)
        val edit = sp.edit()
        edit.putString("image", imageBase64)
        // commit writes synchronously on the calling thread before the upload starts.
        edit.commit()

        //本地封装方法，直接上传服务器
        setImgByStr(imageBase64, requestCode)
    }

    /**
     * Sends the picked image to ImageCropActivity and waits for the cropped file under
     * REQUEST_CODE_PHOTO_REQUEST_CUT.
     */
    private fun cropPhoto(uri: Uri) {
        val intent = Intent(applicationContext, ImageCropActivity::class.java)

        //画面サイズを取得する。
        val displayMetrics = resources.displayMetrics
        //画面サイズ測定用のWindowManagerインスタンスを取得する。
        val windowManager = windowManager
        // getMetrics fills the same displayMetrics object that widthPixels is read from below.
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        //画面の幅（ピクセル数）を取得する。
        val displayWidth = displayMetrics.widthPixels

        intent.putExtra("uri", uri)

        // The crop size is fixed at 400 by 400, while both focus values get the display width,
        // e.g. 1080 on a 1080-pixel-wide screen.
        intent.putExtra("width", 400)
        intent.putExtra("height", 400)
        intent.putExtra("focusX", displayWidth)
        intent.putExtra("focusY", displayWidth)

        startActivityForResult(intent, REQUEST_CODE_PHOTO_REQUEST_CUT)
    }

    /**
     * Only REQUEST_CODE_TAKE_IMAGE triggers a post; any other code returns without sending
     * anything.
     */
    fun setImgByStr(imgStr: String, requestCode: Int) {
        //アップロードした画像のみ送信する
        if (requestCode == REQUEST_CODE_TAKE_IMAGE) {
            val postData = HashMap<String, String>()
            postData["id"] = UserDetailInfo.userId
            postData["icon"] = imgStr
            postData["type"] = Flags.ImgType.Upload.value
            val asyncTask = IconUpdateTask(postData)

            asyncTask.setOnCallBack(object : IconUpdateTask.CallBackTask() {
                override fun CallBack(){
                    deleteProfImgInStorage()
                }
            })
            // IconUpdateTask gets its URL through execute, unlike BasePostAsyncTask, which takes
            // it in the constructor; its callback deletes the local crop file.
            asyncTask.execute(ServerConfig.UPDATE_ICON)
        }
    }

    companion object {

        /**
         * Companion vars live as long as the process, so these flags carry over between instances
         * of this screen.
         */
        var isVoiceUpload = false
        var isSetIconImg = false
        var TAG = "CastRegisterActivity"

        /**
         * Request codes are all distinct, and RESULT_CODE is the result the editor and icon
         * screens must return for their branches to run.
         */
        private var RESULT_CODE = 999
        private var REQUEST_CODE_CAST_ONE_WORD = 667
        private var REQUEST_CODE_CAST_INTRO = 670
        var REQUEST_CODE_TAKE_IMAGE = 777
        var REQUEST_CODE_ICON_RECORD = 988
        private var REQUEST_CODE_PHOTO_REQUEST_CUT = 888
        private var REQUEST_CODE_VOICE_RECORD = 555
        private val category_get_json_string: String? = null
        private val category_get_url: String? = null
        /**
         * Reads the MediaStore DATA column of the first row for the URI; the URI must resolve to a
         * row with a non-null value, or the final !! throws.
         */
        fun getPath(context: Context, uri: Uri): String {
            val projection = arrayOf(MediaStore.Audio.Media.DATA)
            var cursor = context.contentResolver.query(uri, projection, null, null, null)
            cursor?.moveToFirst()
            val path: String? = cursor?.getString(0)
            cursor?.close()
            return path!!
        }
    }

    /**
     * Copies of the stored categories backing the category list adapter; a slot stays null if its
     * copy failed.
     */
    internal var app_info: Array<CategoryInfo?>? = null
}

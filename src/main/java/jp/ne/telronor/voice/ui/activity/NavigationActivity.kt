/*
 * Runs a sign-up flow inside one activity by swapping layouts: a gender choice, a name entry with
 * a terms checkbox, and a mood choice, each set up by a method that setScreenContent picks by
 * layout id. The layout id on display is kept in mScreenId, saved to shared preferences in
 * onDestroy and read back in onCreate, so the activity reopens on the screen it left, or on the
 * name screen when nothing is stored. Choices are stored in UserDetailInfo. The name and male mood
 * screens post them with RegTask, which sends JSON to the registration URL, saves the returned id
 * and then calls showTutorial. getIdentity must run before each post, because the request map
 * reads the companion identity with a non-null assertion.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.analytics.FirebaseAnalytics

import java.io.BufferedInputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL
import java.util.UUID

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.AppConfig
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.CategoryInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.ui.fragment.dialog.BaseCallbackDialogFragment
import jp.ne.telronor.voice.ui.fragment.dialog.TutorialDialogFragment
import jp.ne.telronor.voice.ui.view.TableRadioGroup
import jp.ne.telronor.voice.utils.ActionHistoryUtil
import jp.ne.telronor.voice.utils.FAUtil
import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.utils.LogUtils
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements TableRadioGroup.OnCheckedChangeListener so the male mood group reports its selection
 * to onCheckedChanged, which enables startButton.
 */
class NavigationActivity : BaseActivity(), TableRadioGroup.OnCheckedChangeListener {

    /**
     * Set by setScreenContent and saved in onDestroy; the initial value only lasts until onCreate
     * picks the stored screen.
     */
    private var mScreenId = R.layout.activity_navigation
    /**
     * Replaced in onCreate by UserDetailInfo's list when that is not null. The male mood screen
     * reads indexes 0 to 5, so it needs at least six entries or it throws an index exception.
     */
    private var categoryInfos: ArrayList<CategoryInfo>? = ArrayList<CategoryInfo>()
    /**
     * Set to 0 or 1 by onRadioButtonClickedGender; nothing else in this class reads it.
     */
    internal var gender: Int = 0
    /**
     * True while the terms checkbox is ticked; together with isNameInputOk it gates the
     * name_confirm button.
     */
    internal var isKiyakuChkOk = false
    /**
     * True when the typed name is 2 to 8 characters long, as checked in afterTextChanged.
     */
    internal var isNameInputOk = false
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Kept as a field because onCheckedChanged enables it from outside setMoodMaleScreenContent;
     * it is null until the male mood screen is shown, and onCheckedChanged asserts it is set.
     */
    var startButton: Button? = null
    /**
     * Shared by the name and male mood screens. Each one reassigns it after its layout is
     * inflated, and RegTask hides it again on failure.
     */
    var progressBar: ProgressBar? = null

    private var json_string: String? = null

    /**
     * A computed property, so every checkbox click or text edit sees the current state of both
     * flags.
     */
    private val isCanGoNextToFeelSelectedView: Boolean
        get() = isKiyakuChkOk && isNameInputOk

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Kept for the registration analytics event in RegTask, which asserts it is non-null.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        val pref = getSharedPreferences(prefName, Context.MODE_PRIVATE)
        // Reads the id that onDestroy wrote under the same key; on a first run the name screen is
        // shown.
        val name = pref.getInt("screenId", R.layout.name_input_layout)
        // When UserDetailInfo has no list, the empty list from the field initializer stays, so
        // categoryInfos is never null here.
        if (UserDetailInfo.categoryInfos != null) {
            categoryInfos = UserDetailInfo.categoryInfos
        }
        setScreenContent(name)
    }

    override fun onDestroy() {
        super.onDestroy()

        val pref = getSharedPreferences(prefName, Context.MODE_PRIVATE)
        val editor = pref.edit()
        // onDestroy is the only place the screen id is saved, so the stored value reflects the
        // screen on display when the activity was last destroyed.
        editor.putInt("screenId", mScreenId)
        // commit writes synchronously, so the value is on disk before onDestroy returns.
        editor.commit()
    }

    private fun setScreenContent(layout: Int) {
        // Recorded before inflating, so whatever layout is shown is the one onDestroy saves.
        this.mScreenId = layout
        // setContentView replaces the whole view tree, so each setup method must look up its views
        // again; views found for an earlier screen no longer belong to the one on display.
        setContentView(layout)
        // A layout id not listed here is shown with no listeners attached.
        when (layout) {
            R.layout.activity_navigation -> setGenderScreenContent()
            R.layout.name_input_layout -> setNameScreenContent()
            R.layout.male_mood -> setMoodMaleScreenContent()
            R.layout.female_mood -> setMoodFemaleScreenContent()
        }
    }

    private fun setGenderScreenContent() {
        val radgroup = findViewById<View>(R.id.radiogroup) as RadioGroup

        val nextButton = findViewById<View>(R.id.next) as Button
        // Stays disabled until a radio button in the group is checked.
        nextButton.isEnabled = false

        radgroup.setOnCheckedChangeListener { group, checkedId ->
            val button = findViewById<View>(checkedId) as RadioButton

            nextButton.isEnabled = button.text != null
        }

        nextButton.setOnClickListener {
            // Takes the first checked child and stops. Every child must be a RadioButton or the
            // cast throws.
            for (i in 0 until radgroup.childCount) {
                val button = radgroup.getChildAt(i) as RadioButton
                if (button.isChecked) {
                    Toast.makeText(
                        applicationContext, "あなた選択されたのは${button.text}", Toast.LENGTH_LONG
                    ).show()
                    // The choice is made by the button's label, not its id: a label equal to this
                    // literal stores gender 0, and any other label stores 1.
                    if (button.text == "男性") {
                        UserDetailInfo.setUserGender(0)
                    } else {
                        UserDetailInfo.setUserGender(1)
                    }
                    break
                }
            }
            // Moves to the name screen after the scan; because next is only enabled once a button
            // is checked, one is normally selected by then.
            setScreenContent(R.layout.name_input_layout)
        }
    }

    /**
     * Enables next when a checked male or female button is clicked, and records 0 or 1 in gender
     * even if the button is unchecked. Any other id disables next.
     */
    fun onRadioButtonClickedGender(view: View) {
        val checked = (view as RadioButton).isChecked

        when (view.getId()) {
            R.id.male -> {
                if (checked) {
                    val nextButton = findViewById<View>(R.id.next)
                    nextButton.isEnabled = true
                }
                gender = 0
            }

            R.id.female -> {
                if (checked) {
                    val nextButton = findViewById<View>(R.id.next)
                    nextButton.isEnabled = true
                }
                gender = 1
            }

            else -> {
                val nextButton = findViewById<View>(R.id.next)
                nextButton.isEnabled = false
            }
        }
    }

    private fun setNameScreenContent() {
        progressBar = findViewById<View>(R.id.progressbarMessageStart) as ProgressBar
        // Hidden until a registration request starts.
        progressBar!!.visibility = View.GONE
        val userNameInput = findViewById<View>(R.id.user_name_input) as EditText
        userNameInput.inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        val checkResult = findViewById<View>(R.id.check_result) as TextView
        val guideinheritbtn = findViewById<View>(R.id.guide_inherit_btn) as Button
        // Uses OR so the underline is added to the paint flags the button already has.
        guideinheritbtn.paintFlags = guideinheritbtn.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        guideinheritbtn.setOnClickListener {
            val intent = Intent(application, InheritActivity::class.java)
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            application.startActivity(intent)
        }
        val guidekiyakubtn = findViewById<View>(R.id.guide_kiyaku_btn) as Button
        guidekiyakubtn.paintFlags = guidekiyakubtn.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        guidekiyakubtn.setOnClickListener {
            val intent = Intent(application, NewsDetailActivity::class.java)
            // NewsDetailActivity receives the title and the terms URL under these two extra keys.
            intent.putExtra("newstitle", "利用規約")
            intent.putExtra("newslink", ServerConfig.WEBVIEW_TS)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            application.startActivity(intent)
        }
        val nextButton = findViewById<View>(R.id.name_confirm) as Button
        // Enabled only when both isKiyakuChkOk and isNameInputOk are true.
        nextButton.isEnabled = false

        val kiyakuChk = findViewById<View>(R.id.guide_kiyaku_chkbox) as CheckBox
        kiyakuChk.setOnClickListener {
            // A click listener runs after the toggle, so isChecked already holds the new state.
            isKiyakuChkOk = kiyakuChk.isChecked
            nextButton.isEnabled = isCanGoNextToFeelSelectedView
        }

        userNameInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun afterTextChanged(editable: Editable) {
                val length = editable.length
                // Length counts UTF-16 units and the range is inclusive: "AB" passes, nine
                // characters fail, and an empty field shows the message.
                if (length >= 2 && length <= 8) {
                    checkResult.visibility = View.GONE
                    isNameInputOk = true
                } else {
                    checkResult.visibility = View.VISIBLE
                    checkResult.text = "全角2文字以上、8文字以内で入力してください。"
                    checkResult.setTextColor(resources.getColor(R.color.md_edittext_error))
                    isNameInputOk = false
                }
                // Checked after every edit, so deleting characters disables the button even when
                // the terms box is ticked.
                nextButton.isEnabled = isCanGoNextToFeelSelectedView
            }
        })

        nextButton.setOnClickListener {
            // The predicate trims any leading or trailing character whose code is at or below a
            // space, so " AB\n" becomes "AB".
            UserDetailInfo.setUserName(userNameInput.text.toString().trim { it <= ' ' })
            UserDetailInfo.setUserGender(Flags.Gender.Male.value)
            // Sets the companion identity that the map below asserts is non-null, so it must run
            // before the map is built.
            getIdentity()
            // Disabling the button stops duplicate posts while the request runs; onPostExecute
            // enables it again on failure.
            nextButton.isEnabled = false
            progressBar!!.visibility = View.VISIBLE
            val data = HashMap<String, String>()
            data["ui"] = identity!!
            data["name"] = UserDetailInfo.userName
            data["g"] = UserDetailInfo.userGender.toString()
            // On this screen the "f" value is always "0", while the male mood screen sends
            // UserDetailInfo.feelType.
            data["f"] = "0"
            data["ver"] = AppConfig.os_ver
            data["os_type"] = AppConfig.os_type
            data["ip_address"] = UserDetailInfo.ipAddress
            // The callback is invoked inside doInBackground after a successful status, so
            // showTutorial runs on the worker thread.
            RegTask(data, { showTutorial() }).execute(ServerConfig.REG_URL)
        }
    }

    private fun setMoodMaleScreenContent() {
        val group = findViewById<View>(R.id.malemood) as TableRadioGroup
        val rd0 = findViewById<View>(R.id.feel0) as RadioButton
        val rd1 = findViewById<View>(R.id.feel1) as RadioButton
        val rd2 = findViewById<View>(R.id.feel2) as RadioButton
        val rd3 = findViewById<View>(R.id.feel3) as RadioButton
        val rd4 = findViewById<View>(R.id.feel4) as RadioButton
        val rd5 = findViewById<View>(R.id.feel5) as RadioButton

        progressBar = findViewById<View>(R.id.progressbarMessageStart) as ProgressBar
        progressBar!!.visibility = View.GONE

        // Button i is labelled with category i, which is the same index onRadioButtonClickedMale
        // uses for the image and the feel type.
        rd0.text = categoryInfos!![0].categoryName
        rd1.text = categoryInfos!![1].categoryName
        rd2.text = categoryInfos!![2].categoryName
        rd3.text = categoryInfos!![3].categoryName
        rd4.text = categoryInfos!![4].categoryName
        rd5.text = categoryInfos!![5].categoryName

        startButton = findViewById<View>(R.id.malestart) as Button
        // Enabled later by onCheckedChanged once a mood is chosen.
        startButton!!.isEnabled = false

        group.setOnCheckedChangeListener(this)

        startButton!!.setOnClickListener {
            getIdentity()
            startButton!!.isEnabled = false
            // The group is locked during the request; onPostExecute unlocks it if registration
            // fails.
            group.isEnabled = false
            progressBar!!.visibility = View.VISIBLE
            val data = HashMap<String, String>()
            data["ui"] = identity!!
            data["name"] = UserDetailInfo.userName
            data["g"] = UserDetailInfo.userGender.toString()
            // feelType was set by the radio click handler for the selected mood.
            data["f"] = UserDetailInfo.feelType.toString()
            data["ver"] = AppConfig.os_ver
            data["os_type"] = AppConfig.os_type
            data["ip_address"] = UserDetailInfo.ipAddress
            RegTask(data, { showTutorial() }).execute(ServerConfig.REG_URL)
        }
    }

    /**
     * Returns at once when tutorial1 is already true. Otherwise it shows the type "1" tutorial;
     * submit sets the flag and opens NotificationActivity, and cancel does nothing, so the user
     * stays on the current screen.
     */
    fun showTutorial(){
        if (UserDetailInfo.tutorial1) return
        val bundle = Bundle()
        bundle.putString("tutorial_type", "1")
        val dialog = TutorialDialogFragment.newInstance(bundle)
        dialog.setOnCallBack(object : BaseCallbackDialogFragment.Callback {
            override fun onClickSubmit() {
                UserDetailInfo.tutorial1 = true
                val intent = Intent(this@NavigationActivity, NotificationActivity::class.java)
                //NOTIFICATION_CLEAR_TOPにより、スタックに積まれるActivityとしてのNotificationActivityは1つのみ
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }

            override fun onClickCancell() {

            }
        })
        val ft = supportFragmentManager.beginTransaction()
        ft.add(dialog, "tutorial")
        // commitAllowingStateLoss lets the dialog be added even after the activity state is saved,
        // in which case the dialog is not restored with that state.
        ft.commitAllowingStateLoss()
    }

    /**
     * Converts the form map to JSON when it is constructed, then posts it on a worker thread. The
     * succeeded flag carries the outcome to onPostExecute, which AsyncTask runs after
     * doInBackground, and the handler is invoked only on a success status.
     */
    private inner class RegTask(postData: Map<String, String>?, private var handler: (() -> Unit)? = null): AsyncTask<String, Void, Void>() {
        internal var postData: JSONObject? = null
        private var succeeded = false

        init {
            if (postData != null) {
                // The map's entries become the JSON body's top-level fields.
                this.postData = JSONObject(postData)
            }
            LogUtils.outd(TAG, "RegTask-Api", "ユーザ登録-----PostData", "${this.postData!!}")
        }

        override fun doInBackground(vararg params: String): Void? {
            try {
                var url: URL? = null
                try {
                    url = URL(params[0])
                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                }

                LogUtils.outd(TAG, "RegTask-Api", "ユーザ登録-----Request: ", "" + params[0])

                val connection = url!!.openConnection() as HttpURLConnection
                connection.doInput = true
                // doOutput must be true before the output stream can be opened to write the
                // request body.
                connection.doOutput = true
                connection.requestMethod = "POST"
                if (postData != null) {
                    val wr = OutputStreamWriter(connection.outputStream)
                    wr.write(postData!!.toString())
                    // Flushing pushes the JSON body out before responseCode sends the request and
                    // waits for the status.
                    wr.flush()
                }
                val responseCode = connection.responseCode

                // Only HTTP 200 is parsed; any other code is logged and leaves succeeded false.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val `is` = BufferedInputStream(connection.inputStream)
                    val responseJsonStr = Utils.convertInputStreamToString(`is`)

                    LogUtils.outd(TAG, "RegTask-Api", "Response", responseJsonStr)
                    val json = JSONObject(responseJsonStr)

                    // Expects a body with an integer "status" and, on success, a "result" object
                    // holding "new_id"; a missing key raises JSONException, which is caught below.
                    val status = json.getInt("status")
                    if (status == Flags.Status.Success.value) {
                        val result = json.getJSONObject("result")
                        val my_Id = result.getString("new_id")

                        // Resets the stored account for a new user: the returned id, the user type
                        // and flags, and zero free time and zero coins.
                        UserDetailInfo.setUserId(my_Id)
                        UserDetailInfo.setUserType(Flags.UserType.User.value)
                        UserDetailInfo.setCastFlag(Flags.CastFlag.User.value)
                        UserDetailInfo.setCastStandby(Flags.CastStandBy.On.value)
                        UserDetailInfo.setFreeTime(0)
                        UserDetailInfo.setCoinCount(0)

                        //FirebaseAnalytics
                        val bundle = Bundle()
                        bundle.putString(FAUtil.EVENT_PARAM.USER_ID, FAUtil.setStr(my_Id))
                        bundle.putString(FAUtil.EVENT_PARAM.USER_NAME, FAUtil.setStr(UserDetailInfo.userName))
                        bundle.putString(FAUtil.EVENT_PARAM.USER_FEEL, FAUtil.setInt(UserDetailInfo.feelType))
                        bundle.putString(FAUtil.EVENT_PARAM.GENDER, FAUtil.setInt(UserDetailInfo.userGender))
                        bundle.putString(FAUtil.EVENT_PARAM.UUID, FAUtil.setStr(identity))
                        // Logs the registration event with the id, name, feel type, gender and
                        // UUID gathered above.
                        FAUtil.addFAnalyticsEventLog(mFirebaseAnalytics!!, FAUtil.EVENT_NAME.USER_REGIST, FAUtil.EVENT_DETAIL.USER_REGIST, bundle)

                        ActionHistoryUtil.addAction(ActionHistoryUtil.ACTION_NAME.first_register_login, "")
                        // Set before the handler runs, so onPostExecute leaves the controls alone
                        // once the server has accepted the registration.
                        succeeded = true

                        if (handler != null) {
                            handler!!.invoke()
                        }
                    } else {
                        LogUtils.outd(TAG, "RegTask-Api", "ユーザ登録（失敗）-----ApiStatus: ", "" + status)
                    }
                    LogUtils.outd(TAG, "RegTask-Api", "ユーザ登録-----Response: ", "" + responseJsonStr)
                } else {
                    LogUtils.outd(TAG, "RegTask-Api", "ユーザ登録（失敗）-----HttpStatusCode: ", "" + responseCode)
                }
            } catch (e: ProtocolException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return null
        }

        /**
         * Runs on the main thread. Views are looked up by id with safe calls because only one
         * screen's buttons exist in the current layout.
         */
        override fun onPostExecute(result: Void?) {
            // On failure the controls are restored so the user can send the request again.
            if (!succeeded) {
                progressBar?.visibility = View.GONE
                findViewById<View>(R.id.name_confirm)?.isEnabled = isCanGoNextToFeelSelectedView
                // malestart and malemood are enabled again whatever their state was before the
                // request.
                findViewById<View>(R.id.malestart)?.isEnabled = true
                findViewById<View>(R.id.malemood)?.isEnabled = true
            }
        }

    }

    override fun onCheckedChanged(group: TableRadioGroup, checkedId: Int) {
        // checkedId comes from the group, and any checked button enables start; startButton must
        // already be set by setMoodMaleScreenContent.
        val button = findViewById<View>(checkedId) as RadioButton
        startButton!!.isEnabled = button.text != null
    }

    /**
     * For a checked feelN button it loads the server image for categoryInfos[N] into the
     * background view and stores feel type N. For example, feel3 loads category 3's image and
     * stores 3. Clicks that leave the button unchecked change nothing.
     */
    fun onRadioButtonClickedMale(view: View) {
        val checked = (view as RadioButton).isChecked
        val baseImageURL = ServerConfig.IMG_FEEL_LINK
        val imageView = findViewById<View>(R.id.guide_feel_bgImgView) as ImageView

        when (view.getId()) {
            R.id.feel0 -> if (checked) {
                // Each case shows its own local drawable while loading and if the load fails,
                // caches at every disk level and asks for high priority.
                val requestOptions = RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.img_feel_f1)
                    .error(R.drawable.img_feel_f1)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH)
                // Glide.with(application) ties the request to the application lifecycle rather
                // than to this activity's lifecycle.
                Glide.with(application)
                    .load(baseImageURL + categoryInfos!![0].categoryImage!!)
                    .apply(requestOptions)
                    .into(imageView)
                UserDetailInfo.setFeelType(0)
            }

            R.id.feel1 -> if (checked) {
                val requestOptions = RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.img_feel_f2)
                    .error(R.drawable.img_feel_f2)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH)
                Glide.with(application)
                    .load(baseImageURL + categoryInfos!![1].categoryImage!!)
                    .apply(requestOptions)
                    .into(imageView)
                UserDetailInfo.setFeelType(1)
            }

            R.id.feel2 -> if (checked) {
                val requestOptions = RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.img_feel_f3)
                    .error(R.drawable.img_feel_f3)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH)
                Glide.with(application)
                    .load(baseImageURL + categoryInfos!![2].categoryImage!!)
                    .apply(requestOptions)
                    .into(imageView)
                UserDetailInfo.setFeelType(2)
            }

            R.id.feel3 -> if (checked) {
                val requestOptions = RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.img_feel_f4)
                    .error(R.drawable.img_feel_f4)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH)
                Glide.with(application)
                    .load(baseImageURL + categoryInfos!![3].categoryImage!!)
                    .apply(requestOptions)
                    .into(imageView)
                UserDetailInfo.setFeelType(3)
            }

            R.id.feel4 -> if (checked) {
                val requestOptions = RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.img_feel_f5)
                    .error(R.drawable.img_feel_f5)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH)
                Glide.with(application)
                    .load(baseImageURL + categoryInfos!![4].categoryImage!!)
                    .apply(requestOptions)
                    .into(imageView)
                UserDetailInfo.setFeelType(4)
            }

            R.id.feel5 -> if (checked) {
                val requestOptions = RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.img_feel_f6)
                    .error(R.drawable.img_feel_f6)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH)
                Glide.with(application)
                    .load(baseImageURL + categoryInfos!![5].categoryImage!!)
                    .apply(requestOptions)
                    .into(imageView)
                UserDetailInfo.setFeelType(5)
            }
        }
    }

    /**
     * Only disables the start button; no listener is attached to the group or the button here.
     */
    private fun setMoodFemaleScreenContent() {
        val group = findViewById<View>(R.id.femalemood) as TableRadioGroup
        val button = findViewById<View>(R.id.femalestart) as Button
        button.isEnabled = false
    }

    /**
     * Maps feel6 to feel11 onto local images m1 to m6 and feel types 0 to 5. For example, feel9
     * shows img_feel_m4 and stores 3. The feel type is set even when the click leaves the button
     * unchecked.
     */
    fun onRadioButtonClickedFemale(view: View) {
        val checked = (view as RadioButton).isChecked

        when (view.getId()) {
            R.id.feel6 -> {
                if (checked) (findViewById<View>(R.id.femalemoodimg) as ImageView).setImageResource(R.drawable.img_feel_m1)
                UserDetailInfo.setFeelType(0)
            }

            R.id.feel7 -> {
                if (checked) (findViewById<View>(R.id.femalemoodimg) as ImageView).setImageResource(R.drawable.img_feel_m2)
                UserDetailInfo.setFeelType(1)
            }

            R.id.feel8 -> {
                if (checked) (findViewById<View>(R.id.femalemoodimg) as ImageView).setImageResource(R.drawable.img_feel_m3)
                UserDetailInfo.setFeelType(2)
            }

            R.id.feel9 -> {
                if (checked) (findViewById<View>(R.id.femalemoodimg) as ImageView).setImageResource(R.drawable.img_feel_m4)
                UserDetailInfo.setFeelType(3)
            }

            R.id.feel10 -> {
                if (checked) (findViewById<View>(R.id.femalemoodimg) as ImageView).setImageResource(R.drawable.img_feel_m5)
                UserDetailInfo.setFeelType(4)
            }

            R.id.feel11 -> {
                if (checked) (findViewById<View>(R.id.femalemoodimg) as ImageView).setImageResource(R.drawable.img_feel_m6)
                UserDetailInfo.setFeelType(5)
            }
        }
    }

    // Generates a new UUID, stores it in preferences and keeps it as the current identity
    fun getIdentity(): String {
        // The preferences file and the key inside it both use NotificationActivity.UUID_KEY.
        val pref = application.getSharedPreferences(NotificationActivity.UUID_KEY, Context.MODE_PRIVATE)
        // A new random UUID is made on every call, so each attempt, retries included, sends a
        // different id and overwrites the stored one.
        identity = UUID.randomUUID().toString()
        val editor = pref.edit()
        editor.putString(NotificationActivity.UUID_KEY, identity)
        // commit writes synchronously, so the id is stored before the request map reads it.
        editor.commit()
        return identity!!
    }

    companion object {
        /**
         * The tag passed to every LogUtils call in this class.
         */
        private var TAG = "NavigationActivity"

        private val returnResultId: String? = null
        private val returnResultFree = 0
        private val returnResultUserType = 0

        /**
         * Names the preferences file that holds the saved screen id.
         */
        private var prefName = "MY_PREF"

        /**
         * Kept in the companion, so it is shared by every instance of this activity within the
         * process and outlives activity recreation; getIdentity sets it and RegTask reads it.
         */
        var identity: String? = null
    }
}

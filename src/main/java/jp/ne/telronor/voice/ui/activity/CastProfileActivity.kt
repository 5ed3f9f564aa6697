/*
 * Shows one cast member's profile, starting from the serialized bean passed in the launching
 * Intent and then filling each section from its own server request: free points, sub icons, voice
 * gallery, weekly schedule, detailed answers, diary and reviews. onCreate must run setParam first,
 * because every later step reads the fields it copies out of the bean. The call button's
 * appearance and action are decided together: initView stores a drawable id in telIconResID, and
 * the click handler branches on that same id. A single MediaPlayer is shared by the three
 * voice-gallery slots, and the diary adapter can stop it through sendVoiceClick. The companion
 * object holds roomId, point, followFlg and updateTelIcon, so these values are shared by every
 * instance of the screen.
 */
package jp.ne.telronor.voice.ui.activity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaPlayer
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bigkoo.alertview.OnItemClickListener
import com.bumptech.glide.Glide
import com.google.firebase.analytics.FirebaseAnalytics
import com.rd.PageIndicatorView
import com.rd.draw.controller.DrawController

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.CastProfileImageAdapter
import jp.ne.telronor.voice.adapter.DiaryAdapter
import jp.ne.telronor.voice.adapter.ReviewAdapter
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.extension.CustomPager
import jp.ne.telronor.voice.info.CastProfileBean
import jp.ne.telronor.voice.info.DiaryInfo
import jp.ne.telronor.voice.info.ReviewInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.BaseAsyncTask
import jp.ne.telronor.voice.task.FollowBackgroundTask
import jp.ne.telronor.voice.task.GetDiaryTask
import jp.ne.telronor.voice.task.GetReviewTask
import jp.ne.telronor.voice.task.GetUserStatusTask
import jp.ne.telronor.voice.task.ReportAddTask
import jp.ne.telronor.voice.task.UnFollowTask
import jp.ne.telronor.voice.ui.fragment.MypageFragment
import jp.ne.telronor.voice.ui.fragment.VoiceGalleryInfo
import jp.ne.telronor.voice.ui.fragment.dialog.BaseCallbackDialogFragment
import jp.ne.telronor.voice.ui.fragment.dialog.GuideToAuthDialogFragment
import jp.ne.telronor.voice.ui.fragment.dialog.ReportDialogFragment
import jp.ne.telronor.voice.ui.fragment.dialog.TutorialDialogFragment
import jp.ne.telronor.voice.ui.manager.MediaManager
import jp.ne.telronor.voice.ui.view.CastScheduleListView
import jp.ne.telronor.voice.ui.view.NonScrollRecyclerView
import jp.ne.telronor.voice.utils.ActionHistoryUtil
import jp.ne.telronor.voice.utils.CastImageOutlineProvider
import jp.ne.telronor.voice.utils.DiaryUtil
import jp.ne.telronor.voice.utils.FAUtil
import jp.ne.telronor.voice.utils.Flags

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The class acts as listener for the report dialog's two buttons and for the diary adapter's
 * callbacks. Its OnItemClickListener method is empty.
 */
class CastProfileActivity : BaseActivity(),
    OnItemClickListener,
    ReportDialogFragment.PositiveButtonListener,
    ReportDialogFragment.NegativeButtonListener,
    DiaryAdapter.PosListener {
    //region Variables
    private val TAG = "CastProfileActivity"
    /**
     * This instance is created in onCreate and used by the follow handler to log follow and
     * unfollow events.
     */
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    private var messageLayout: ConstraintLayout? = null
    private var voiceGalleryLayout: RelativeLayout? = null
    private var profileLayout: LinearLayout? = null
    var scrollView: ScrollView? = null
    private var mReportDialogShown = false
    private var isPlaying: Boolean? = false
    /**
     * This holds the last stop flag that the diary adapter passed to sendVoiceClick.
     */
    private var isStop: Boolean? = false
    private var ponelinetext: TextView? = null
    private var tagOne: TextView? = null
    private var tagTwo: TextView? = null
    private var tagThree: TextView? = null
    private var report: TextView? = null
    private var toolbar: Toolbar? = null
    private var castStateImg: ImageView? = null
    private var onoffline: ImageView? = null
    private var ptitle: TextView? = null

    // DBに登録されたCastのid
    private var castId: String? = null

    // キャストの写真表示用リスト
    private val backImgList: MutableList<ImageView> = ArrayList()

    // 通話ボタン
    private var voiceChatTransition: ImageView? = null
    private var textChatTransition: ImageView? = null
    /**
     * initView stores the drawable id chosen for the call button here, and the call button's click
     * handler branches on it. It stays 0 until initView has run, and a 0 matches none of the
     * handler's branches.
     */
    private var telIconResID = 0
    /**
     * This is the gallery slot whose voice is currently loaded in mediaPlayer. It is null when no
     * slot is playing.
     */
    var currentVoiceGallery: VoiceGalleryInfo? = null
    /**
     * This is true from the start of onCreate until the free-point callback runs. While it is
     * true, finish() returns without closing the screen.
     */
    var isLoading = false

    // フォローボタン
    private var followButton: Button? = null
    private var pb: ProgressBar? = null
    /**
     * This count and the average below come from the bean. onCreate shows the count as text and
     * rounds the average into a number of filled stars.
     */
    private var reviewCount: Int? = null
    private var reviewPoint: Double? = null

    // ボイス再生用
    var mediaPlayer: MediaPlayer? = null
    private var diaryList: NonScrollRecyclerView? = null
    private var reviewList: ListView? = null
    var diaryAdapter: DiaryAdapter? = null
    var reviewAdapter: ReviewAdapter? = null
    /**
     * This list backs DiaryAdapter directly. createDiaryInfos only appends to it and notifies the
     * adapter of each inserted row.
     */
    private val diaryInfos = ArrayList<DiaryInfo>()

    // DBの登録情報
    private var icon: String? = null
    private var iconType: String? = null
    private var bgImg: String? = null
    private var bgType: String? = null
    private var spclSituation: String? = null
    private var tag1: String? = null
    private var tag2: String? = null
    private var tag3: String? = null
    private var pointFlg: String? = null
    private var introText: String? = null
    private var loginFlg: String? = null
    private var onelineText: String? = null
    private var name: String? = null
    private var voice: String? = null
    private var loginTime: String? = null
    private var reportComment: String? = null
    /**
     * goTelView declares a local with the same name, so that local, not this field, holds the
     * fetched status.
     */
    private var userStatus = 0
    /**
     * This guards setLayout so that its repeating refresh is started only by the first diary
     * callback.
     */
    private var isSet = false
    /**
     * Both the online-indicator blink loop and the diary refresh loop post to this handler.
     * onDestroy removes every pending callback, which ends both loops.
     */
    private val uiHandler = Handler()
    /**
     * This is this screen's own follow state. The companion followFlg is reset from it at the
     * start of every click.
     */
    private var mFollowFlg = false
    private var userType: String? = null

    // ボイスギャラリー
    private var voiceGalleryInfo: MutableList<VoiceGalleryInfo> = ArrayList()
    private var voiceGalleryConstraint: ConstraintLayout? = null
    //endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flag is raised before any view exists, so back navigation through finish() is
        // ignored until the point request has answered.
        isLoading = true
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        setContentView(R.layout.activity_cast_profile)

        // Intentから値を受け取る
        val intent = intent
        // setParam must run before anything below, since castId, pointFlg, reviewPoint and the other
        // profile fields are read from it.
        setParam(intent)
        // castId is already set here because setParam ran on the line above.
        ActionHistoryUtil.addAction(ActionHistoryUtil.ACTION_NAME.prof_view, castId.toString())

        //チャットルームのルームIDを作成
        val meId = UserDetailInfo.userId.toInt()
        // castId comes from the castInfo extra and must be a non-null numeric string, otherwise this
        // line throws.
        val youId = castId!!.toInt()

        // The chat room id puts the smaller numeric id first, so both participants build the same
        // key. For example, user 12 viewing cast 7 gets "7_12", and cast 7 viewing user 12 gets
        // the same value. When the two ids are equal, neither branch runs and the companion roomId
        // keeps whatever value it already had.
        if (meId < youId) {
            roomId = "${UserDetailInfo.userId}_${castId}"
        } else if (meId > youId) {
            roomId = "${castId}_${UserDetailInfo.userId}"
        }

        toolbar = findViewById(R.id.user_toolbar)
        ptitle = findViewById(R.id.profiletitle)
        castStateImg = findViewById(R.id.onoffline)
        tagOne = findViewById(R.id.tagone)
        tagTwo = findViewById(R.id.tagtwo)
        tagThree = findViewById(R.id.tagthree)
        ponelinetext = findViewById(R.id.ponelinetext)
        voiceChatTransition = findViewById(R.id.voice_chat)
        onoffline = findViewById(R.id.cast_profile_onoffline)
        // The indicator stays hidden until setTelIcon decides from loginFlg whether to show it.
        onoffline!!.visibility = View.INVISIBLE

        // リストが肥大化しないようにクリアしてadd
        backImgList.clear()
        // The index in this list is the image slot. Slot 0 is the main icon loaded below. Slots 1
        // and 2 are filled by sub icons, using the sub_type value as the index.
        backImgList.add(ImageView(this))
        backImgList.add(ImageView(this))
        backImgList.add(ImageView(this))

        // A pointFlg of "1" selects the point-call caption and tint. Every other value, null
        // included, selects the coin-call caption and tint.
        if (pointFlg == "1") {
            findViewById<TextView>(R.id.point_view_text).text = "無料ポイントでお話しできます"
            findViewById<TextView>(R.id.point_view_text).setTextColor(getColor(R.color.cast_profile_tel_point))
            findViewById<ImageView>(R.id.point_view_bg).backgroundTintList =
                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.cast_profile_tel_point))
        } else {
            findViewById<TextView>(R.id.point_view_text).text = "コイン通話を受け付けています"
            findViewById<TextView>(R.id.point_view_text).setTextColor(getColor(R.color.cast_profile_tel_coin))
            findViewById<ImageView>(R.id.point_view_bg).backgroundTintList =
                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.cast_profile_tel_coin))
        }

        // For example, a reviewCount of 12 produces "(12件)".
        findViewById<TextView>(R.id.review_count_textview).text = "($reviewCount" + "件)"
        // Math.round rounds to the nearest integer with halves going up, so 3.5 gives four stars
        // and 3.4 gives three. reviewPoint must not be null here.
        val evaluate = Math.round(reviewPoint!!).toDouble() // 星の数
        val imageViewList = ArrayList<View>()
        imageViewList.add(findViewById(R.id.review_star_1))
        imageViewList.add(findViewById(R.id.review_star_2))
        imageViewList.add(findViewById(R.id.review_star_3))
        imageViewList.add(findViewById(R.id.review_star_4))
        imageViewList.add(findViewById(R.id.review_star_5))

        var i = 0
        val length = imageViewList.size
        while (i < length) {
            // Stars past the rounded score get a gray tint and the others a transparent tint. With
            // a score of 3, indexes 0 to 2 become transparent and indexes 3 and 4 become gray.
            if (i + 1 > evaluate.toInt()) {
                (imageViewList[i] as ImageView).backgroundTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(this, android.R.color.darker_gray))
            } else {
                (imageViewList[i] as ImageView).backgroundTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(this, android.R.color.transparent))
            }
            ++i
        }

        findViewById<ImageView>(R.id.cast_profile_info_bg).apply {
            // viewに丸みをつける
            outlineProvider = CastImageOutlineProvider()
            clipToOutline = true
        }

        // 改行を<br>に変換
        val intro =
            introText?.replace("\n", "<br>")
        // <br>を改行に変換
        findViewById<TextView>(R.id.cast_profile_intro).text =
            HtmlCompat.fromHtml(intro!!, HtmlCompat.FROM_HTML_MODE_COMPACT)

        pb = findViewById(R.id.review_progress)
        pb!!.visibility = View.GONE

        // The URL prefix depends on iconType. Any other iconType leaves imgPath as the initial
        // empty string.
        var imgPath = ""
        if (iconType == Flags.ImgType.Default.value) {
            imgPath = ServerConfig.DEF_IMG_URL + icon!!
        } else if (iconType == Flags.ImgType.Upload.value) {
            imgPath = ServerConfig.UPLOAD_IMG_LINK + icon!!
        }
        // The main icon goes into slot 0, which later becomes the first page of the image pager.
        val image: ImageView = backImgList[0]
        Glide.with(this)
            .load(imgPath)
            .into(image)

        ptitle!!.text = name
        tagOne!!.text = tag1
        tagTwo!!.text = tag2
        tagThree!!.text = tag3
        // This first call starts the blink loop whenever loginFlg is the active value.
        setTelIcon(true)
        ponelinetext!!.text = onelineText
        toolbar!!.setNavigationIcon(R.drawable.ic_btn_arrow_w)
        toolbar!!.setNavigationOnClickListener { finish() }
        scrollView = findViewById(R.id.profile_info)
        followButton = findViewById(R.id.btnFollow)
        // The initial drawable comes from the companion followFlg, which setParam copied from the
        // bean.
        followButton!!.setBackgroundResource(if (!followFlg) R.drawable.btn_cast_follow else R.drawable.btn_cast_following)
        followButton!!.setOnClickListener {
            // The companion flag is shared by every instance of this screen, so each click resets
            // it from this screen's mFollowFlg before choosing between follow and unfollow.
            followFlg = mFollowFlg
            val params = HashMap<String, String?>()
            params["followers"] = UserDetailInfo.userId
            params["following"] = castId
            // The task and its URL follow the state before the click. If the cast is not followed,
            // FollowBackgroundTask posts to FOLLOW_URL, the button switches to the following
            // drawable and mFollowFlg becomes true. The next click then runs UnFollowTask. The
            // button and the flag change at once, without waiting for the server's reply.
            val task: AsyncTask<String, Void, Void> = when (followFlg) {
                false -> FollowBackgroundTask(params)
                true -> UnFollowTask(params)
            }
            task.execute(if (followFlg) ServerConfig.UN_FOLLOW_URL else ServerConfig.FOLLOW_URL)
            followButton!!.setBackgroundResource(if (followFlg) R.drawable.btn_cast_follow else R.drawable.btn_cast_following)
            mFollowFlg = !followFlg
            // Only follow clicks go into the action history. Unfollows are recorded only by the
            // analytics event below.
            if (!followFlg) {
                ActionHistoryUtil.addAction(
                    ActionHistoryUtil.ACTION_NAME.prof_follow,
                    castId.toString()
                )
            }

            // FirebaseAnalytics フォロー処理
            val params_fol = Bundle()
            params_fol.putString(
                FAUtil.EVENT_PARAM.USER_ID,
                FAUtil.setStr(UserDetailInfo.userId)
            )
            params_fol.putString(
                FAUtil.EVENT_PARAM.USER_NAME,
                FAUtil.setStr(UserDetailInfo.userName)
            )
            params_fol.putString(
                FAUtil.EVENT_PARAM.USER_TYPE,
                FAUtil.setStr(UserDetailInfo.userType)
            )
            params_fol.putString(
                FAUtil.EVENT_PARAM.GENDER,
                FAUtil.setInt(UserDetailInfo.userGender)
            )
            params_fol.putString(
                FAUtil.EVENT_PARAM.USER_FEEL,
                FAUtil.setInt(UserDetailInfo.feelType)
            )
            params_fol.putString(
                FAUtil.EVENT_PARAM.TARGET_USER_ID,
                FAUtil.setStr(castId)
            )
            params_fol.putString(
                FAUtil.EVENT_PARAM.TARGET_USER_NAME,
                FAUtil.setStr(name)
            )

            // The event name and detail are chosen from the state before the click, so a click
            // that starts a follow logs FOLLOW.
            FAUtil.addFAnalyticsEventLog(
                mFirebaseAnalytics!!,
                if (!followFlg) FAUtil.EVENT_NAME.FOLLOW else FAUtil.EVENT_NAME.UNFOLLOW,
                if (!followFlg) FAUtil.EVENT_DETAIL.FOLLOW else FAUtil.EVENT_DETAIL.UNFOLLOW,
                params_fol
            )
        }
        report = findViewById(R.id.cast_report)
        // The underline flag is added to the existing paint flags instead of replacing them.
        report!!.paintFlags = report!!.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        report!!.setOnClickListener {
            showReportDialogIfNeeded()
        }
        textChatTransition = findViewById(R.id.text_chat)
        textChatTransition!!.setOnClickListener {
            // The extra value records whether the viewer has a registered phone number when the
            // chat button is pressed.
            val addInfo = if (UserDetailInfo.getTelNumber() != "") "telnumber_registered" else "no_registration"
            ActionHistoryUtil.addAction(
                ActionHistoryUtil.ACTION_NAME.prof_chat_button,
                castId.toString(),
                addInfo
            )
            // canGoTelView gates chat with the same rules as calling. A viewer who passes none of
            // its checks sees the phone-auth guide instead of the chat screen.
            if (canGoTelView()) {
                val intent = Intent(this, ChatActivity::class.java)
                intent.putExtra("lastsenderid", castId)
                intent.putExtra("lastsendername", name)
                intent.putExtra("lastsenderimg", icon)
                intent.putExtra("lastsenderimgtype", iconType)
                intent.putExtra("profileroomid", roomId)
                intent.putExtra("usertype", userType)
                // The "userstatus" extra carries loginTime, not a login flag.
                intent.putExtra("userstatus", loginTime)
                startActivity(intent)
            } else {
                showGuideAuthPopup()
            }
        }

        voiceChatTransition!!.setOnClickListener {
            val addInfo = if (UserDetailInfo.getTelNumber() != "") "telnumber_registered" else "no_registration"
            ActionHistoryUtil.addAction(
                ActionHistoryUtil.ACTION_NAME.prof_call_button,
                castId.toString(),
                addInfo
            )
            // The drawable that initView chose decides the action. btn_tel_normal_on goes through
            // tutorial 3 to the call screen. btn_tel_free shows the auth guide. btn_tel_coin opens
            // the coin purchase screen for a result. Any other id, such as 0 before initView has
            // run, does nothing.
            when (telIconResID) {
                R.drawable.btn_tel_normal_on -> showTutorial3()
                R.drawable.btn_tel_free -> showGuideAuthPopup()
                R.drawable.btn_tel_coin -> {
                    // コイン購入画面を出す
                    val intent = Intent(applicationContext, BuyCoinActivity::class.java)
                    intent.putExtra("fromCastProfile", true)
                    // A RESULT_OK reply with this request code makes onActivityResult set
                    // updateTelIcon, so onResume recalculates the button.
                    startActivityForResult(intent, REQUESTCODE_BUYCOIN)
                }
            }
        }

        messageLayout = findViewById(R.id.message)
        voiceGalleryLayout = findViewById(R.id.voice_gallery)
        profileLayout = findViewById(R.id.profile_message)
        // setThemeColor writes to the three layouts and the toolbar assigned above, so this call
        // must come after them. The color read here is the shared MypageFragment value;
        // setDetailProfileView replaces it once the detailed profile arrives.
        setThemeColor(MypageFragment.themeColor)

        // 無料ポイントを取得する
        val getPointUrl = ServerConfig.POINT_GET_URL + "user_id=" + UserDetailInfo.userId
        val pointTask = BaseAsyncTask(this, getPointUrl)
        pointTask.setOnCallBack(object : BaseAsyncTask.CallBackTask() {
            override fun CallBack(json: JSONObject?) {
                // 取得したポイントで通話ボタンを更新
                if (json != null) {
                    point = json.getInt("result")
                }
                initView()
                isLoading = false
            }
        })
        pointTask.execute()

        // These requests are all started without waiting for one another, so their callbacks can
        // fill the sections in any order.
        initSubIcon()
        initVoiceGallery()
        initSchedule()
        initDetailProfile()
        initDiary()
        initReview()
    }

    //region Lifecycle
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return from the coin purchase screen sets the flag. A return from
        // TelAuthActivity is not handled here.
        if (resultCode == RESULT_OK) {
            // コイン購入時、通話ボタンを更新させる
            if (requestCode == REQUESTCODE_BUYCOIN) {
                updateTelIcon = true
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding happens here rather than in onActivityResult, and the flag is cleared so that
        // later resumes do not rebuild again.
        if (updateTelIcon) {
            initView()
            updateTelIcon = false
        }
    }

    override fun onPause() {
        super.onPause()
        // MediaManager's player is released whenever the screen pauses. The gallery player is
        // released only in onDestroy.
        MediaManager.release()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing the gallery player and the diary voice, and then removing every pending
        // handler callback, stops both repeating loops after the screen is gone.
        releaseMediaPlayer()
        diaryAdapter?.closeVoice()
        uiHandler.removeCallbacksAndMessages(null)
    }
    //endregion

    override fun callbackClickImg(imgUrl: String?) {

    }

    /**
     * The viewer may chat or call when any one check passes: they are a cast, hold at least 150
     * coins, have a registered phone number, or have a purchased flag of "1". The order of the
     * checks does not change the result.
     */
    private fun canGoTelView(): Boolean {
        if (UserDetailInfo.castFlag == "1") {
            return true
        }
        if (UserDetailInfo.coinCount >= 150) {
            return true
        }
        if (UserDetailInfo.getTelNumber() != "") {
            return true
        }
        if (UserDetailInfo.purchased == "1") {
            return true
        }
        return false
    }

    /**
     * The cast's current status is fetched first so the call screen receives fresh login_flag and
     * point_flg values rather than the bean's copies. A failed request shows a non-cancelable
     * error alert, and the call screen does not open.
     */
    private fun goTelView() {
        // 相手のステータスを取得してから通話画面へ
        val ngTask = GetUserStatusTask(castId)
        ngTask.setOnCallBack(object : GetUserStatusTask.CallBackTask() {
            override fun CallBack(json: JSONObject) {
                // Both getString calls below throw if the result object lacks either key.
                val userStatus = json.getJSONObject("result")
                val intent = Intent(this@CastProfileActivity, VoiceActivity::class.java)
                intent.putExtra("name", name)
                intent.putExtra("img", icon)
                intent.putExtra("imgtype", iconType)
                intent.putExtra("receiveid", castId)
                intent.putExtra("usertype", userType)
                intent.putExtra("userstatus", userStatus.getString("login_flag"))
                intent.putExtra("point_flg", userStatus.getString("point_flg"))
                intent.putExtra("freecall", UserDetailInfo.freeTime)
                startActivity(intent)
            }
        })
        ngTask.setFailedCallback(object : GetUserStatusTask.CallBackTask() {
            override fun CallBack(json: JSONObject) {
                val alert = AlertDialog.Builder(this@CastProfileActivity)
                alert.setCancelable(false)
                    .setTitle("")
                    .setMessage("通信エラーが発生しました")
                    .setPositiveButton("OK") { _, _ -> }
                    .show()
            }
        })
        ngTask.execute()
    }

    /**
     * Tutorial 2 is skipped for casts and for viewers who have already confirmed it. Only the
     * submit button marks it as seen, so cancelling lets it appear again the next time initView
     * runs.
     */
    private fun showTutorial2() {
        if (UserDetailInfo.castFlag == "1") {
            return
        }
        if (UserDetailInfo.tutorial2) {
            return
        }
        val arg = Bundle()
        arg.putString("tutorial_type", "2")
        val dialog = TutorialDialogFragment.newInstance(arg)
        dialog.setOnCallBack(object : BaseCallbackDialogFragment.Callback {
            override fun onClickSubmit() {
                dialog.dismiss()
                UserDetailInfo.tutorial2 = true
            }

            override fun onClickCancell() {}
        })
        val ft = supportFragmentManager.beginTransaction()
        ft.add(dialog, "tutorial2")
        // commitAllowingStateLoss lets the dialog be added even after state has been saved.
        // initView, which calls this method, can run from a network callback or from onResume.
        ft.commitAllowingStateLoss()
    }

    /**
     * Casts, viewers who have already seen tutorial 3, and viewers who fail canGoTelView all go
     * straight to goTelView. The rest see the tutorial first and reach goTelView only after
     * pressing submit, which also marks it as seen.
     */
    private fun showTutorial3() {
        if (UserDetailInfo.castFlag == "1") {
            goTelView()
            return
        }
        if (UserDetailInfo.tutorial3) {
            goTelView()
            return
        }
        if (!canGoTelView()) {
            goTelView()
            return
        }
        val arg = Bundle()
        arg.putString("tutorial_type", "3")
        val dialog = TutorialDialogFragment.newInstance(arg)
        dialog.setOnCallBack(object : BaseCallbackDialogFragment.Callback {
            override fun onClickSubmit() {
                dialog.dismiss()
                UserDetailInfo.tutorial3 = true
                goTelView()
            }

            override fun onClickCancell() {}
        })
        val ft = supportFragmentManager.beginTransaction()
        ft.add(dialog, "tutorial3")
        ft.commitAllowingStateLoss()
    }

    /**
     * Submitting the guide opens TelAuthActivity with REQUESTCODE_TEL_AUTH. Cancelling leaves the
     * screen unchanged.
     */
    private fun showGuideAuthPopup() {
        // 認証案内ダイアログ
        val arg = Bundle()
        val dialog = GuideToAuthDialogFragment.newInstance(arg)
        dialog.setOnCallBack(object : BaseCallbackDialogFragment.Callback {
            override fun onClickSubmit() {
                // 認証画面を出す
                dialog.dismiss()
                val intent = Intent(applicationContext, TelAuthActivity::class.java)
                startActivityForResult(intent, REQUESTCODE_TEL_AUTH)
            }

            override fun onClickCancell() {}
        })
        val ft = supportFragmentManager.beginTransaction()
        ft.add(dialog, "dialog")
        ft.commitAllowingStateLoss()
    }

    /**
     * The dialog is shown every time. Its positive button reaches onPositiveButtonClick through
     * the listener interfaces this activity implements.
     */
    private fun showReportDialogIfNeeded() {
        mReportDialogShown = true
        val dialog = ReportDialogFragment.newInstance(null, null)
        dialog.show(supportFragmentManager, ReportDialogFragment::class.java.name)
    }

    fun initView() {
        //通話ボタンの画像の取得
        showTutorial2()
        // When a cast views another cast's profile, both buttons get their off images and are
        // disabled. telIconResID is not assigned in this branch.
        if (UserDetailInfo.userType == Flags.UserType.Cast.value && userType == UserDetailInfo.userType) {
            voiceChatTransition!!.setImageResource(R.drawable.btn_tel_normal_off)
            voiceChatTransition!!.isEnabled = false
            textChatTransition!!.setImageResource(R.drawable.btn_stamp_p_off)
            textChatTransition!!.isEnabled = false
        } else {
            // 通話時のアイコンを決定
            if (pointFlg == "1") {
                telIconResID = if (((UserDetailInfo.coinCount + point) >= 150)) {
                    R.drawable.btn_tel_normal_on
                } else if (UserDetailInfo.getTelNumber() != "") {
                    R.drawable.btn_tel_coin
                } else {
                    R.drawable.btn_tel_free
                }
            } else if (UserDetailInfo.purchased == "1") {
                if (((UserDetailInfo.coinCount + point) >= 150)) {
                    telIconResID = R.drawable.btn_tel_normal_on
                } else {
                    telIconResID = R.drawable.btn_tel_coin
                }
            } else {
                telIconResID = R.drawable.btn_tel_coin
            }
            voiceChatTransition!!.setImageResource(telIconResID)
        }
    }

    /**
     * The extra must hold a CastProfileBean, because a missing extra makes the non-null cast
     * throw. The follow state is copied into both the shared companion flag and this screen's
     * mFollowFlg.
     */
    private fun setParam(intent: Intent) {
        val cast = intent.getSerializableExtra("castInfo") as CastProfileBean
        castId = cast.id
        name = cast.name
        introText = cast.introText
        icon = cast.icon
        iconType = cast.iconType
        bgImg = cast.bgImg
        bgType = cast.bgType
        followFlg = cast.isFollowFlg
        mFollowFlg = cast.isFollowFlg
        loginFlg = cast.loginFlg
        userType = cast.userType
        onelineText = cast.onelineText
        tag1 = cast.tag1
        tag2 = cast.tag2
        tag3 = cast.tag3
        spclSituation = cast.spclSituation
        loginTime = cast.loginTime
        voice = cast.voice
        pointFlg = cast.pointFlg
        reviewCount = cast.reviewCount
        reviewPoint = cast.reviewPoint
    }

    /**
     * The ListView is made non-focusable so it does not take focus away from the surrounding
     * layout. Parsed reviews are appended to the adapter, and the "more" button opens the full
     * list in ReviewActivity.
     */
    private fun initReview() {
        // 口コミ一覧追加
        reviewList = findViewById(R.id.profile_review)
        reviewAdapter = ReviewAdapter(this)
        reviewList!!.adapter = reviewAdapter
        reviewList!!.isFocusable = false
        val reviewURL = ServerConfig.GET_REVIEW_INFO + "uid=" + castId + "&from=profile"
        val task = GetReviewTask(reviewURL)
        task.setOnCallBack(object : GetReviewTask.CallBackTask() {
            override fun CallBack(result: String) {
                super.CallBack(result)
                reviewAdapter!!.addAll(createReviewInfos(result))
                reviewAdapter!!.notifyDataSetChanged()
            }
        })
        task.execute()

        //口コミもっと見るを呼ぶ
        findViewById<View>(R.id.more_review_btn).apply {
            setOnClickListener {
                ActionHistoryUtil.addAction(
                    ActionHistoryUtil.ACTION_NAME.prof_tab,
                    "review"
                )
                val reviewIntent = Intent(baseContext, ReviewActivity::class.java)
                reviewIntent.putExtra("id", castId)
                reviewIntent.putExtra("from", "reviewMore")
                startActivity(reviewIntent)
            }
        }
    }

    /**
     * A null string, a non-success status or a parse failure all return a list without error. On a
     * parse failure the list keeps the reviews read before the failure. For example, if entry 2 of
     * 3 lacks "mark", only entry 0 is returned.
     */
    fun createReviewInfos(json_string: String?): ArrayList<ReviewInfo> {
        val reviewInfos = ArrayList<ReviewInfo>()
        try {
            if (json_string == null)
                return reviewInfos

            val jsonObj = JSONObject(json_string)
            val status = jsonObj.getInt("status")
            if (status == Flags.Status.Success.value) {
                val result = jsonObj.getJSONArray("result")
                val cnt = result.length()
                var i = 0
                while (i < cnt) {
                    val jsonObject = result.getJSONObject(i)
                    val mark = jsonObject.getString("mark")
                    val review_text = jsonObject.getString("review_text")
                    val reviewInfo = ReviewInfo()
                    reviewInfo.evaluate = mark
                    reviewInfo.reviewComments = review_text
                    reviewInfos.add(reviewInfo)
                    ++i
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return reviewInfos
    }

    /**
     * キャスト出勤スケジュール
     */
    private fun initSchedule() {
        // The callback requires a non-null response with a "result" array, because it applies !!
        // to the extracted array.
        val scheduleUrl = ServerConfig.SCHEDULE_URL + "?cast_id=" + castId
        val baseAsyncTask = BaseAsyncTask(this, scheduleUrl)
        baseAsyncTask.setOnCallBack(object : BaseAsyncTask.CallBackTask() {
            override fun CallBack(json: JSONObject?) {
                val data = json?.getJSONArray("result")
                setScheduleView(data!!)
            }
        })
        baseAsyncTask.execute()
    }

    /**
     * 出勤表表示
     * @param data data
     */
    private fun setScheduleView(data: JSONArray) {
        // The eight rows show eight consecutive days, beginning with today on the Asia/Tokyo
        // calendar.
        val viewList = ArrayList<CastScheduleListView>()
        val nothingText = findViewById<TextView>(R.id.schedule_nothing)
        viewList.add(findViewById(R.id.schedule_view1))
        viewList.add(findViewById(R.id.schedule_view2))
        viewList.add(findViewById(R.id.schedule_view3))
        viewList.add(findViewById(R.id.schedule_view4))
        viewList.add(findViewById(R.id.schedule_view5))
        viewList.add(findViewById(R.id.schedule_view6))
        viewList.add(findViewById(R.id.schedule_view7))
        viewList.add(findViewById(R.id.schedule_view8))

        // An empty array hides all rows and the bottom line and shows only the no-schedule text.
        if (data.length() == 0) {
            viewList.forEach { it.visibility = View.GONE }
            nothingText.visibility = View.VISIBLE
            val scheduleBottomLine = findViewById<ImageView>(R.id.schedule_bottom_line)
            scheduleBottomLine.visibility = View.GONE
            return
        }

        val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPANESE)
        val dayOfWeek = listOf("日", "月", "火", "水", "木", "金", "土")
        val todaySchedule = ArrayList<String>()
        for (view in viewList) {
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            // Calendar.MONTH is zero-based, so 1 is added for display. DAY_OF_WEEK runs from 1 for
            // Sunday to 7 for Saturday, so week - 1 indexes the day-name list, which starts at
            // Sunday.
            val week = calendar.get(Calendar.DAY_OF_WEEK)

            view.visibility = View.VISIBLE
            // One list is reused for every row and cleared before each day is collected.
            todaySchedule.clear()
            val dayStr = String.format("%d/%d(%s)", month + 1, day, dayOfWeek[week - 1])
            // Every entry whose start_date equals this row's date is added, so a day can list
            // several time ranges. For a MONTH of 2 and a day of 5, the row label starts with
            // "3/5" and entries are matched against a start_date ending in "-03-05".
            for (i in 0 until data.length()) {
                val obj: JSONObject = data.get(i) as JSONObject
                val baseData = obj.getString("start_date")
                val formatData = String.format("%d-%02d-%02d", year, month + 1, day)
                if (baseData == formatData) {
                    // A range from 00:00 to 00:00 is shown as the fixed label お休み instead of a
                    // time range.
                    if (obj.getString("start_time") == "00:00" && obj.getString("end_time") == "00:00") {
                        todaySchedule.add("お休み")
                    } else {
                        val timeStr = String.format(
                            "%s〜%s",
                            obj.getString("start_time"),
                            obj.getString("end_time")
                        )
                        todaySchedule.add(timeStr)
                    }
                }
            }

            // Saturday (week 7) and Sunday (week 1) rows each get their own background color
            // string. All other days get white.
            view.initView(
                dayStr,
                todaySchedule,
                if (week == 7) "#edf8f9" else if (week == 1) "#fbedec" else "#ffffff"
            )
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }
        nothingText.visibility = View.GONE
        val scheduleBottomLine = findViewById<ImageView>(R.id.schedule_bottom_line)
        scheduleBottomLine.visibility = View.VISIBLE
    }

    // キャスト詳細プロフィール表示機能
    /**
     * キャスト詳細情報取得 -> 表示
     */
    private fun initDetailProfile() {
        // The callback applies !! to the response, so it requires a non-null one.
        val profileURL = ServerConfig.DETAIL_PROFILE_URL + "?cast_id=" + castId
        val baseAsyncTask = BaseAsyncTask(this, profileURL)
        baseAsyncTask.setOnCallBack(object : BaseAsyncTask.CallBackTask() {
            override fun CallBack(json: JSONObject?) {
                // castProfile画面に、キャスト詳細プロフィールを表示させる。
                setDetailProfileView(json!!)
            }
        })
        baseAsyncTask.execute()
    }

    /**
     * キャストプロフィール表示
     * @param result result
     */
    private fun setDetailProfileView(result: JSONObject) {
        val profileListBackground = findViewById<ImageView>(R.id.profile_list_bg)
        val textList = ArrayList<View>()
        textList.add(findViewById(R.id.txt_profile_ans1))
        textList.add(findViewById(R.id.txt_profile_ans2))
        textList.add(findViewById(R.id.txt_profile_ans3))
        textList.add(findViewById(R.id.txt_profile_ans4))
        textList.add(findViewById(R.id.txt_profile_ans5))
        textList.add(findViewById(R.id.txt_profile_ans6))
        textList.add(findViewById(R.id.txt_profile_ans7))
        textList.add(findViewById(R.id.txt_profile_ans8))
        textList.add(findViewById(R.id.txt_profile_ans9))
        textList.add(findViewById(R.id.txt_profile_ans10))

        profileListBackground.apply {
            // viewに丸みをつける
            outlineProvider = CastImageOutlineProvider()
            clipToOutline = true
        }

        try {
            // The "result" value can be either a boolean or an object. A false value fills every
            // answer with the placeholder and resets the theme to colorPrimary. A true value
            // changes nothing.
            val flg = result.getBoolean("result")
            if (!flg) {
                for (q in MypageFragment.Question.values()) {
                    (textList[q.idx] as TextView).text = "ひみつ"
                }
                MypageFragment.themeColor = getColor(R.color.colorPrimary)
                setThemeColor(MypageFragment.themeColor)
            }
        } catch (e: JSONException) {
            // "result"が真偽値でなければ詳細情報のオブジェクトとして扱う
            val detailResult = result.getJSONObject("result")
            for (q in MypageFragment.Question.values()) {
                // Questions are filled in enum order, stopping at the one whose param is "debut".
                // The debut answer is filled separately below.
                if (q.param == "debut") { break }
                // Empty values and the literal string "null" both show the placeholder.
                if (detailResult.getString(q.param).isEmpty() || detailResult.getString(q.param) == "null") {
                    (textList[q.idx] as TextView).text = "ひみつ"
                } else {
                    (textList[q.idx] as TextView).text = detailResult.getString(q.param)
                }
            }
            // デビュー日
            if (detailResult.getString("debut").isEmpty() || detailResult.getString("debut") == "null" || detailResult.getString("debut") == "0000-00-00") {
                (textList[MypageFragment.Question.Debut.idx] as TextView).text = "ひみつ"
            } else {
                // Elapsed days are the millisecond difference divided by one day and truncated.
                // For example, 10 days and 5 hours since the debut date gives "10日".
                val calendar =
                    Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPANESE)
                val simpleDate = SimpleDateFormat("yyyy-MM-dd")
                val now = calendar.time.time
                val debut = simpleDate.parse(detailResult.getString("debut")).time
                val elapsedDays = (now - debut) / (1000 * 60 * 60 * 24)
                (textList[MypageFragment.Question.Debut.idx] as TextView).text =
                    elapsedDays.toString() + "日"
            }
            // The "color" value is a hex string without the leading "#". The literal "null"
            // selects colorPrimary instead.
            if (detailResult.getString("color") == "null") {
                MypageFragment.themeColor = getColor(R.color.colorPrimary)
            } else {
                MypageFragment.themeColor =
                    Color.parseColor("#" + detailResult.getString("color"))
            }
            setThemeColor(MypageFragment.themeColor)
        }
    }

    //region SubIcon
    /**
     * サブプロフィールアイコン取得 -> 表示
     */
    private fun initSubIcon() {
        // The callback applies !! to the extracted array, so it requires a response with a
        // "result" array.
        val scheduleUrl = ServerConfig.UPDATE_SUB_ICON + "?cast_id=" + castId
        val baseAsyncTask = BaseAsyncTask(this, scheduleUrl)
        baseAsyncTask.setOnCallBack(object : BaseAsyncTask.CallBackTask() {
            override fun CallBack(json: JSONObject?) {
                val data = json?.getJSONArray("result")
                setSubIconView(data!!)
            }
        })
        baseAsyncTask.execute()
    }

    /**
     * Each entry's sub_type is used as the index into backImgList, so it must lie between 0 and 2.
     * Slots 1 and 2 start hidden and are shown only when an entry targets them. imgCount starts at
     * 1 for the main icon and adds one per entry. For example, a single entry with sub_type 2
     * gives pager pages for slots 0 and 2 and an indicator count of 2. The count equals the page
     * count when each sub_type appears at most once.
     */
    private fun setSubIconView(data: JSONArray) {
        val imageViewList = ArrayList<ImageView>()
        val profileImgPager = findViewById<CustomPager>(R.id.cast_profile_img_pager)
        val pageIndicatorView = findViewById<PageIndicatorView>(R.id.pageIndicatorView)
        var imgCount = 1

        backImgList[1].visibility = View.INVISIBLE
        backImgList[2].visibility = View.INVISIBLE
        for (i in 0 until data.length()) {
            val obj = data.getJSONObject(i)
            val subType = obj.getString("sub_type")
            backImgList[subType.toInt()].visibility = View.VISIBLE
            val subIcon = ServerConfig.UPLOAD_IMG_LINK + obj.getString("img_file")
            Glide.with(this).load(subIcon).into(backImgList[subType.toInt()])
            imgCount++
        }

        val profileImgAdapter = CastProfileImageAdapter()
        imageViewList.clear()
        // Pages are taken in slot order from the views that are visible, regardless of the order
        // the server returned them.
        for (view in backImgList) {
            if (view.visibility == View.VISIBLE) {
                imageViewList.add(view)
            }
        }
        profileImgAdapter.apply {
            setData(imageViewList)
        }
        profileImgPager.removeAllViews()
        profileImgPager.adapter = profileImgAdapter

        pageIndicatorView.count = imgCount
        pageIndicatorView.setClickListener(
            SubIconClickListener(pageIndicatorView, profileImgPager)
        )
    }

    /**
     * Tapping an indicator dot selects that dot and moves the pager to the same page.
     */
    inner class SubIconClickListener(
        private val page: PageIndicatorView,
        private val pager: CustomPager
    ): DrawController.ClickListener {
        override fun onIndicatorClicked(position: Int) {
            page.setSelected(position)
            pager.currentItem = position
        }
    }
    //endregion

    //region VoiceGallery
    /**
     * ボイスギャラリー取得 -> 表示
     */
    private fun initVoiceGallery() {
        // Each slot holder pairs an image, a play button and a title with its fixed index. Every
        // slot is rounded before any data arrives.
        voiceGalleryConstraint = findViewById(R.id.voice_gallery_list)
        val image1 = findViewById<ImageView>(R.id.voice_gallery_bg1)
        val title1 = findViewById<TextView>(R.id.voice_gallery_title1)
        val button1 = findViewById<ImageView>(R.id.voice_gallery_play1)
        val image2 = findViewById<ImageView>(R.id.voice_gallery_bg2)
        val title2 = findViewById<TextView>(R.id.voice_gallery_title2)
        val button2 = findViewById<ImageView>(R.id.voice_gallery_play2)
        val image3 = findViewById<ImageView>(R.id.voice_gallery_bg3)
        val title3 = findViewById<TextView>(R.id.voice_gallery_title3)
        val button3 = findViewById<ImageView>(R.id.voice_gallery_play3)
        val voiceGallery1 = findViewById<ConstraintLayout>(R.id.voice_gallery_1)
        voiceGallery1.apply {
            // viewに丸みをつける
            outlineProvider = CastImageOutlineProvider()
            clipToOutline = true
        }
        val voiceGallery2 = findViewById<ConstraintLayout>(R.id.voice_gallery_2)
        voiceGallery2.apply {
            // viewに丸みをつける
            outlineProvider = CastImageOutlineProvider()
            clipToOutline = true
        }
        val voiceGallery3 = findViewById<ConstraintLayout>(R.id.voice_gallery_3)
        voiceGallery3.apply {
            // viewに丸みをつける
            outlineProvider = CastImageOutlineProvider()
            clipToOutline = true
        }
        // Holders are rebuilt from scratch so that repeated calls do not grow the list past three.
        voiceGalleryInfo.clear()
        voiceGalleryInfo.add(VoiceGalleryInfo(image1, button1, title1, 0))
        voiceGalleryInfo.add(VoiceGalleryInfo(image2, button2, title2, 1))
        voiceGalleryInfo.add(VoiceGalleryInfo(image3, button3, title3, 2))

        val scheduleURL = ServerConfig.VOICE_GALLERY_URL + "?cast_id=" + castId
        val baseAsyncTask = BaseAsyncTask(this, scheduleURL)
        baseAsyncTask.setOnCallBack(object : BaseAsyncTask.CallBackTask() {
            override fun CallBack(json: JSONObject?) {
                val data = json?.getJSONArray("result")
                setVoiceGalleryView(data!!)
            }
        })
        baseAsyncTask.execute()
    }

    /**
     * ボイスギャラリー表示
     * @param data data
     */
    private fun setVoiceGalleryView(data: JSONArray) {
        // All slots start hidden. Entries with a gallery_no of zero or less are skipped. The rest
        // fill slots 0, 1 and 2 in the order received, so only three such entries fit in the list.
        val nothingText = findViewById<TextView>(R.id.voice_gallery_nothing)
        for (voiceGalleryInfo in voiceGalleryInfo) {
            val parentParam = voiceGalleryInfo.iv.parent as ConstraintLayout
            parentParam.visibility = View.INVISIBLE
        }

        var galleryCount = 0
        for (i in 0 until data.length()) {
            val obj = data.getJSONObject(i)
            val galleryNo = obj.getString("gallery_no")
            if (galleryNo.toInt() > 0) {
                val voiceGalleryInfo = voiceGalleryInfo[galleryCount]
                val iconUrl = ServerConfig.GALLERY_IMG_LINK + obj.getString("image_name")
                Glide.with(this)
                    .load(iconUrl)
                    .into(voiceGalleryInfo.iv)
                voiceGalleryInfo.tv.text = obj.getString("title")
                val parentParam = voiceGalleryInfo.iv.parent as ConstraintLayout
                parentParam.visibility = View.VISIBLE
                // The click listener is attached to the slot's image, and the clicked image is
                // what the listener swaps between play and stop icons.
                voiceGalleryInfo.iv.setOnClickListener(VoiceGalleryClickListener(this, voiceGalleryInfo, obj))
                galleryCount++
            }
        }

        // The no-gallery text and the gallery list are shown or hidden together, based on whether
        // any slot was filled.
        if (nothingText != null) {
            nothingText.visibility = if (galleryCount > 0) View.INVISIBLE else View.VISIBLE
        }
        if (voiceGalleryConstraint != null) {
            voiceGalleryConstraint!!.visibility = if (galleryCount > 0) View.VISIBLE else View.GONE
        }
    }

    /**
     * A click toggles the clicked slot: clicking the playing slot stops it, and clicking another
     * slot stops the current one before starting the new voice. One MediaPlayer serves all slots.
     * It is created lazily with a prepared listener that starts playback, then reset and pointed
     * at the new URL. Completion releases the player and clears currentVoiceGallery.
     */
    inner class VoiceGalleryClickListener(
        private val context: Context,
        private val voiceGalleryInfo: VoiceGalleryInfo,
        private val obj: JSONObject
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            // ボイス再生
            if (voiceGalleryInfo.isPlaying) {
                // ボイス停止
                releaseMediaPlayer()
                voiceGalleryInfo.isPlaying = false
                (view as ImageView).setImageResource(R.drawable.icon_play)
                currentVoiceGallery = null
                return
            } else {
                if (currentVoiceGallery != null) {
                    // ボイス停止
                    releaseMediaPlayer()
                    currentVoiceGallery!!.isPlaying = false
                    currentVoiceGallery!!.btn.setImageResource(R.drawable.icon_play)
                    currentVoiceGallery = null
                }
            }

            // releaseMediaPlayer sets mediaPlayer to null, so every play that follows a stop
            // creates a new player.
            if ((mediaPlayer == null)) {
                mediaPlayer = MediaPlayer()
                mediaPlayer!!.setOnPreparedListener { mediaPlayer!!.start() }
            }
            // reset returns a reused player to its idle state, which setDataSource requires.
            mediaPlayer!!.reset()
            try {
                val voiceURL = ServerConfig.GALLERY_VOICE + obj.getString("voice_name")
                mediaPlayer!!.setDataSource(voiceURL)
            } catch (e: Exception) {
                // Errors from building the URL or from setDataSource are only logged.
                Log.e(TAG, e.toString())
            }
            mediaPlayer!!.prepareAsync()
            mediaPlayer!!.setOnCompletionListener {
                releaseMediaPlayer()
                currentVoiceGallery = null
            }

            voiceGalleryInfo.isPlaying = true
            (view as ImageView).setImageResource(R.drawable.icon_stop)
            currentVoiceGallery = voiceGalleryInfo
        }
    }
    //endregion

    /**
     * ボイス停止メソッド
     */
    fun releaseMediaPlayer() {
        // Calling this when no player exists does nothing. Setting the field to null makes the
        // next gallery click create a fresh player.
        if (mediaPlayer != null) {
            mediaPlayer!!.release()
            mediaPlayer = null
        }
    }

    /**
     * キャスト詳細画面カラー変更メソッド
     */
    private fun setThemeColor(color: Int) {
        // The same color goes to the message, gallery and profile sections, the toolbar, the
        // follow bar and the status bar.
        messageLayout!!.setBackgroundColor(color)
        voiceGalleryLayout!!.setBackgroundColor(color)
        profileLayout!!.setBackgroundColor(color)
        toolbar!!.setBackgroundColor(color)
        findViewById<ConstraintLayout>(R.id.follow).setBackgroundColor(color)
        setStatusBarColor(color)
    }

    fun setStatusBarColor(color: Int) {
        val window: Window = this.window
        // The translucent flag is cleared and the system-bar-background flag added, because
        // statusBarColor is drawn only under that flag.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) //ステータスバー透明解除
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) //ステータスバーの背景色を設定するためのフラグ追加
        window.statusBarColor = color
    }

    /**
     * The report is sent with the cast as "to", the viewer as "by" and the entered comment as
     * "tx". The map's nullable values are cast to a non-null map type before being passed to
     * ReportAddTask.
     */
    override fun onPositiveButtonClick(dialogFragment: ReportDialogFragment, repotComment: String) {
        reportComment = repotComment
        val params: MutableMap<String, String?> = HashMap()
        params["to"] = castId
        params["by"] = UserDetailInfo.userId
        params["tx"] = reportComment
        val task = ReportAddTask(params as Map<String, String>)
        task.execute(ServerConfig.USER_REPORT_URL)
    }

    override fun onNegativeButtonClick(dialogFragment: ReportDialogFragment) {}

    // 点滅処理
    fun setTelIcon(b: Boolean) {
        // An inactive flag hides the indicator and a busy flag shows a fixed image. An active flag
        // alternates between two images once per second by posting itself again with b inverted.
        // That loop ends only when onDestroy removes the handler's callbacks.
        if (loginFlg == Flags.UserLoginFlags.Inactive.value) {
            // 丸非表示
            onoffline!!.visibility = View.INVISIBLE
        } else if (loginFlg == Flags.UserLoginFlags.Active.value) {
            // 丸表示
            onoffline!!.visibility = View.VISIBLE
            onoffline!!.setImageResource(R.drawable.icon_profile_tel01)
            // b chooses which of the two images shows on this tick.
            if (b) {
                onoffline!!.setImageResource(R.drawable.icon_profile_tel01)
            } else {
                onoffline!!.setImageResource(R.drawable.icon_profile_tell02)
            }
            uiHandler.postDelayed({ setTelIcon(!b) }, 1000)
        } else if (loginFlg == Flags.UserLoginFlags.Busy.value) {
            // 丸表示(通話中)
            onoffline!!.visibility = View.VISIBLE
            onoffline!!.setImageResource(R.drawable.icon_profile_tell04)
        }
    }

    /**
     * Diaries appear in a RecyclerView with a vertical linear layout. The "more" link is hidden
     * when fewer than three diaries arrive, and the empty notice is hidden when at least one
     * arrives. The first callback also starts the periodic refresh.
     */
    private fun initDiary() {
        diaryList = findViewById(R.id.diary_list)
        diaryAdapter = DiaryAdapter(diaryInfos)
        diaryAdapter!!.setListener(this)
        diaryList!!.adapter = diaryAdapter
        diaryList!!.isFocusable = false
        val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(this)
        diaryList!!.setHasFixedSize(false)
        diaryList!!.setLayoutManager(mLayoutManager)
        val url = ServerConfig.GET_TOP_DIARY + "from=profile&cast_id=" + castId
        val task = GetDiaryTask(url)
        task.setOnCallBack(object : GetDiaryTask.CallBackTask() {
            override fun CallBack(jsonString: String) {
                super.CallBack(jsonString)
                createDiaryInfos(jsonString)
                if (diaryInfos.size < 3) {
                    findViewById<View>(R.id.more_diary).visibility = View.GONE
                }
                if (diaryInfos.size != 0) {
                    findViewById<View>(R.id.no_diary).visibility = View.GONE
                }
                if (!isSet) {
                    setLayout()
                    isSet = true
                }
            }
        })
        task.execute()

        //もっと見るを呼ぶ
        findViewById<View>(R.id.more_diary_btn).apply {
            setOnClickListener {
                ActionHistoryUtil.addAction(
                    ActionHistoryUtil.ACTION_NAME.prof_tab,
                    "diary"
                )
                val diaryIntent = Intent(baseContext, DiaryMoreActivity::class.java)
                diaryIntent.putExtra("from", "profileMore")
                diaryIntent.putExtra("castId", castId)
                startActivity(diaryIntent)
            }
        }
    }

    /**
     * Parsed diaries are appended to the shared list one at a time, with an insertion notice for
     * each new last index. For example, an empty list receiving two items notifies positions 0 and
     * then 1. The method returns the whole shared list, not just the new items.
     */
    private fun createDiaryInfos(json_string: String): ArrayList<DiaryInfo> {
        val createList = DiaryUtil.createDiaryInfos(json_string)
        val size = createList.size
        for (i in 0 until size) {
            diaryInfos.add(createList[i])
            diaryAdapter!!.notifyItemInserted(diaryInfos.size - 1)
        }
        return diaryInfos
    }

    /**
     * Each run refreshes the diary adapter and then schedules itself one second later. The refresh
     * keeps repeating until onDestroy removes the handler's callbacks.
     */
    private fun setLayout() {
        uiHandler.postDelayed({
            diaryAdapter!!.notifyDataSetChanged()
            setLayout()
        }, 1000)
    }

    override fun sendDeleteClick(pos: Int) {}
    override fun sendPos(pos: Int) {}

    /**
     * When the diary adapter reports a stop, the gallery player is released and every slot is
     * reset to its play icon.
     */
    override fun sendVoiceClick(isStop: Boolean) {
        this.isStop = isStop
        if (isStop) {
            releaseMediaPlayer()
            for (voiceGalleryInfo in voiceGalleryInfo) {
                voiceGalleryInfo.isPlaying = false
                voiceGalleryInfo.btn.setImageResource(R.drawable.icon_play)
                currentVoiceGallery = null
            }
        }
    }

    override fun onItemClick(`object`: Any, position: Int) {}

    override fun onPointerCaptureChanged(hasCapture: Boolean) {}

    /**
     * Calls made while the point request is pending are ignored. Otherwise the window's views are
     * removed before the screen finishes.
     */
    override fun finish() {
        if (isLoading) {
            return
        }
        (window.decorView as ViewGroup).removeAllViews()
        super.finish()
    }

    /**
     * These values are shared by every instance of the screen. roomId is built in onCreate and
     * passed to the chat screen. point holds the last fetched free-point total. updateTelIcon is
     * set after a successful coin purchase and cleared in onResume.
     */
    companion object {
        var roomId: String? = null
        var point = 0
        var followFlg = false

        private var getStatusUrl: String? = null
        private var getStatusResult: String? = null
        var json_string: String? = null
        val REQUESTCODE_BUYCOIN = 900
        val REQUESTCODE_TEL_AUTH = 901
        var updateTelIcon = false
    }
}

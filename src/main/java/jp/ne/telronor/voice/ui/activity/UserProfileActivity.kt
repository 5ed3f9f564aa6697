/*
 * Shows another user's profile from a CastProfileBean passed in the launching intent, and lets the
 * current user follow or unfollow, report, block, text chat or voice call that user. onCreate has
 * setParam copy the intent data into fields before initView and setRank read them, so that order
 * must hold. Follow, report and block actions each send a map of the two user ids to a server URL
 * through a background task. The chat buttons pass the profile fields on to ChatActivity, or to
 * VoiceActivity after a status lookup. followFlg and roomId sit in the companion object, so every
 * instance shares them.
 */
package jp.ne.telronor.voice.ui.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.bigkoo.alertview.OnItemClickListener
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.analytics.FirebaseAnalytics

import java.util.HashMap

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.CastProfileBean
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.BlackListAddTask
import jp.ne.telronor.voice.task.FollowBackgroundTask
import jp.ne.telronor.voice.task.GetUserStatusTask
import jp.ne.telronor.voice.task.ReportAddTask
import jp.ne.telronor.voice.task.UnFollowTask
import jp.ne.telronor.voice.ui.fragment.dialog.ReportDialogFragment
import jp.ne.telronor.voice.ui.view.CircleImageView
import jp.ne.telronor.voice.utils.FAUtil.EVENT_DETAIL
import jp.ne.telronor.voice.utils.FAUtil.EVENT_NAME
import jp.ne.telronor.voice.utils.FAUtil.EVENT_PARAM
import jp.ne.telronor.voice.utils.FAUtil.addFAnalyticsEventLog
import jp.ne.telronor.voice.utils.FAUtil.setInt
import jp.ne.telronor.voice.utils.FAUtil.setStr
import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONObject

/**
 * Receives the report dialog's confirm and cancel callbacks through the two ReportDialogFragment
 * listener interfaces; onItemClick from OnItemClickListener does nothing here.
 */
class UserProfileActivity : BaseActivity(), OnItemClickListener, ReportDialogFragment.PositiveButtonListener, ReportDialogFragment.NegativeButtonListener {
    private val TAG = "UserProfileActivity"
    private var addBlackList: TextView? = null
    private var bgImg: String? = null
    private var bgType: String? = null
    private var followButton: Button? = null
    /**
     * Per-instance follow state that decides which request the follow button sends; it changes
     * together with the shared followFlg in setParam and on each click.
     */
    private var mFollowFlg = false

    var  icon: String? = null
    var  iconType: String? = null

    var  id: String? = null
    private var  introText: String? = null
    private var  loginFlg: String? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    private var mReportDialogShown = false
    var name: String? = null
    private var  rank: String? = null
    private var rankImg: ImageView? = null
    private var rankNameText: TextView? = null
    private var report: TextView? = null
    private var reportComment: String? = null
    private var textChatTransition: ImageView? = null
    private var toolbar: Toolbar? = null
    private var userBackGround: ImageView? = null
    private var userIntroContents: TextView? = null
    private var userName: TextView? = null
    private var userProfileImg: CircleImageView? = null
    private var userTitle: TextView? = null
    var userType: String? = null
    private var voiceChatTransition: ImageView? = null
    /**
     * Fields here belong to the class rather than to one screen, so their values are shared by
     * every instance of this activity; initView writes and reads roomId and followFlg from here.
     */
    companion object {
        var json_string: String? = null
        private val report_json_string: String? = null
        private val follow_json_string: String? = null
        var profile_json_string: String? = null
        var returnResult = 0
        var roomId: String? = null
        private val userId: String? = null
        /**
         * Only picks the follow button's starting background in initView; what a click does
         * depends on mFollowFlg instead.
         */
        var followFlg = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        setContentView(R.layout.activity_user_profile)
        // setParam must run before initView and setRank because they read id, name, the image
        // fields and rank that it fills in; if the userInfo extra is missing, the cast fails and
        // creation stops.
        setParam(intent)
        initView()
        setRank()
    }

    private fun initView() {
        // Builds the chat room id with the numerically smaller user id first, so both users get
        // the same id: ids 12 and 7 give "7_12" whichever of them opens the profile. Both ids must
        // parse as integers or toInt throws; when they are equal, neither branch runs and roomId
        // keeps its earlier shared value.
        if (UserDetailInfo.userId.toInt() < id!!.toInt()) roomId = UserDetailInfo.userId + "_" + id
        else if (UserDetailInfo.userId.toInt() > id!!.toInt()) roomId = id + "_" + UserDetailInfo.userId
        toolbar = findViewById(R.id.user_toolbar)
        userTitle = findViewById(R.id.user_title)
        userTitle!!.text = name
        toolbar!!.setNavigationIcon(R.drawable.ic_btn_arrow_w)
        toolbar!!.setNavigationOnClickListener { finish() }
        userProfileImg = findViewById(R.id.pimg)
        userBackGround = findViewById(R.id.user_back_img)
        voiceChatTransition = findViewById(R.id.user_voice_chat)
        textChatTransition = findViewById(R.id.user_text_chat)
        rankNameText = findViewById(R.id.rank_name)
        rankImg = findViewById(R.id.rank_img)

        // The URL prefix follows iconType: the default-image base for Default, the upload base for
        // Upload; any other type leaves the URL empty.
        var url = ""
        if (Flags.ImgType.Default.value == iconType) {
            url = ServerConfig.DEF_IMG_URL + icon!!
        } else if (Flags.ImgType.Upload.value == iconType) {
            url = ServerConfig.UPLOAD_IMG_LINK + icon!!
        }

        val requestOptions = RequestOptions()
        requestOptions
                .centerCrop()
                .placeholder(R.drawable.def_user_thumb) /* 読み込み中の画像 */
                .error(R.drawable.def_user_thumb)       /* エラー時の画像 */
                .diskCacheStrategy(DiskCacheStrategy.ALL)  /* キャッシュの有効化 */
                .priority(Priority.HIGH)                /* 優先度高 */
        // Loading through the application context ties the Glide request to the app's lifetime
        // rather than to this activity's lifecycle.
        Glide.with(this@UserProfileActivity.application)
                .load(url)
                .apply(requestOptions)
                .into(userProfileImg!!)

        // Reset so that a bgType matching neither case does not reuse the icon URL built above.
        url = ""
        if (Flags.ImgType.Default.value == bgType) {
            url = ServerConfig.DEF_BACK_IMG_LINK + bgImg!!
        } else if (Flags.ImgType.Upload.value == bgType) {
            url = ServerConfig.UPLOAD_BACK_IMG_LINK + bgImg!!
        }

        val requestOptions1 = RequestOptions()
        requestOptions1
                .centerCrop()
                .placeholder(R.drawable.def_user_header) /* 読み込み中の画像 */
                .error(R.drawable.def_user_header)       /* エラー時の画像 */
                .diskCacheStrategy(DiskCacheStrategy.ALL)  /* キャッシュの有効化 */
                .priority(Priority.HIGH)                /* 優先度高 */

        Glide.with(this@UserProfileActivity.application)
                .load(url)
                .apply(requestOptions1)
                .into(userBackGround!!)
        userName = findViewById(R.id.mypage_user_name)
        userName!!.text = name
        userIntroContents = findViewById(R.id.intro)
        userIntroContents!!.text = introText
        followButton = findViewById(R.id.p_follow_button)
        // The inverse tests mean exactly one background is chosen: btn_follow when not following,
        // btn_follow2 when following.
        if (!followFlg) {
            followButton!!.setBackgroundResource(R.drawable.btn_follow)
        } else if (followFlg) {
            followButton!!.setBackgroundResource(R.drawable.btn_follow2)
        }
        //フォロー・フォロー解除の切り替え
        followButton!!.setOnClickListener {
            // Follow path: sends the current user as "followers" and the target as "following",
            // then switches the button image and both flags to true before any server reply. It
            // then logs a FOLLOW event with the current user's details and the target's id and
            // name.
            if (!mFollowFlg) {
                val dataparams = HashMap<String, String?>()
                dataparams["followers"] = UserDetailInfo.userId
                dataparams["following"] = id
                val task = FollowBackgroundTask(dataparams)
                task.execute(ServerConfig.FOLLOW_URL)
                followButton!!.setBackgroundResource(R.drawable.btn_follow2)
                followFlg = true
                mFollowFlg = true
                val bundle = Bundle()
                bundle.putString(EVENT_PARAM.USER_ID, setStr(UserDetailInfo.userId))
                bundle.putString(EVENT_PARAM.USER_NAME, setStr(UserDetailInfo.userName))
                bundle.putString(EVENT_PARAM.USER_TYPE, setStr(UserDetailInfo.userType))
                bundle.putString(EVENT_PARAM.GENDER, setInt(UserDetailInfo.userGender))
                bundle.putString(EVENT_PARAM.USER_FEEL, setInt(UserDetailInfo.feelType))
                bundle.putString(EVENT_PARAM.TARGET_USER_ID, setStr(id))
                bundle.putString(EVENT_PARAM.TARGET_USER_NAME, setStr(name))
                addFAnalyticsEventLog(mFirebaseAnalytics!!, EVENT_NAME.FOLLOW, EVENT_DETAIL.FOLLOW, bundle)
            } else if (mFollowFlg) {
                val dataparams = HashMap<String, String?>()
                dataparams["followers"] = UserDetailInfo.userId
                dataparams["following"] = id
                val task = UnFollowTask(dataparams as Map<String, String>)
                task.execute(ServerConfig.UN_FOLLOW_URL)
                followButton!!.setBackgroundResource(R.drawable.btn_follow)
                followFlg = false
                mFollowFlg = false
                val bundle = Bundle()
                bundle.putString(EVENT_PARAM.USER_ID, setStr(UserDetailInfo.userId))
                bundle.putString(EVENT_PARAM.USER_NAME, setStr(UserDetailInfo.userName))
                bundle.putString(EVENT_PARAM.USER_TYPE, setStr(UserDetailInfo.userType))
                bundle.putString(EVENT_PARAM.GENDER, setInt(UserDetailInfo.userGender))
                bundle.putString(EVENT_PARAM.USER_FEEL, setInt(UserDetailInfo.feelType))
                bundle.putString(EVENT_PARAM.TARGET_USER_ID, setStr(id))
                bundle.putString(EVENT_PARAM.TARGET_USER_NAME, setStr(name))
                addFAnalyticsEventLog(mFirebaseAnalytics!!, EVENT_NAME.UNFOLLOW, EVENT_DETAIL.UNFOLLOW, bundle)
            }
        }
        //通報のため
        report = findViewById(R.id.user_report)
        // OR-ing in UNDERLINE_TEXT_FLAG keeps the TextView's existing paint flags while adding the
        // underline.
        report!!.paintFlags = report!!.paintFlags or Paint.UNDERLINE_TEXT_FLAG //下線を引く
        // Tapping only opens ReportDialogFragment; the report request is sent later, from
        // onPositiveButtonClick.
        report!!.setOnClickListener { showReportDialogIfNeeded() }
        addBlackList = findViewById(R.id.add_black_list)
        addBlackList!!.paintFlags = addBlackList!!.paintFlags or Paint.UNDERLINE_TEXT_FLAG //下線を引く
        // Blocking sends the target as "to" and the current user as "by"; BlackListAddTask also
        // receives this activity along with the map.
        addBlackList!!.setOnClickListener {
            val dataparms = HashMap<String, String?>()
            dataparms["to"] = id
            dataparms["by"] = UserDetailInfo.userId
            val task = BlackListAddTask(dataparms as Map<String, String>, this)
            task.execute(ServerConfig.ADD_BLACKLIST_URL)
        }
        // Opens ChatActivity with this profile's id, name and icon under the extra keys shown, the
        // room id computed above and the login flag from the intent, with the user type fixed to
        // User.
        textChatTransition!!.setOnClickListener {
            val intent = Intent(this@UserProfileActivity, ChatActivity::class.java)
            intent.putExtra("lastsenderid", id)
            intent.putExtra("lastsendername", name)
            intent.putExtra("lastsenderimg", icon)
            intent.putExtra("lastsenderimgtype", iconType)
            intent.putExtra("profileroomid", roomId)
            intent.putExtra("usertype", Flags.UserType.User.value)
            intent.putExtra("userstatus", loginFlg)
            startActivity(intent)
        }
        // A voice call first fetches the target's current status, so VoiceActivity gets a fresh
        // login_flag and point_flg from the response instead of the loginFlg carried in the
        // intent.
        voiceChatTransition!!.setOnClickListener {
            // 相手の状態を取得してから通話画面へ
            val task = GetUserStatusTask(id)
            task.setOnCallBack(object : GetUserStatusTask.CallBackTask() {
                override fun CallBack(result: JSONObject) {
                    // getJSONObject and getString throw JSONException if "result" or either of the
                    // two keys is missing from the response.
                    val jObj = result.getJSONObject("result")
                    val intent = Intent(this@UserProfileActivity, VoiceActivity::class.java)
                    intent.putExtra("name", name)
                    intent.putExtra("img", icon)
                    intent.putExtra("imgtype", iconType)
                    intent.putExtra("receiveid", id)
                    intent.putExtra("usertype", userType)
                    intent.putExtra("userstatus", jObj.getString("login_flag"))
                    intent.putExtra("point_flg", jObj.getString("point_flg"))
                    // The free-call value comes from the current user's UserDetailInfo, not from
                    // the profile being viewed.
                    intent.putExtra("freecall", UserDetailInfo.freeTime)
                    startActivity(intent)
                }
            })
            task.setFailedCallback(object : GetUserStatusTask.CallBackTask() {
                override fun CallBack(result: JSONObject) {
                    // A dialog that can't be cancelled, with one OK button whose handler does
                    // nothing, so OK only closes it and the user stays on this screen.
                    AlertDialog.Builder(this@UserProfileActivity)
                            .setCancelable(false)
                            .setTitle("")
                            .setMessage("通信エラーが発生しました")
                            .setPositiveButton("OK") { _: DialogInterface?, _: Int -> }
                            .show()
                }
            })
            task.execute()
        }
    }

    /**
     * Copies each profile field out of the serialized CastProfileBean. followFlg and mFollowFlg
     * both start from isFollowFlg, so the button image and what a click does begin in agreement.
     */
    private fun setParam(intent: Intent) {
        val userInfo = intent.getSerializableExtra("userInfo") as CastProfileBean
        id = userInfo.id
        name = userInfo.name
        introText = userInfo.introText
        icon = userInfo.icon
        iconType = userInfo.iconType
        bgImg = userInfo.bgImg
        bgType = userInfo.bgType
        followFlg = userInfo.isFollowFlg
        mFollowFlg = userInfo.isFollowFlg
        loginFlg = userInfo.loginFlg
        userType = userInfo.userType
        rank = userInfo.rank
    }

    /**
     * Maps rank codes "1" to "7" to a display label and a drawable name that
     * Utils.setBackgroundResourceByString resolves for rankImg; for example "4" sets "gold", and
     * "7" uses the resource name "blackv2". Any other or null rank leaves both strings empty.
     */
    private fun setRank() {
        var sRankName = ""
        var sRank = ""
        when (rank) {
            "1" -> {
                sRankName = "ビギナー"
                sRank = "beginner"
            }
            "2" -> {
                sRankName = "ブロンズ"
                sRank = "bronze"
            }
            "3" -> {
                sRankName = "シルバー"
                sRank = "silver"
            }
            "4" -> {
                sRankName = "ゴールド"
                sRank = "gold"
            }
            "5" -> {
                sRankName = "クリスタル"
                sRank = "crystal"
            }
            "6" -> {
                sRankName = "プラチナ"
                sRank = "platinum"
            }
            "7" -> {
                sRankName = "ブラック"
                sRank = "blackv2"
            }
        }
        Utils.setBackgroundResourceByString(this, sRank, rankImg!!)
        rankNameText!!.text = sRankName
    }

    /**
     * Sets mReportDialogShown and shows a new dialog, tagged with the fragment's class name, every
     * time the report link is tapped.
     */
    private fun showReportDialogIfNeeded() {
        mReportDialogShown = true
        val reportDailog = ReportDialogFragment.newInstance(null, null)
        reportDailog.show(supportFragmentManager, ReportDialogFragment::class.java.name)
    }

    /**
     * Called by ReportDialogFragment when the user confirms. The entered comment is kept in
     * reportComment and sent as "tx", with the target as "to" and the current user as "by".
     */
    override fun onPositiveButtonClick(dialogFragment: ReportDialogFragment, repotComment: String) {
        reportComment = repotComment
        val dataparams = HashMap<String, String?>()
        dataparams["to"] = id
        dataparams["by"] = UserDetailInfo.userId
        dataparams["tx"] = reportComment
        val task = ReportAddTask(dataparams as Map<String, String>)
        task.execute(ServerConfig.USER_REPORT_URL)
    }

    /**
     * Cancelling the report dialog sends nothing.
     */
    override fun onNegativeButtonClick(dialogFragment: ReportDialogFragment) {}

    /**
     * Empty override; pointer capture changes need no handling on this screen.
     */
    override fun onPointerCaptureChanged(hasCapture: Boolean) {}
    /**
     * Required by OnItemClickListener; item clicks are ignored here.
     */
    override fun onItemClick(o: Any, position: Int) {}
}

/*
 * Runs a single voice call screen for two account roles, User and Cast (chosen by
 * UserDetailInfo.userType), and swaps among dial, outgoing, incoming, in-call and completed
 * layouts as the call moves on. Intent extras seed the peer's id, name, image and status, while
 * retrieveAccessToken fetches a token and then registers for call invites. An invite arriving by
 * intent or local broadcast goes through handleIncomingCallIntent to setIncomingView, and
 * accepting it calls answer() with callListener. A "call in progress" push or onConnected switches
 * to setCallUI, which starts a one-second timer. disconnect() or onDisconnected leads to
 * callCompletedUI, which asks the server for totals 2000 ms later. The companion fields callAction
 * and callActionDetail are shared by all these paths and decide which completed screen appears, so
 * they must be set before a call ends.
 */
package jp.ne.telronor.voice.ui.activity

import android.Manifest
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.AnimationDrawable
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioManager.OnAudioFocusChangeListener
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.iid.FirebaseInstanceId
import com.koushikdutta.ion.Ion
import com.ligl.android.widget.iosdialog.IOSDialog
import com.twilio.voice.AcceptOptions
import com.twilio.voice.Call
import com.twilio.voice.CallException
import com.twilio.voice.CallInvite
import com.twilio.voice.RegistrationException
import com.twilio.voice.RegistrationListener
import com.twilio.voice.Voice

import java.io.Serializable
import java.util.HashMap
import java.util.LinkedList
import java.util.Timer

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.AppConfig
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.log.LogUtils
import jp.ne.telronor.voice.task.CallCompletedInfoGetTask
import jp.ne.telronor.voice.task.CallInfoGetTask
import jp.ne.telronor.voice.task.IncomingInfoGetTask
import jp.ne.telronor.voice.task.LoginFlgUpdateTask
import jp.ne.telronor.voice.task.ReportAddTask
import jp.ne.telronor.voice.task.ReviewAddTask
import jp.ne.telronor.voice.ui.fragment.dialog.BuyCoinConfirmDialogFragment
import jp.ne.telronor.voice.ui.fragment.dialog.RankupDialogFragment
import jp.ne.telronor.voice.ui.fragment.dialog.ReportDialogFragment
import jp.ne.telronor.voice.ui.fragment.dialog.ReviewDialogFragment
import jp.ne.telronor.voice.ui.fragment.dialog.TutorialDialogFragment
import jp.ne.telronor.voice.ui.manager.SoundPoolManager
import jp.ne.telronor.voice.ui.view.CircleImageView
import jp.ne.telronor.voice.utils.ActionHistoryUtil
import jp.ne.telronor.voice.utils.AlertUtil
import jp.ne.telronor.voice.utils.Constant
import jp.ne.telronor.voice.utils.FAUtil
import jp.ne.telronor.voice.utils.FAUtil.setInt
import jp.ne.telronor.voice.utils.FAUtil.setStr
import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.utils.Flags.CallType
import jp.ne.telronor.voice.utils.Flags.CastFlag
import jp.ne.telronor.voice.utils.Flags.CoinHisType
import jp.ne.telronor.voice.utils.Flags.TimerRun
import jp.ne.telronor.voice.utils.Flags.TimerType
import jp.ne.telronor.voice.utils.Flags.UserLoginFlags
import jp.ne.telronor.voice.utils.Flags.UserType
import jp.ne.telronor.voice.utils.Utils
import jp.ne.telronor.voice.utils.afterFinished

import org.json.JSONObject

/**
 * Besides the screen itself, the class acts as the button listener for the review, report and
 * buy-coin dialog fragments. Many fields are declared next to the methods that use them, and
 * shared call state lives in the companion object.
 */
@Suppress("DEPRECATED_IDENTITY_EQUALS")
class VoiceActivity : BaseActivity(), ReviewDialogFragment.PositiveButtonListener,
        ReviewDialogFragment.NegativeButtonListener, ReportDialogFragment.PositiveButtonListener,
        ReportDialogFragment.NegativeButtonListener, BuyCoinConfirmDialogFragment.PositiveButtonListener,
        BuyCoinConfirmDialogFragment.NegativeButtonListener {

    /**
     * validTime, minCoinTextView and callGuideText are bound only in the User branch of initCall,
     * so for a Cast they stay null; initCoinView checks the role before it touches validTime.
     */
    private var validTime: TextView? = null
    private var minCoinTextView: TextView? = null
    private var callGuideText: TextView? = null
    /**
     * Re-entry guard for callCompletedUI: the first call sets it true, and a second call that
     * finds it true resets it to false and returns. The server callbacks also reset it once the
     * totals arrive, whatever their status.
     */
    internal var isCallCompleteUIUsed: Boolean = false
    //Call Data
    internal var clickCallMillis: Long = 0
    /**
     * Assigned in onCreate before handleIncomingCallIntent runs, because firebaseAnalytics
     * dereferences it with !! on every event.
     */
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Picks the analytics event name and detail in firebaseAnalytics; NONE matches no branch
     * there, so both strings stay empty.
     */
    enum class EventType {
        NONE,
        REJECT,
        ACCEPT,
        IN_PROGRESS,
        COMPLETE,
        INCOMING,
        OUTCOMING
    }

    /**
     * Direction of the current call, kept in the companion field callAction. It is Serializable so
     * onSaveInstanceState can put it in the Bundle.
     */
    enum class CallActionStatus(val value: String) : Serializable{
        None("none"),
        InComing("incoming"),
        OutComing("outcoming")
    }

    /**
     * Finer phase of the call, kept in the companion field callActionDetail. Within this file the
     * values assigned are None, CallIn, Rejected and Accepted, and only Accepted is tested, both
     * in onConnected/onDisconnected and to choose the completed screen.
     */
    enum class CallActionDetail : Serializable{
        None,
        CallOut,
        CallIn,
        Cancel,
        Canceled,
        Reject,
        Rejected,
        Accept,
        Accepted,
        Connecting,
        Connected,
        Disconnected,
        Done,
        Close,
        Returned
    }

    /**
     * Writes both companion fields together. They are static, so a new instance sees the previous
     * instance's values until onCreate resets them.
     */
    internal fun setCallAction(action :CallActionStatus, detail: CallActionDetail){
        callAction = action
        callActionDetail = detail
    }

    /**
     * The order below matters: initDatas must fill the peer fields before initCall writes them
     * into views, and initCall must bind callButton, report and closeButton before listeners are
     * attached to them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setAudioFocus(true)
        // The result of this request arrives in onRequestPermissionsResult, which fetches the
        // token again on a grant.
        if (!checkPermissionForMicrophone()) {
            requestPermissionForMicrophone()
        }
        // Starts an asynchronous token fetch. Its callback checks callAction as it stands when the
        // response arrives, for example InComing once handleIncomingCallIntent has stored an
        // invite.
        retrieveAccessToken()
        if (!checkPermissionForAudioSettings()) {
            requestPermissionForAudioSettings()
        }
        // Must run before any firebaseAnalytics call, including the one reached through
        // handleIncomingCallIntent below.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        setContentView(R.layout.activity_voice)
        // Seeded from the stored token; retrieveAccessToken replaces it when its fetch succeeds.
        accessToken = UserDetailInfo.twilioAccessToken
        // Clears direction and phase left in the companion by an earlier instance, such as the one
        // finished in onNewIntent.
        setCallAction(VoiceActivity.CallActionStatus.None, VoiceActivity.CallActionDetail.None)
        // Separates a local hang-up from a call that ended by itself. outcomingCallCompleteUI
        // finishes the activity in the first case and restores the dial screen in the second.
        isPushHangUpBtn = false

        val intent = intent
        // receiveId is the peer's id. It is sent as "rid" in reviews, as "to" in reports and as
        // the target in analytics, and setIncomingView overwrites it with the caller's id.
        receiveId = intent.getStringExtra("receiveid")
        if (intent.getStringExtra("usertype") != null) {
            userType = intent.getStringExtra("usertype")
            // Opening a peer whose type equals the own account type shows a non-cancelable dialog
            // that finishes the activity. show() does not block, so the rest of onCreate still
            // runs behind it.
            if (UserDetailInfo.userType == userType) {
                IOSDialog.Builder(this).setTitle(R.string.alert_title).setCancelable(false)
                        .setMessage(R.string.cast_forbidden).setPositiveButton(R.string.server_alert_confirm
                        ) { _, _ -> this@VoiceActivity.finish() }.show()
            }
        }
        // initCall reads this status: a null value skips both the availability checks and the coin
        // lookup.
        voiceUserStatus = intent.getStringExtra("userstatus")
        freeTickets = intent.getIntExtra("freecall", 0)
        // A missing extra counts as "1", which lets checkCanCall accept a coin-plus-point balance;
        // this replaces the field's initial "0".
        isPointAccept = intent.getStringExtra("point_flg") ?: "1"
        window2 = window
        // These flags keep the screen on, wake it and show the activity over the keyguard, so an
        // incoming call can appear on a locked device. showReviewDialogIfNeeded later clears
        // FLAG_SHOW_WHEN_LOCKED.
        this.window2!!.addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
        )
        // The services are fetched before initCall, which uses audioManager with !!.
        // soundPoolManager is released in onDestroy and in onNewIntent.
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        soundPoolManager = SoundPoolManager.getInstance(this)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Reads name, image and image type from the extras into the companion fields that the
        // layouts display.
        initDatas()
        // For a User, closeButton, report and callButton are bound before any early return on peer
        // status. If userType is neither User nor Cast, they stay null and the !! on the next line
        // throws.
        initCall()

        callButton!!.setOnClickListener(callActionClickListener())
        report!!.paintFlags = report!!.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        report!!.setOnClickListener(reportClickListener())
        closeButton!!.setOnClickListener(closeClickListener())
        // With ACTION_INCOMING_CALL and an invite extra, this switches straight to the incoming
        // layout; any other launch intent leaves the dial layout.
        handleIncomingCallIntent(getIntent())

        callButton!!.setOnClickListener(callActionClickListener())
        report!!.setOnClickListener(reportClickListener())
        closeButton!!.setOnClickListener(closeClickListener())

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Default call length in minutes. The asynchronous callbacks of initCoinForTelCall and of
        // the incoming-info tasks run later and overwrite it, and telTimer converts the value to
        // seconds only when a timer starts.
        callTimeLimit = AppConfig.cast_trial_call_min
    }

    /**
     * Saves call type, limit, sid, direction, phase and the pending invite. Of these,
     * onRestoreInstanceState reads back only callsid.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("callType", callType)
        outState.putInt("callTimeLimit", callTimeLimit)
        outState.putString("callsid", callSid)
        outState.putSerializable("callActionStatus", callAction)
        outState.putSerializable("callActionDetail", callActionDetail)
        outState.putParcelable("callInvite", activeCallInvite)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restores the sid that CallCompletedInfoGetTask needs through callSid!! when the
        // completed screen is built.
        callSid = savedInstanceState.getString("callsid")
    }

    /** ---------------------------------------------------------------------------------------- **
     *  Initialization
     *  ----------------------------------------------------------------------------------------**/
    private fun initDatas() {
        // intent.extras!! throws if the activity was started without extras. Missing keys become
        // empty strings; for userImageType this replaces the companion default.
        val intent = intent
        userNameString = intent.extras!!.getString("name") ?: ""
        userImageUrl = intent.extras!!.getString("img") ?: ""
        userImageType = intent.extras!!.getString("imgtype") ?: ""
    }

    /**
     * Turns the speaker off, shows the role's dial layout and binds its views. The completion
     * paths call it again to reset to the dial screen.
     */
    private fun initCall() {
        audioManager!!.isSpeakerphoneOn = false
        if (UserDetailInfo.userType == UserType.User.value) {
            findViewById<View>(R.id.call_out_layout).visibility = View.GONE
            findViewById<View>(R.id.call_layout).visibility = View.GONE
            findViewById<View>(R.id.incoming_layout).visibility = View.GONE
            findViewById<View>(R.id.init_dail_layout).visibility = View.VISIBLE
            closeButton = findViewById(R.id.tell_close)
            validCoin = findViewById(R.id.to_user_valid_coin)
            validTime = findViewById(R.id.to_user_valid_time)
            buyCoinButton = findViewById(R.id.buy_coin_btn)
            callGuideText = findViewById(R.id.call_guide_textview)
            // Source tag logged by buyCoinClickListener; outcomingCallCompleteUI switches it to
            // "from_after_call".
            buyBtnClictTimeStr = "from_before_call"
            buyCoinButton!!.setOnClickListener(buyCoinClickListener())
            report = findViewById(R.id.report_btn)
            userName = findViewById(R.id.to_user_name)
            Utils?.setUserImgByUrl(
                    applicationContext, findViewById<CircleImageView>(R.id.init_user_from_cast_img), userImageUrl, userImageType
            )
            userName!!.text = userNameString
            callButton = findViewById(R.id.tell_btn)
            minCoinTextView = findViewById(R.id.textViewMinCoin)

            // The availability checks and the coin lookup run only when the status extra was
            // given. incomingCallCompleteUI sets the status to Active before calling initCall, so
            // the lookup runs again there.
            if (voiceUserStatus != null) {
                // For an inactive or busy peer, the call button is disabled and greyed, a dialog
                // that finishes the activity is shown, and the method returns before any coin
                // lookup.
                if (voiceUserStatus == UserLoginFlags.Inactive.value) {
                    IOSDialog.Builder(this).setTitle("お相手がログアウト中です")
                            .setMessage("${userNameString}さんはログアウト中です。時間をおいて、もう一度試してみましょう！")
                            .setCancelable(false)
                            .setPositiveButton(R.string.server_alert_confirm) { _, _ -> this@VoiceActivity.finish() }.show()
                    callButton!!.isEnabled = false
                    callButton!!.setBackgroundResource(R.drawable.ic_btn_call_g)
                    return
                }
                if (voiceUserStatus == UserLoginFlags.Busy.value) {
                    IOSDialog.Builder(this).setTitle("お相手が通話中です")
                            .setMessage("${userNameString}さんは通話中です。時間をおいて、もう一度試してみましょう！")
                            .setCancelable(false)
                            .setPositiveButton(R.string.server_alert_confirm) { _, _ -> this@VoiceActivity.finish() }.show()
                    callButton!!.isEnabled = false
                    callButton!!.setBackgroundResource(R.drawable.ic_btn_call_g)
                    return
                }
                // Enabled optimistically; initCoinForTelCall may disable it again once the balance
                // arrives.
                callButton!!.isEnabled = true
                callButton!!.setBackgroundResource(R.drawable.ic_btn_call)
                findViewById<TextView>(R.id.textViewMinCoin).visibility = View.INVISIBLE
                initCoinForTelCall()
            }

        } else if (UserDetailInfo.userType == UserType.Cast.value) {
            // The Cast branch binds only the dial views: it makes no coin lookup and leaves the
            // call button as the layout defines it.
            findViewById<View>(R.id.cast_incoming_layout).visibility = View.GONE
            findViewById<View>(R.id.cast_call_out_layout).visibility = View.GONE
            findViewById<View>(R.id.cast_call_layout).visibility = View.GONE
            findViewById<View>(R.id.init_dail_cast_layout).visibility = View.VISIBLE
            closeButton = findViewById(R.id.cast_close)
            userName = findViewById(R.id.cast_to_user_name)
            Utils?.setUserImgByUrl(
                    applicationContext, findViewById<CircleImageView>(R.id.init_cast_from_user_img), userImageUrl, userImageType
            )
            userName!!.text = userNameString
            callButton = findViewById(R.id.cast_tell_btn)
            report = findViewById(R.id.cast_report_btn)
        }
    }

    /**
     * Fetches the balance asynchronously and gates the call button on it. The JSON must carry
     * integer "coin", "point" and "limit", otherwise getInt throws inside the callback.
     */
    private fun initCoinForTelCall() {
        findViewById<TextView>(R.id.textViewMinCoin).visibility = View.INVISIBLE
        val task = CallInfoGetTask()
        task.setOnCallBack(object : CallInfoGetTask.CallBackTask() {
            override fun CallBack(result: JSONObject) {
                val coin = result.getInt("coin")
                val point = result.getInt("point")
                val limit = result.getInt("limit")

                // Coin count and limit are stored in UserDetailInfo; the displayed total adds
                // points to coins.
                UserDetailInfo.setCoinCount(coin)
                UserDetailInfo.setLimitTime(limit)
                val totalCoin = coin + point

                validTime!!.text = limit.toString() + "分"
                validCoin!!.text = "(所持C+pt：$totalCoin)"
                callGuideText!!.text = HtmlCompat.fromHtml("相手が電話を取るとコインが消費されます。", HtmlCompat.FROM_HTML_MODE_LEGACY)
                // Integer division gives whole minutes: coin 320 plus point 80 is 400, so 400 /
                // 150 = 2; any total under 150 gives 0.
                callTimeLimit = totalCoin / 150
                // checkCanCall may show an alert itself; a refusal greys the button and shows the
                // minimum-coin label.
                if (!checkCanCall(point, coin)) {
                    callButton!!.isEnabled = false
                    callButton!!.setBackgroundResource(R.drawable.ic_btn_call_g)
                    findViewById<TextView>(R.id.textViewMinCoin).visibility = View.VISIBLE
                } else {
                    callButton!!.isEnabled = true
                    callButton!!.setBackgroundResource(R.drawable.ic_btn_call)
                }
            }
        })
        task.execute()
    }

    /**
     * Runs on every onResume, for example after returning from BuyCoinActivity, and refreshes the
     * displayed balance and minutes for a User. It leaves callButton and callTimeLimit unchanged.
     */
    private fun initCoinView() {
        findViewById<TextView>(R.id.textViewMinCoin).visibility = View.INVISIBLE
        val task = CallInfoGetTask()
        task.setOnCallBack(object : CallInfoGetTask.CallBackTask() {
            override fun CallBack(result: JSONObject) {
                if (UserDetailInfo.userType == UserType.User.value) {
                    val coin = result.getInt("coin")
                    val point = result.getInt("point")
                    val totalCoin = coin + point
                    validCoin!!.text = "(所持C+pt：$totalCoin)"
                    // A TrialCall always shows 3 minutes; other types show the server's "limit".
                    val limit = if (callType == CallType.TrialCall.value) 3 else result.getInt("limit")
                    validTime!!.text = limit.toString() + "分"
                }
            }
        })
        task.execute()
    }

    /**
     * The checks run in order and the first match allows the call. Example: coin 100 and point 60
     * give 160, which passes with isPointAccept "1" or purchased "1"; with both "0" the method
     * falls through, shows the alert and returns false.
     */
    private fun checkCanCall(point: Int, coin: Int): Boolean {
        // castFlag "1" and TrialCall pass without any balance check.
        if (UserDetailInfo.castFlag == "1") {
            return true
        }
        if (callType == CallType.TrialCall.value) {
            return true
        }
        // 150 or more coins pass on their own; points count only through the combined total below.
        if (coin >= 150) {
            return true
        }
        if (coin + point >= 150) {
            if (isPointAccept == "1") {
                return true
            }
            if (UserDetailInfo.purchased == "1") {
                return true
            }
        }
        // The alert shown depends on isPointAccept, so a peer that accepts points gets the
        // not-enough-balance message, and one that does not gets the points-not-allowed message.
        if (isPointAccept == "1") {
            AlertUtil.showAlert(this, "コインとポイントが足りません。",
                    "通話を行うには150C(pt)必要です。").show()
        } else {
            AlertUtil.showAlert(this, "ポイント通話はできません",
                    "ポイント通話を許可しているキャラクタを選んでください。").show()
        }
        return false
    }

    private fun closeClickListener(): View.OnClickListener {
        return View.OnClickListener { finish() }
    }

    /**
     * The lambda reads buyBtnClictTimeStr when clicked, not when built, so the tag logged is
     * whatever the latest screen set.
     */
    private fun buyCoinClickListener(): View.OnClickListener {
        return View.OnClickListener {
            ActionHistoryUtil?.addAction(
                    ActionHistoryUtil.ACTION_NAME.coin_purchase_from,
                    buyBtnClictTimeStr
            )
            val intent = Intent(application, BuyCoinActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * The handler runs only on status 100.
     */
    fun updateLoginFlag(flg: String, handler: (() -> Unit)? = null) {
        // Every field is read from UserDetailInfo at call time. UpdateLoginFlagCallBack receives
        // the flag and the optional handler.
        val map = HashMap<String, String>()
        map["user_id"] = UserDetailInfo.userId
        map["cast_flg"] = UserDetailInfo.castFlag
        map["user_type"] = UserDetailInfo.userType
        map["login_flg"] = flg
        val task = LoginFlgUpdateTask(map)
        val callBackTask = UpdateLoginFlagCallBack(this, handler, flg)
        task.setOnCallBack(callBackTask)
        task.execute(ServerConfig.UPDATE_LOGIN_FLG)
    }

    private fun callActionClickListener(): View.OnClickListener {
        return CallActionClickListener(this)
    }

    /**
     * Shows the role's outgoing layout and logs an OUTCOMING event with zero coins and time "0".
     */
    fun setCallOutUI() {
        if (UserDetailInfo.userType == UserType.User.value) {
            setCallOutUserUI()
        } else {
            setCallOutCastUI()
        }
        firebaseAnalytics(EventType.OUTCOMING, 0, 0, "0")
    }

    /** ---------------------------------------------------------------------------------------- **
     *  CallOut UI
     *  ----------------------------------------------------------------------------------------**/
    private fun setCallOutUserUI() {
        findViewById<View>(R.id.init_dail_layout).visibility = View.GONE
        findViewById<View>(R.id.call_layout).visibility = View.GONE
        findViewById<View>(R.id.incoming_layout).visibility = View.GONE
        findViewById<View>(R.id.call_out_layout).visibility = View.VISIBLE
        findViewById<TextView>(R.id.call_out_user_coin_rate).text = "150C+pt/分"
        // callTyp records the label shown; the User outgoing screen always uses CoinCall here.
        callTyp = CallType.CoinCall.value

        Utils?.setUserImgByUrl(
                applicationContext, findViewById<CircleImageView>(R.id.user_callout_circleview), userImageUrl, userImageType
        )
        findViewById<TextView>(R.id.call_out_user_name).text = userNameString
        // The drawable set here must be an animation-list, because the next line casts it to
        // AnimationDrawable and starts it.
        findViewById<ImageView>(R.id.road_img).setImageResource(R.drawable.incoming_anim)
        (findViewById<ImageView>(R.id.road_img).drawable as AnimationDrawable?)!!.start()
        // The outgoing hang-up button starts disabled and half transparent. The local hang-up
        // branch of outcomingCallCompleteUI disables it again through callOutRejectButton.
        findViewById<Button>(R.id.call_out_reject_btn).setOnClickListener(hangupActionClickListener())
        findViewById<Button>(R.id.call_out_reject_btn).isEnabled = false
        findViewById<Button>(R.id.call_out_reject_btn).alpha = 0.5f
        callOutRejectButton = findViewById(R.id.call_out_reject_btn)
    }

    /** ---------------------------------------------------------------------------------------- **
     *  CallOut UI
     *  ----------------------------------------------------------------------------------------**/
    internal var callOutRejectButton: Button? = null

    private fun setCallOutCastUI() {
        findViewById<View>(R.id.init_dail_cast_layout).visibility = View.GONE
        findViewById<View>(R.id.cast_call_layout).visibility = View.GONE
        findViewById<View>(R.id.cast_incoming_layout).visibility = View.GONE
        findViewById<View>(R.id.cast_call_out_layout).visibility = View.VISIBLE
        // The Cast outgoing screen labels the call as TrialCall.
        callTyp = CallType.TrialCall.value

        Utils?.setUserImgByUrl(
                applicationContext, findViewById<CircleImageView>(R.id.cast_callout_circleview), userImageUrl, userImageType
        )
        findViewById<TextView>(R.id.cast_call_out_user_name).text = userNameString
        findViewById<ImageView>(R.id.cast_road_img).setImageResource(R.drawable.incoming_anim)
        (findViewById<ImageView>(R.id.cast_road_img).drawable as AnimationDrawable?)!!.start()
        findViewById<Button>(R.id.cast_call_out_reject_btn).setOnClickListener(hangupActionClickListener())
        findViewById<Button>(R.id.cast_call_out_reject_btn).isEnabled = false
        findViewById<Button>(R.id.cast_call_out_reject_btn).alpha = 0.5f
        callOutRejectButton = findViewById(R.id.cast_call_out_reject_btn)
    }

    /** ---------------------------------------------------------------------------------------- **
     *  Incoming UI
     *  ----------------------------------------------------------------------------------------**/
    internal var activeCallInvite: CallInvite? = null

    /**
     * After the role's view is built, accept and reject stay disabled and half transparent for
     * 2000 ms, so taps in that window do nothing. acceptButton and rejectButton are bound only for
     * User or Cast; any other type leaves them null and the !! throws.
     */
    private fun setIncomingView(callInvite: CallInvite) {
        if (UserDetailInfo.userType == UserType.User.value) {
            setIncomingViewForUser(callInvite)
        } else if (UserDetailInfo.userType == UserType.Cast.value) {
            setIncomingViewForCast(callInvite)
        }
        acceptButton!!.isEnabled = false
        rejectButton!!.isEnabled = false
        acceptButton!!.alpha = 0.5f
        rejectButton!!.alpha = 0.5f
        Handler().postDelayed({
            acceptButton!!.isEnabled = true
            rejectButton!!.isEnabled = true
            acceptButton!!.alpha = 1f
            rejectButton!!.alpha = 1f
        }, 2000)
    }

    private fun setIncomingViewForUser(callInvite: CallInvite) {
        findViewById<View>(R.id.init_dail_layout).visibility = View.GONE
        findViewById<View>(R.id.call_out_layout).visibility = View.GONE
        findViewById<View>(R.id.call_layout).visibility = View.GONE
        findViewById<View>(R.id.incoming_layout).visibility = View.VISIBLE
        incomingUserName = findViewById(R.id.from_user_name)
        incomingUserRate = findViewById(R.id.from_user_coin_rate)
        chronometerInComing = findViewById(R.id.incoming_chro)
        // Starts the Incoming timer with callTimeLimit as it is now. The lookup below changes
        // callTimeLimit only later, so the seconds limit of this timer keeps the earlier value
        // until setCallUI starts a new one.
        telTimer(TimerRun.Start, TimerType.Incoming)
        incomingUserRate!!.text = "お試し通話"
        // callInvite.from!! requires a caller identity. It becomes receiveId, so a later review or
        // report targets the caller.
        incomingId = callInvite.from!!
        receiveId = incomingId
        val urlString = ServerConfig.MY_PAGE_URL + "id=" + incomingId
        val task = IncomingInfoGetTask(urlString)
        task.setOnCallBack(object : IncomingInfoGetTask.CallBackTask() {
            // The profile must contain "name", "icon", "icon_type" and "cast_flg", and
            // "tel_time_limit" for non-cast callers. A cast caller gives a TrialCall with the
            // configured trial minutes; any other caller gives a CoinCall with the server's limit.
            override fun CallBack(result: JSONObject) {
                val userNamex = result.getString("name")
                findViewById<TextView>(R.id.from_user_name).text = userNamex
                userNameString = userNamex
                val imgx = result.getString("icon")
                val imgTypex = result.getString("icon_type")
                userImageUrl = imgx
                userImageType = imgTypex
                Utils?.setUserImgByUrl(applicationContext, findViewById<CircleImageView>(R.id.user_from_cast_img),
                        imgx, imgTypex)
                if (result.getString("cast_flg") == CastFlag.Cast.value) {
                    callType = CallType.TrialCall.value
                    callTimeLimit = AppConfig.cast_trial_call_min
                } else {
                    callType = CallType.CoinCall.value
                    callTimeLimit = result.getInt("tel_time_limit")
                }
                firebaseAnalytics(EventType.OUTCOMING, 0, 0, "0")
            }
        })
        task.execute()
        incomingRoadAnim = findViewById(R.id.incoming_img)
        incomingRoadAnim!!.setImageResource(R.drawable.incoming_anim)
        (incomingRoadAnim!!.drawable as AnimationDrawable).start()

        // Accept and reject are bound here and then disabled for 2000 ms by setIncomingView.
        acceptButton = findViewById(R.id.from_accept_btn)
        acceptButton!!.setOnClickListener(acceptClickListener())
        rejectButton = findViewById(R.id.from_reject_btn)
        rejectButton!!.setOnClickListener(rejectClickListener())
    }

    /**
     * Same flow as the User variant, but on the cast layout, and the rate label can change after
     * the lookup.
     */
    private fun setIncomingViewForCast(callInvite: CallInvite) {
        findViewById<View>(R.id.init_dail_cast_layout).visibility = View.GONE
        findViewById<View>(R.id.cast_call_out_layout).visibility = View.GONE
        findViewById<View>(R.id.cast_call_layout).visibility = View.GONE
        findViewById<View>(R.id.cast_incoming_layout).visibility = View.VISIBLE
        incomingUserImg = findViewById(R.id.cast_from_user_img)
        incomingUserName = findViewById(R.id.cast_from_user_name)
        incomingUserRate = findViewById(R.id.cast_from_user_coin_rate)
        telTimer(TimerRun.Start, TimerType.Incoming)
        incomingUserRate!!.text = "150C+pt/分"

        incomingId = callInvite.from!!
        receiveId = incomingId
        val urlString = ServerConfig.MY_PAGE_URL + "id=" + incomingId
        val task = IncomingInfoGetTask(urlString)
        task.setOnCallBack(object : IncomingInfoGetTask.CallBackTask() {
            override fun CallBack(result: JSONObject) {
                val userNamex = result.getString("name")
                findViewById<TextView>(R.id.cast_from_user_name).text = userNamex
                userNameString = userNamex
                val imgx = result.getString("icon")
                val imgTypex = result.getString("icon_type")
                userImageUrl = imgx
                userImageType = imgTypex
                Utils?.setUserImgByUrl(applicationContext, findViewById<CircleImageView>(R.id.cast_from_user_img),
                        imgx, imgTypex)
                if (result.getString("cast_flg") == CastFlag.Cast.value) {
                    callType = CallType.TrialCall.value
                    callTimeLimit = AppConfig.cast_trial_call_min
                } else {
                    callType = CallType.CoinCall.value
                    callTimeLimit = result.getInt("tel_time_limit")
                }
                // A positive "point" value replaces the rate label with red text.
                if (result.getInt("point") > 0) {
                    findViewById<TextView>(R.id.cast_from_user_coin_rate).text = "無料ポイントを含む通話です"
                    findViewById<TextView>(R.id.cast_from_user_coin_rate).setTextColor(resources.getColor(R.color.ios_red))
                }
                firebaseAnalytics(EventType.OUTCOMING, 0, 0, "0")
            }
        })
        task.execute()
        incomingRoadAnim = findViewById(R.id.cast_incoming_img)
        incomingRoadAnim!!.setImageResource(R.drawable.incoming_anim)
        (incomingRoadAnim!!.drawable as AnimationDrawable).start()
        acceptButton = findViewById(R.id.cast_accept_btn)
        acceptButton!!.setOnClickListener(acceptClickListener())
        rejectButton = findViewById(R.id.cast_reject_btn)
        rejectButton!!.setOnClickListener(rejectClickListener())
    }

    /**
     * Without the microphone permission, a tap only requests it and does not answer, so the user
     * has to tap again after granting.
     */
    private fun acceptClickListener(): View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!checkPermissionForMicrophone()) {
                    requestPermissionForMicrophone()
                } else {
                    isAcceptedOrRejected = true
                    firebaseAnalytics(EventType.ACCEPT, 0, 0, "0")
                    // Accepted must be set before answer(), because onConnected switches to the
                    // call layout and takes the sid only when callActionDetail is Accepted.
                    setCallAction(VoiceActivity.CallActionStatus.InComing, VoiceActivity.CallActionDetail.Accepted)
                    answer()
                }
            }
        }
    }

    private fun rejectClickListener(): View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(v: View) {
                // With no stored invite the tap does nothing. Otherwise the invite is rejected,
                // the calling flag is cleared and the activity finishes.
                if (activeCallInvite != null) {
                    setCallAction(VoiceActivity.CallActionStatus.InComing, VoiceActivity.CallActionDetail.Rejected)
                    firebaseAnalytics(EventType.REJECT)
                    activeCallInvite!!.reject(this@VoiceActivity)
                    UserDetailInfo.setIsTelCalling(false)
                    finish()
                }
            }
        }
    }

    /** ---------------------------------------------------------------------------------------- **
     *  Firebase Analytics
     *  ----------------------------------------------------------------------------------------**/

    fun firebaseAnalytics(eventType: EventType, usedCoin: Int? = null, getCoin: Int? = null, callTime: String? = null){
        var name = ""
        var detail = ""
        when(eventType){
            EventType.ACCEPT -> {
                name = FAUtil.EVENT_NAME.CALL_ACCEPT
                detail = FAUtil.EVENT_DETAIL.CALL_ACCEPT
            }
            EventType.REJECT -> {
                name = FAUtil.EVENT_NAME.CALL_REJECT
                detail = FAUtil.EVENT_DETAIL.CALL_REJECT
            }
            EventType.IN_PROGRESS -> {
                name = FAUtil.EVENT_NAME.CALL_INPROGRESS
                detail = FAUtil.EVENT_DETAIL.CALL_INPROGRESS
            }
            EventType.COMPLETE -> {
                name = FAUtil.EVENT_NAME.CALL_COMPLETE
                detail = FAUtil.EVENT_DETAIL.CALL_COMPLETE
            }
            EventType.INCOMING -> {
                name = FAUtil.EVENT_NAME.CALL_INCOMMING
                detail = FAUtil.EVENT_DETAIL.CALL_INCOMMING
            }
            EventType.OUTCOMING -> {
                name = FAUtil.EVENT_NAME.CALL_OUTCOMING
                detail = FAUtil.EVENT_DETAIL.CALL_OUTCOMING
            }
            else -> {
            }
        }

        val bundle = Bundle()
        // The bundle mixes the own account from UserDetailInfo with the peer (receiveId,
        // userNameString). callSid may still be null before the call connects.
        bundle.putString(FAUtil.EVENT_PARAM.USER_ID, setStr(UserDetailInfo.userId))
        bundle.putString(FAUtil.EVENT_PARAM.USER_NAME, setStr(UserDetailInfo.userName))
        bundle.putString(FAUtil.EVENT_PARAM.USER_TYPE, setStr(UserDetailInfo.userType))
        bundle.putString(FAUtil.EVENT_PARAM.USED_COIN, setStr(usedCoin.toString()))
        bundle.putString(FAUtil.EVENT_PARAM.GET_COIN, setStr(getCoin.toString()))
        bundle.putString(FAUtil.EVENT_PARAM.CALL_TIME, setStr(callTime))
        bundle.putString(FAUtil.EVENT_PARAM.CALL_SID, setStr(callSid))
        bundle.putString(FAUtil.EVENT_PARAM.CALL_UNION_ID, setStr(""))
        bundle.putString(FAUtil.EVENT_PARAM.CALL_TYPE, setStr(callType))
        bundle.putString(FAUtil.EVENT_PARAM.TARGET_USER_ID, setStr(receiveId))
        bundle.putString(FAUtil.EVENT_PARAM.TARGET_USER_NAME, setStr(userNameString))
        FAUtil?.addFAnalyticsEventLog(mFirebaseAnalytics!!, name, detail, bundle)

    }

    /** ---------------------------------------------------------------------------------------- **
     *  Call UI
     *  ----------------------------------------------------------------------------------------**/
    /** ---------------------------------------------------------------------------------------- **
     *  call
     *  ----------------------------------------------------------------------------------------**/
    internal var callHangupButton: Button? = null
    internal var speakerActionFab: Button? = null

    /**
     * Reached from the "call in progress" push and from onConnected when Accepted. For a Cast, the
     * incoming timer is stopped here; the User variant stops it itself. The hang-up button is then
     * locked for 2000 ms.
     */
    private fun setCallUI(calltype: String?) {
        if (UserDetailInfo.userType == UserType.User.value) {
            setUserCallUI(calltype)
        } else if (UserDetailInfo.userType == UserType.Cast.value) {
            telTimer(TimerRun.Stop, TimerType.Incoming)
            setCastCallUI(calltype)
        }
        callHangupButton!!.isEnabled = false
        callHangupButton!!.alpha = 0.5f
        Handler().postDelayed({
            callHangupButton!!.isEnabled = true
            callHangupButton!!.alpha = 1f
        }, 2000)
        firebaseAnalytics(EventType.IN_PROGRESS, 0, 0, "0")
    }

    /**
     * Hides every other User layout and stops the incoming timer before starting the Calling
     * timer.
     */
    private fun setUserCallUI(calltype: String?) {
        findViewById<View>(R.id.init_dail_layout).visibility = View.GONE
        chronometerInComing = findViewById(R.id.incoming_chro)
        telTimer(TimerRun.Stop, TimerType.Incoming)
        findViewById<View>(R.id.incoming_layout).visibility = View.GONE
        findViewById<View>(R.id.call_out_layout).visibility = View.GONE
        findViewById<View>(R.id.call_completed_layout).visibility = View.GONE
        findViewById<View>(R.id.call_layout).visibility = View.VISIBLE
        callUserName = findViewById(R.id.call_user_name)
        callUserRate = findViewById(R.id.call_user_coin_rate)

        // The rate label follows the call type passed in: FreeTicket, TrialCall, or the coin rate
        // for anything else, including null.
        if (calltype == CallType.FreeTicket.value) {
            callUserRate!!.text = "無料チケット使用"
        } else if (calltype == CallType.TrialCall.value) {
            callUserRate!!.text = "お試し通話"
        } else {
            callUserRate!!.text = "150C+pt/分"
        }
        Utils?.setUserImgByUrl(applicationContext, findViewById<CircleImageView>(R.id.user_circleview), userImageUrl, userImageType)
        findViewById<TextView>(R.id.call_user_name).text = userNameString

        // timerTextView is bound before the timer starts, because timerToRefreshView writes into
        // it on each tick.
        chronometer = findViewById(R.id.user_chronometer)
        timerTextView = findViewById(R.id.user_call_timer)
        telTimer(TimerRun.Start, TimerType.Calling)

        callHangupButton = findViewById(R.id.call_reject_btn)
        callHangupButton!!.setOnClickListener(hangupActionClickListener())
        speakerActionFab = findViewById(R.id.speaker_action_fab)
        speakerActionFab!!.setOnClickListener(speakerActionFabClickListener())
    }

    /**
     * Cast counterpart of setUserCallUI. setCallUI has already stopped the incoming timer before
     * this runs.
     */
    private fun setCastCallUI(calltype: String?) {
        findViewById<View>(R.id.cast_incoming_layout).visibility = View.GONE
        findViewById<View>(R.id.init_dail_cast_layout).visibility = View.GONE
        findViewById<View>(R.id.cast_call_out_layout).visibility = View.GONE
        findViewById<View>(R.id.cast_call_completed_layout).visibility = View.GONE
        findViewById<View>(R.id.cast_call_layout).visibility = View.VISIBLE
        callUserName = findViewById(R.id.cast_call_user_name)
        callUserRate = findViewById(R.id.cast_call_user_rate)

        if (calltype == CallType.FreeTicket.value) {
            callUserRate!!.text = "無料チケット使用"
        } else if (calltype == CallType.TrialCall.value) {
            callUserRate!!.text = "お試し通話"
        } else {
            callUserRate!!.text = "150C+pt/分"
        }

        Utils?.setUserImgByUrl(applicationContext, findViewById<CircleImageView>(R.id.cast_circleview),
                userImageUrl, userImageType)
        findViewById<TextView>(R.id.cast_call_user_name).text = userNameString

        chronometer = findViewById(R.id.cast_chronometer)
        timerTextView = findViewById(R.id.cast_call_timer)
        telTimer(TimerRun.Start, TimerType.Calling)

        callHangupButton = findViewById(R.id.cast_call_reject_btn)
        callHangupButton!!.setOnClickListener(hangupActionClickListener())
        speakerActionFab = findViewById<Button>(R.id.cast_speaker_action_fab)
        speakerActionFab!!.setOnClickListener(speakerActionFabClickListener())
    }

    /** ---------------------------------------------------------------------------------------- **
     *  Timer delegate methods
     *  ----------------------------------------------------------------------------------------**/
    internal var telCountTimer: Timer? = null
    /**
     * didTime is reset to 0 on each start; callTimeLimitSec is callTimeLimit in seconds, for
     * example 2 minutes give 120; didType is the type given at the latest start.
     */
    internal var didTime: Int = 0
    internal var callTimeLimitSec: Int = 0
    internal var didType: TimerType? = null

    internal var chronometer: Chronometer? = null
    internal var timerTextView: TextView? = null

    /**
     * On start, the timer schedules TelTimerTask(this) at once and then every 1000 ms on the
     * Timer's own thread. On stop, the type argument is ignored and whatever timer is current is
     * cancelled.
     */
    private fun telTimer(run: TimerRun, type: TimerType) {
        if (run == TimerRun.Start) {
            // Moving tutorial4 from "0" to "2" is what later lets showTutorial display tutorial 4.
            if (UserDetailInfo.tutorial4 == "0") {
                UserDetailInfo.tutorial4 = "2"
            }
            didType = type
            didTime = 0
            callTimeLimitSec = callTimeLimit * 60
            telCountTimer = Timer()
            telCountTimer!!.schedule(TelTimerTask(this), 0, 1000)
        } else {
            if (telCountTimer != null) {
                telCountTimer?.cancel()
                telCountTimer = null
            }
        }
    }

    /**
     * May be called off the main thread, so the text update is posted to the main looper; Android
     * views may only be changed on that thread.
     */
    fun timerToRefreshView(tickTime: Int) {
        val mHandler = Handler(Looper.getMainLooper())
        mHandler.post { timerTextView!!.text = Utils?.getCallTimeString(tickTime) }
    }

    //================================================================================================================
    //===== Call Hangup
    //================================================================================================================
    private fun hangupActionClickListener(): View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(v: View) {
                isPushHangUpBtn = true
                disconnect()
            }
        }
    }

    //================================================================================================================
    //===== Call Completed UI
    //================================================================================================================
    private fun callCompletedUI() {
        isAcceptedOrRejected = false
        if (isCallCompleteUIUsed) {
            isCallCompleteUIUsed = false
            return
        }
        isCallCompleteUIUsed = true
        // Marks the own account Active again before building the completed screen.
        updateLoginFlag(UserLoginFlags.Active.value)
        // Only InComing leads to the incoming completion; None and OutComing both use the outgoing
        // one.
        if (callAction == VoiceActivity.CallActionStatus.InComing)  {
            incomingCallCompleteUI()
        }else{
            outcomingCallCompleteUI()
        }
    }

    /**
     * A User returns to the dial screen, and a Cast gets the completed screen with earnings
     * fetched from the server.
     */
    private fun incomingCallCompleteUI() {
        if (UserDetailInfo.userType == UserType.User.value) {
            chronometer = findViewById(R.id.user_chronometer)
            timerTextView = findViewById(R.id.user_call_timer)
            telTimer(TimerRun.Stop, TimerType.Calling)
            // The status is set to Active so initCall passes its availability checks and runs the
            // coin lookup again.
            voiceUserStatus = UserLoginFlags.Active.value
            initCall()
            Utils?.setUserImgByUrl(
                    applicationContext, findViewById<CircleImageView>(R.id.user_circleview), callInUserImageUrl, callInUserImageType
            )
            userName!!.text = callInUserNameString
            firebaseAnalytics(EventType.COMPLETE, 0, 0, "0")
        } else if (UserDetailInfo.userType == UserType.Cast.value) {
            chronometer = findViewById(R.id.cast_chronometer)
            timerTextView = findViewById(R.id.cast_call_timer)
            telTimer(TimerRun.Stop, TimerType.Calling)
            findViewById<View>(R.id.init_dail_cast_layout).visibility = View.GONE
            findViewById<View>(R.id.cast_call_layout).visibility = View.GONE
            findViewById<View>(R.id.cast_call_out_layout).visibility = View.GONE
            findViewById<View>(R.id.cast_incoming_layout).visibility = View.GONE
            findViewById<View>(R.id.cast_call_completed_layout).visibility = View.VISIBLE
            completeCloseButton = findViewById(R.id.cast_completed_close)
            completeCloseButton!!.setOnClickListener(closeClickListener())
            completedUserImage = findViewById(R.id.cast_completed_user_img)
            completedUserName = findViewById(R.id.cast_completed_user_name)
            completedUserRate = findViewById(R.id.cast_completed_user_coin_rate)
            // callTyp mirrors the label chosen from callType, which is still the value from the
            // lookup or the push.
            if (callType == CallType.FreeTicket.value) {
                completedUserRate!!.text = "無料チケット使用"
                callTyp = CallType.FreeTicket.value
            } else if (callType == CallType.TrialCall.value) {
                completedUserRate!!.text = "お試し通話"
                callTyp = CallType.TrialCall.value
            } else if (callType == CallType.PointCall.value) {
                completedUserRate!!.text = "無料ポイントを含む通話です"
                completedUserRate!!.setTextColor(Color.RED)
                callTyp = CallType.PointCall.value
            } else {
                completedUserRate!!.text = "150C+pt/分"
                callTyp = CallType.CoinCall.value
            }
            Utils?.setUserImgByUrl(applicationContext, completedUserImage!!, userImageUrl, userImageType)
            completedUserName!!.text = userNameString
            report = findViewById(R.id.cast_completed_report_btn)
            report!!.paintFlags = report!!.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            report!!.setOnClickListener(reportClickListener())
            // Requires a call sid from onConnected, a push "cid" or restored state. The lookup is
            // posted 2000 ms later through IncomingCallCompleteRunnable.
            val task = CallCompletedInfoGetTask(callSid!!)
            val callBackTask = object : CallCompletedInfoGetTask.CallBackTask() {
                override fun CallBack(result: JSONObject) {
                    // Only status 100 fills time and earnings. callType is then replaced by the
                    // server's "CallType", and totalTime is shown as mm:ss.
                    if (result.getInt("status") == 100) {
                        val resultObj = result.getJSONObject("result")
                        val totalTime = resultObj.getInt("total_time")
                        val coin = resultObj.getInt("call_coin")
                        val point = resultObj.getInt("call_point")
                        callType = resultObj.getString("CallType")
                        findViewById<TextView>(R.id.cast_completed_time).text = formatTelTime(totalTime)
                        findViewById<TextView>(R.id.completed_coin_cast).text =
                                HtmlCompat.fromHtml("獲得C: " + coin.toString() +
                                        "<br>獲得pt: " + point.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)
                        firebaseAnalytics(EventType.COMPLETE, 0, coin, formatTelTime(totalTime))
                    }

                    // Reset whatever the status, so the next call can build its completed screen.
                    isCallCompleteUIUsed = false
                }
            }
            task.setOnCallBack(callBackTask)

            Handler().postDelayed(IncomingCallCompleteRunnable(task), 2000)
        }
    }

    /**
     * Accepted means the call was in progress, so the completed screen is shown. Any other phase
     * means it never connected, so the dial screen comes back or the activity finishes.
     */
    private fun outcomingCallCompleteUI() {
        if (callActionDetail == VoiceActivity.CallActionDetail.Accepted) {
            if (UserDetailInfo.userType == UserType.User.value) {
                chronometer = findViewById(R.id.user_chronometer)
                timerTextView = findViewById(R.id.user_call_timer)
                telTimer(TimerRun.Stop, TimerType.Calling)
                findViewById<View>(R.id.init_dail_layout).visibility = View.GONE
                findViewById<View>(R.id.call_layout).visibility = View.GONE
                findViewById<View>(R.id.call_out_layout).visibility = View.GONE
                findViewById<View>(R.id.incoming_layout).visibility = View.GONE
                findViewById<View>(R.id.call_completed_layout).visibility = View.VISIBLE
                completeCloseButton = findViewById(R.id.completed_close)
                completedUserImage = findViewById(R.id.completed_user_img)
                completedUserName = findViewById(R.id.completed_user_name)
                completedUserRate = findViewById(R.id.completed_user_coin_rate)

                // A null callType returns here: the completed layout is already visible, but no
                // buttons are wired and no totals lookup is posted.
                when (callType ?: return) {
                    CallType.FreeTicket.value -> {
                        completedUserRate!!.text = "無料チケット使用"
                        // A free-ticket call lowers the stored free-ticket count by one on the
                        // device.
                        UserDetailInfo.setFreeTime(UserDetailInfo.freeTime - 1)
                        callTyp = CallType.FreeTicket.value
                    }
                    CallType.TrialCall.value -> {
                        completedUserRate!!.text = "お試し通話"
                        callTyp = CallType.TrialCall.value
                    }
                    // The PointCall branch leaves callTyp as it was.
                    CallType.PointCall.value -> {
                        completedUserRate!!.text = "無料ポイントを含む通話です"
                        completedUserRate!!.setTextColor(Color.RED)
                    }
                    else -> {
                        completedUserRate!!.text = "150C+pt/分"
                        callTyp = CallType.CoinCall.value
                    }
                }
                buyCoinButton = findViewById(R.id.completed_buy_coin_btn)
                report = findViewById(R.id.completed_report_btn)
                report!!.paintFlags = report!!.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                report!!.setOnClickListener(reportClickListener())
                buyBtnClictTimeStr = "from_after_call"
                buyCoinButton!!.setOnClickListener(buyCoinClickListener())
                completedUserName!!.text = userNameString
                completeCloseButton!!.setOnClickListener(closeClickListener())
                val task = CallCompletedInfoGetTask(callSid!!)
                val callBackTask = object : CallCompletedInfoGetTask.CallBackTask() {
                    override fun CallBack(result: JSONObject) {
                        // On status 100 the User sees the coins and points spent, and a separate
                        // COIN_CONSUMPTION event logs the coins used.
                        if (result.getInt("status") == 100) {
                            val resultObj = result.getJSONObject("result")
                            val totalTime = resultObj.getInt("total_time")
                            val coin = resultObj.getInt("call_coin")
                            val point = resultObj.getInt("call_point")
                            callType = resultObj.getString("CallType")
                            findViewById<TextView>(R.id.completed_time).text = formatTelTime(totalTime)
                            findViewById<TextView>(R.id.completed_coin_user).text =
                                    HtmlCompat.fromHtml("消費C: "+ coin.toString() +
                                            "<br>消費pt: " + point.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)
                            Utils?.setUserImgByUrl(applicationContext, completedUserImage!!, userImageUrl, userImageType)
                            firebaseAnalytics(EventType.COMPLETE, 0, coin, formatTelTime(totalTime))

                            val bundle = Bundle()
                            bundle.putString(FAUtil.EVENT_PARAM.USER_ID, setStr(UserDetailInfo.userId))
                            bundle.putString(FAUtil.EVENT_PARAM.USER_NAME, setStr(UserDetailInfo.userName))
                            bundle.putString(FAUtil.EVENT_PARAM.USED_COIN, setInt(coin))
                            bundle.putString(FAUtil.EVENT_PARAM.EVENT_TYPE, setStr(CoinHisType.Call.value))
                            FAUtil?.addFAnalyticsEventLog(mFirebaseAnalytics!!,
                                    FAUtil.EVENT_NAME.COIN_CONSUMPTION,
                                    FAUtil.EVENT_DETAIL.COIN_CONSUMPTION,
                                    bundle)

                            // getString returns the text "null" for a JSON null, which setRankup
                            // sends straight to the review dialog. An empty string skips both
                            // rank-up and review.
                            val rankupTexts = resultObj.getString("rankup_data")
                            if (rankupTexts != null && rankupTexts != "") {
                                setRankup(rankupTexts)
                            }
                        }

                        isCallCompleteUIUsed = false
                    }
                }
                task.setOnCallBack(callBackTask)
                // The lookup runs 2000 ms later through OutcomingCallCompleteRunnable2.
                Handler().postDelayed(OutcomingCallCompleteRunnable2(task), 2000)
            } else if (UserDetailInfo.userType == UserType.Cast.value) {
                chronometer = findViewById(R.id.cast_chronometer)
                timerTextView = findViewById(R.id.cast_call_timer)
                telTimer(TimerRun.Stop, TimerType.Calling)
                findViewById<View>(R.id.init_dail_cast_layout).visibility = View.GONE
                findViewById<View>(R.id.cast_call_layout).visibility = View.GONE
                findViewById<View>(R.id.cast_call_out_layout).visibility = View.GONE
                findViewById<View>(R.id.cast_incoming_layout).visibility = View.GONE
                findViewById<View>(R.id.cast_call_completed_layout).visibility = View.VISIBLE
                completeCloseButton = findViewById(R.id.cast_completed_close)
                completeCloseButton!!.setOnClickListener(closeClickListener())
                completedUserImage = findViewById(R.id.cast_completed_user_img)
                completedUserName = findViewById(R.id.cast_completed_user_name)
                completedUserRate = findViewById(R.id.cast_completed_user_coin_rate)
                if (callType == CallType.FreeTicket.value) {
                    completedUserRate!!.text = "無料チケット使用"
                    callTyp = CallType.FreeTicket.value
                } else if (callType == CallType.TrialCall.value) {
                    completedUserRate!!.text = "お試し通話"
                    callTyp = CallType.TrialCall.value
                } else {
                    completedUserRate!!.text = "150C+pt/分"
                    callTyp = CallType.CoinCall.value
                }
                report = findViewById(R.id.cast_completed_report_btn)
                report!!.paintFlags = report!!.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                report!!.setOnClickListener(reportClickListener())
                completedUserName!!.text = userNameString
                castUsedTime = findViewById(R.id.cast_use_time)
                val task = CallCompletedInfoGetTask(callSid!!)
                val callBackTask = object : CallCompletedInfoGetTask.CallBackTask() {
                    override fun CallBack(result: JSONObject) {
                        if (result.getInt("status") == 100) {
                            val resultObj = result.getJSONObject("result")
                            val totalTime = resultObj.getInt("total_time")
                            val coin = resultObj.getInt("call_coin")
                            val point = resultObj.getInt("call_point")
                            callType = resultObj.getString("CallType")
                            findViewById<TextView>(R.id.cast_completed_time).text = formatTelTime(totalTime)
                            findViewById<TextView>(R.id.completed_coin_cast).text = ""
                            Utils?.setUserImgByUrl(applicationContext, completedUserImage!!, userImageUrl, userImageType)
                            firebaseAnalytics(EventType.COMPLETE, 0, coin, formatTelTime(totalTime))
                        }

                        isCallCompleteUIUsed = false
                    }
                }
                task.setOnCallBack(callBackTask)
                // The lookup runs 2000 ms later through OutcomingCallCompleteRunnable4.
                Handler().postDelayed(OutcomingCallCompleteRunnable4(task), 2000)
            }
        } else {
            // The call never connected and the user did not hang up, so the dial screen is rebuilt
            // and the call button is made usable again after 2000 ms.
            if (!isPushHangUpBtn) {
                initCall()
                Utils?.setUserImgByUrl(applicationContext, findViewById<CircleImageView>(R.id.user_circleview),
                        userImageUrl, userImageType)
                userName!!.text = userNameString
                Handler().postDelayed({
                    if(callButton != null){
                        callButton?.isEnabled = true
                    }
                    if(callButton != null) {
                        callButton?.isClickable = true
                    }
                    if(callButton != null) {
                        callButton?.alpha = 1.0f
                    }
                }, 2000)
            }else{
                // After a local hang-up of an unconnected call, the outgoing hang-up button is
                // disabled and the activity finishes.
                if(callOutRejectButton != null){
                    callOutRejectButton?.isEnabled = false
                }
                if(callOutRejectButton != null) {
                    callOutRejectButton?.isClickable = false
                }
                if(callOutRejectButton != null) {
                    callOutRejectButton?.alpha = 0.5f
                }
                finish()

            }
        }
    }

    /**
     * Example: "A|B|" splits on the literal bar (escaped because split takes a regex) and the
     * trailing empty entry is dropped, giving ["A","B"]. An empty entry in the middle stays.
     */
    private fun setRankup(rankupInfoStr: String) {
        if (rankupInfoStr == "null") {
            showReviewDialogIfNeeded()
            return
        }
        val rankupInfos = rankupInfoStr.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }
        showRankupDialog(LinkedList(rankupInfos))
    }

    /**
     * Each dialog shows the head of the list, and its callback removes that entry and calls this
     * method again. When the list is empty the review dialog follows, so the rank-up dialogs
     * appear one after another before the review.
     */
    private fun showRankupDialog(rankupInfo: MutableList<String>) {
        if (rankupInfo.size == 0) {
            showReviewDialogIfNeeded()
            return
        }

        val bundle = Bundle()
        bundle.putString("rankupInfo", rankupInfo[0])

        val dialog = RankupDialogFragment()
        dialog.arguments = bundle
        val callBackTask = object : RankupDialogFragment.CallBackTask() {
            override fun CallBack() {
                rankupInfo.removeAt(0)
                showRankupDialog(rankupInfo)
            }
        }
        dialog.setOnCallBack(callBackTask)
        val fm = supportFragmentManager
        val fragmentTransaction = fm.beginTransaction()
        fragmentTransaction.add(dialog, "rankup")
        // commitAllowingStateLoss lets the dialog be added even after the activity state has been
        // saved, at the cost of not restoring it.
        fragmentTransaction.commitAllowingStateLoss()
    }

    /**
     * Formats seconds as two-digit minutes and seconds: 125 gives "02:05". Minutes are not capped,
     * so 6000 gives "100:00".
     */
    private fun formatTelTime(timeInt: Int): String {
        val tmpmin = timeInt / 60
        val min = if (tmpmin < 10) "0$tmpmin" else "" + tmpmin
        val tmpsec = timeInt % 60
        val sec = if (tmpsec < 10) "0$tmpsec" else "" + tmpsec

        return "$min:$sec"
    }

    /**
     * Rebound to whichever report view the latest screen shows, and its listener is attached again
     * each time.
     */
    internal var report: TextView? = null

    /** ---------------------------------------------------------------------------------------- **
     *  report
     *  ----------------------------------------------------------------------------------------**/
    private fun reportClickListener(): View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(v: View) {
                showReportDialogIfNeeded()
            }
        }
    }

    /** ---------------------------------------------------------------------------------------- **
     *  Dialogs
     *  ----------------------------------------------------------------------------------------**/
    private var mReviewDialogShown: Boolean = false
    private var mReportDialogShown: Boolean = false

    /**
     * No condition is checked: each tap shows a new ReportDialogFragment, and the answer comes
     * back through onPositiveButtonClick for ReportDialogFragment.
     */
    private fun showReportDialogIfNeeded() {
        LogUtils?.d(
            TAG,
            "showReportDialogIfNeeded"
        )
        mReportDialogShown = true
        val dialog = ReportDialogFragment.newInstance(null, null)
        dialog.show(supportFragmentManager, ReportDialogFragment::class.java!!.getName())
    }

    /**
     * Instead of reusing this instance, it releases the sound pool, finishes and starts the new
     * intent as a fresh activity, whose onCreate resets the shared call state.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        soundPoolManager!!.release()
        finish()
        startActivity(intent)
    }

    protected fun showReviewDialogIfNeeded() {
        LogUtils?.d(
            TAG,
            "showReviewDialogIfNeeded"
        )

        // callType here is the server's "CallType" set in the totals callback; free-ticket and
        // trial calls get no review.
        if (callType == CallType.FreeTicket.value || callType == CallType.TrialCall.value) {
            return
        }
        // Only a User is asked for a review. The answer comes back through onPositiveButtonClick
        // or onNegativeButtonClick for ReviewDialogFragment.
        if (UserDetailInfo.userType == UserType.User.value) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
            mReviewDialogShown = true
            val dialog = ReviewDialogFragment.newInstance(null, 5, null)
            dialog.show(supportFragmentManager, ReviewDialogFragment::class.java!!.getName())
        }
    }

    override fun onResume() {
        super.onResume()

        // A receiver left registered with the system from an earlier resume without an onStop in
        // between is removed before a new one is made.
        if (voiceBroadcastReceiver != null){
            unregisterReceiver(voiceBroadcastReceiver)
            voiceBroadcastReceiver = null
        }

        voiceBroadcastReceiver = VoiceBroadcastReceiver()
        // The same receiver object serves the system headset and noisy-audio broadcasts and,
        // through registerReceiver() below, the local call broadcasts. It must therefore exist
        // before that call, which uses it with !!.
        registerReceiver(voiceBroadcastReceiver, IntentFilter(Intent.ACTION_HEADSET_PLUG))
        registerReceiver(voiceBroadcastReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))

        registerReceiver()
        initCoinView()
    }

    /**
     * Only the local broadcasts stop here, so pushes and invites sent while paused are missed. The
     * system headset receiver stays until onStop.
     */
    override fun onPause() {
        super.onPause()
        unregisterReceiver()
    }

    /**
     * Leaving the screen clears the calling flag and drops the system receiver.
     */
    override fun onStop() {
        UserDetailInfo.setIsTelCalling(false)

        if (voiceBroadcastReceiver != null) {
            unregisterReceiver(voiceBroadcastReceiver)
            voiceBroadcastReceiver = null
        }
        super.onStop()
    }

    /**
     * Stops whatever timer runs (the type is ignored on stop) and disconnects any active call
     * before the activity goes away.
     */
    override fun onDestroy() {
        soundPoolManager!!.release()
        telTimer(TimerRun.Stop, TimerType.Calling)

        UserDetailInfo.setIsTelCalling(false)

        if (activeCall != null) {
            activeCall!!.disconnect()
            activeCall = null
        }
        super.onDestroy()
    }

    /**
     * Process incoming call invites
     */
    private fun handleIncomingCallIntent(intent: Intent?) {
        if (intent != null && intent.getAction() != null) {
            // A missing INCOMING_CALL_INVITE extra leaves the screen unchanged. A present one sets
            // InComing/None, which replaces CallIn when the intent came through the broadcast
            // path.
            if (intent.getAction() == ACTION_INCOMING_CALL) {
                /* Store the call invite for call rejecting or accepting */
                activeCallInvite = intent.getParcelableExtra(INCOMING_CALL_INVITE)
                if (activeCallInvite != null) {
                    setCallAction(VoiceActivity.CallActionStatus.InComing, VoiceActivity.CallActionDetail.None)
                    LogUtils?.d(
                        TAG,
                        "handleIncomingCallIntent------> setIncomingView"
                    )
                    UserDetailInfo.setIsTelCalling(true)
                    setIncomingView(activeCallInvite!!)
                }
            } else if (intent.getAction() == ACTION_FCM_TOKEN) {
                retrieveAccessToken()
            }
        }
    }

    /**
     * Tracks only the LocalBroadcastManager registration; the system registrations are tracked by
     * voiceBroadcastReceiver being non-null.
     */
    internal var isReceiverRegistered = false
    private var voiceBroadcastReceiver: VoiceBroadcastReceiver? = null

    /**
     * The four local actions are incoming call, token refresh, earphone check and push message;
     * the guard prevents a double registration.
     */
    private fun registerReceiver() {
        if (!isReceiverRegistered) {
            val intentFilter = IntentFilter()
            intentFilter.addAction(ACTION_INCOMING_CALL)
            intentFilter.addAction(ACTION_FCM_TOKEN)
            intentFilter.addAction(ACTION_CHECK_EAR_PHONE)
            intentFilter.addAction("FCM_PUSH_MESSAGE")
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    voiceBroadcastReceiver!!,
                    intentFilter)
            isReceiverRegistered = true
        }
    }

    private fun unregisterReceiver() {
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(voiceBroadcastReceiver!!)
            isReceiverRegistered = false
        }
    }

    private inner class VoiceBroadcastReceiver : BroadcastReceiver() {
        /**
         * Persists between broadcasts, so a push without "messagetype" is judged by the last
         * parsed type, which starts at 100000. A non-numeric value makes parseInt throw.
         */
        internal var type = 100000
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_HEADSET_PLUG -> {
                    Log.e(
                            TAG,
                            "Intent.ACTION_HEADSET_PLUG")
                    // A "state" above 0 means a headset was plugged in, so the speaker is switched
                    // off.
                    if (intent.getIntExtra("state", -1) > 0) {
                        audioManager!!.isSpeakerphoneOn = false
                    }
                }
                AudioManager.ACTION_AUDIO_BECOMING_NOISY -> {
                    Log.e(
                            TAG,
                            "AudioManager.ACTION_AUDIO_BECOMING_NOISY")
                }
                ACTION_INCOMING_CALL -> {
                    setCallAction(VoiceActivity.CallActionStatus.InComing, VoiceActivity.CallActionDetail.CallIn)
                    handleIncomingCallIntent(intent)
                }
                "FCM_PUSH_MESSAGE" -> {
                    val message = intent.getStringExtra("message") ?: ""
                    if (intent.getStringExtra("cid") != null) {
                        // A push "cid" becomes callSid, which the completed screen needs.
                        callSid = intent.getStringExtra("cid")
                    }
                    if (intent.getStringExtra("messagetype") != null) {
                        type = Integer.parseInt(intent.getStringExtra("messagetype"))
                    }
                    // A "call in progress" push with type 4 marks the call Accepted and keeps
                    // OutComing as the direction; any other direction becomes InComing. The push's
                    // "calltype" then picks the call layout.
                    if (message == "call in progress" && type == 4) {
                        if(callAction == VoiceActivity.CallActionStatus.OutComing) {
                            setCallAction(VoiceActivity.CallActionStatus.OutComing, VoiceActivity.CallActionDetail.Accepted)
                        }else{
                            setCallAction(VoiceActivity.CallActionStatus.InComing, VoiceActivity.CallActionDetail.Accepted)
                        }
                        callType = intent.getStringExtra("calltype")
                        setCallUI(callType)
                        // onDisconnected reads this flag to decide whether an error ends in the
                        // completed screen.
                        NotificationActivity.isCallInProgress = true
                    } else if (message == "missed_call" && type == 6) {
                        finish()
                    }
                }
            }
        }
    }

    /** ---------------------------------------------------------------------------------------- **
     *  Call Alert
     *  ----------------------------------------------------------------------------------------**/
    private fun showTutorial() {
        if (UserDetailInfo.castFlag == CastFlag.Cast.value) {
            return
        }
        if (UserDetailInfo.tutorial4 != "2") {
            return
        }
        val bundle = Bundle()
        bundle.putString("tutorial_type", "4")
        val dialog = TutorialDialogFragment.newInstance(bundle)
        val callBackTask = ShowTutorialCallback(dialog)
        dialog.setOnCallBack(callBackTask)
        val fm = supportFragmentManager
        val fragmentTransaction = fm.beginTransaction()
        fragmentTransaction.add(dialog, "tutorial4")
        fragmentTransaction.commitAllowingStateLoss()
    }

    internal var starEvaluate: Int = 0
    internal var comment: String? = null

    /**
     * Sends own id, peer id, comment, star count and call sid to SEND_REVIEW. The tutorial runs
     * before the result dialog whatever the status.
     */
    override fun onPositiveButtonClick(
        dialogFragment: ReviewDialogFragment,
        starEvaluate: Int,
        comment: String
    ) {
        this.starEvaluate = starEvaluate
        this.comment = comment

        val map = HashMap<String, String?>()
        map["sid"] = UserDetailInfo.userId
        map["rid"] = receiveId
        map["tx"] = comment
        map["m"] = starEvaluate.toString()
        map["callsid"] = callSid


        val task = ReviewAddTask(map as HashMap<String, String>)
        val callBackTask = object : ReviewAddTask.CallBackTask() {
            override fun CallBack(status: Int) {
                showTutorial()
                // The outcome is taken from the status the task reports to this callback.
                if (status == 100) {
                    IOSDialog.Builder(this@VoiceActivity).setTitle(R.string.alert_title)
                        .setMessage(R.string.alert_review_completed).setPositiveButton(R.string.server_alert_confirm, OnPositiveButtonClickNoOp2).show()
                } else {
                    AlertUtil?.showBadStatusAlert(applicationContext, status)
                }
            }
        }
        task.setOnCallBack(callBackTask)
        task.execute(ServerConfig.SEND_REVIEW)
    }

    /**
     * Dismissing the review still goes on to the tutorial.
     */
    override fun onNegativeButtonClick(dialogFragment: ReviewDialogFragment) {
        showTutorial()
    }

    internal var reportComment: String? = null
    /**
     * Sends peer id, own id and comment to USER_REPORT_URL.
     */
    override fun onPositiveButtonClick(dialogFragment: ReportDialogFragment, reportComment: String) {
        this.reportComment = reportComment

        val map = HashMap<String, String?>()
        map["to"] = receiveId
        map["by"] = UserDetailInfo.userId
        map["tx"] = reportComment

        val task = ReportAddTask(map as Map<String, String>)
        task.execute(ServerConfig.USER_REPORT_URL)

        // The result is read from the static ReportAddTask.status once the task has
        // finished.
        task.afterFinished {
            if (ReportAddTask.status == 100) {
                IOSDialog.Builder(this@VoiceActivity).setTitle(R.string.alert_title)
                    .setMessage(R.string.alert_report_completed).setPositiveButton(R.string.server_alert_confirm, OnPositiveButtonClickNoOp3).show()
            } else {
                AlertUtil?.showBadStatusAlert(applicationContext, ReportAddTask.status)
            }
        }
    }

    /**
     * Always logs "from_after_call" as the source, whatever buyBtnClictTimeStr holds, then opens
     * BuyCoinActivity.
     */
    override fun onPositiveButtonClick(dialogFragment: BuyCoinConfirmDialogFragment) {
        ActionHistoryUtil?.addAction(
                ActionHistoryUtil.ACTION_NAME.coin_purchase_from,
                "from_after_call")
        startActivity(Intent(application, BuyCoinActivity::class.java))
    }

    override fun onNegativeButtonClick(dialogFragment: BuyCoinConfirmDialogFragment) {
    }

    override fun onNegativeButtonClick(dialogFragment: ReportDialogFragment) {}

    /**
     * super is not called, so the back key does nothing. The screen closes only through the close
     * buttons or the finish() calls in the call flow.
     */
    override fun onBackPressed() {}

    /**
     * Register the FCM token with Twilio to receive incoming call invites
     */
    private fun registerForCallInvites() {
        val fcmToken = FirebaseInstanceId.getInstance().token
        if (fcmToken != null) {
            Voice.register(accessToken!!, Voice.RegistrationChannel.FCM, fcmToken, registrationListener)
        }
    }

    /**
     * Success needs no action; an error is logged and shown with its code and message.
     */
    internal var registrationListener: RegistrationListener = object : RegistrationListener {
        override fun onRegistered(accessToken: String, fcmToken: String) {
        }

        override fun onError(error: RegistrationException, accessToken: String, fcmToken: String) {
            val message = String.format(
                "Registration Error: %d, %s",
                error.errorCode,
                error.message
            )
            Log.e(TAG, message)

            IOSDialog.Builder(this@VoiceActivity).setTitle(R.string.alert_title).setMessage(message)
                .setPositiveButton(R.string.server_alert_confirm, RegistrationErrorNoOp).show()
        }
    }

    /**
     * Flips the speakerphone state and swaps the button icon to match.
     */
    private fun speakerActionFabClickListener(): View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(v: View) {
                if (audioManager!!.isSpeakerphoneOn) {
                    audioManager!!.isSpeakerphoneOn = false
                    speakerActionFab!!.setBackgroundResource(R.drawable.ic_btn_hands_free_off)
                } else {
                    audioManager!!.isSpeakerphoneOn = true
                    speakerActionFab!!.setBackgroundResource(R.drawable.ic_btn_hands_free_on)
                }
            }
        }
    }

    /** ---------------------------------------------------------------------------------------- **
     *  Call Answer
     *  When user action is on
     *  ----------------------------------------------------------------------------------------**/
    internal var callListener: Call.Listener = object : Call.Listener {
        // A failed connect releases audio focus and goes through disconnect() to the completed
        // screen.
        override fun onConnectFailure(call: Call, error: CallException) {
            setAudioFocus(false)
            disconnect()
        }

        override fun onRinging(call: Call) {

        }

        // Focus is taken again and the call stored. The sid and the call layout come from here
        // only when the invite was Accepted; otherwise the push path sets them.
        override fun onConnected(call: Call) {
            setAudioFocus(true)
            activeCall = call

            if (callActionDetail == CallActionDetail.Accepted){
                callSid = activeCall?.sid
                setCallUI(callType)
            }
            NotificationActivity?.isCallInProgress = true

        }

        override fun onReconnecting(call: Call, callException: CallException) {

        }

        override fun onReconnected(call: Call) {

        }

        // With an error, the completed screen is shown only if a call was in progress and
        // Accepted; otherwise only focus is released and the current screen stays. Without an
        // error, disconnect() runs, which the re-entry guard in callCompletedUI pairs with any
        // earlier run.
        override fun onDisconnected(call: Call, error: CallException?) {
            if (error != null) {
                val issueDescription = error.explanation
                val message = String.format("Call Error: %d %s", error.errorCode, error.message)
                LogUtils?.e(TAG, message)

                if (issueDescription != null && issueDescription.isNotEmpty()) {
                    NotificationActivity?.showCallQualityIssueDescription(
                        TAG,
                        issueDescription,
                        "(Quality Error)"
                    )
                }
                if (NotificationActivity.isCallInProgress && VoiceActivity.callActionDetail == CallActionDetail.Accepted) {
                    UserDetailInfo.setIsTelCalling(false)
                    setAudioFocus(false)
                    callCompletedUI()
                } else {
                    setAudioFocus(false)
                }
            } else {
                setAudioFocus(false)
                disconnect()
            }
        }
    }

    internal var acceptButton: Button? = null
    internal var rejectButton: Button? = null

    /**
     * Accepts with default options on the application context; callListener then receives connect
     * and disconnect events. Requires a stored invite.
     */
    private fun answer() {
        val acceptOptions = AcceptOptions.Builder().build()
        activeCallInvite!!.accept(application, acceptOptions, callListener)
    }

    /**
     * Clears the in-progress and calling flags, drops the call and then builds the completed
     * screen. The order lets callCompletedUI see a null activeCall.
     */
    fun disconnect() {
        NotificationActivity?.isCallInProgress = false
        UserDetailInfo.setIsTelCalling(false)

        if (activeCall != null) {
            activeCall!!.disconnect()
            activeCall = null
        }
        callCompletedUI()
    }

    /**
     * Returns at once while audioManager is null. Acquiring saves the current audio mode and
     * releasing restores it, so two acquires without a release in between would save
     * MODE_IN_COMMUNICATION as the mode to restore.
     */
    fun setAudioFocus(setFocus: Boolean) {
        if (audioManager == null) {
            return
        }
        if (setFocus) {
            savedAudioMode = audioManager!!.mode
            // From API 26 on, focus is requested with an AudioFocusRequest for transient voice use
            // that accepts delayed gain. Older versions use the stream-based call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val playbackAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                focusListener = OnAudioFocusChangeListener { }
                focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(playbackAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(focusListener!!)
                        .build()
                audioManager!!.requestAudioFocus(focusRequest!!)
            } else {
                audioManager!!.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            }
            // Keep the audio routed as a voice call while the activity is in use
            audioManager!!.mode = AudioManager.MODE_IN_COMMUNICATION
        } else {
            audioManager!!.mode = savedAudioMode
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 on, focus is abandoned only if a request was built by an earlier
                // acquire.
                if (focusRequest != null) {
                    audioManager!!.abandonAudioFocusRequest(focusRequest!!)
                }
            } else {
                audioManager!!.abandonAudioFocus(null)
            }
        }
    }

    fun checkPermissionForMicrophone(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * If the system says a rationale should be shown, the dialog opens the app's settings page
     * instead of asking again.
     */
    fun requestPermissionForMicrophone() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            IOSDialog.Builder(this).setTitle(R.string.alert_title)
                    .setMessage(R.string.microphone_permission_error)
                    .setPositiveButton(R.string.server_alert_confirm) { _, _ ->
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + packageName))
                        startActivity(intent)
                    }.show()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO),
                    Constant.Permission.RECORD_AUDIO_REQ)
        }
    }

    private fun checkPermissionForAudioSettings(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermissionForAudioSettings() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.MODIFY_AUDIO_SETTINGS),
                Constant.Permission.MODIFY_AUDIO_SETTINGS_REQ)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only shows a toast naming the new orientation; other orientation values do nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Toast.makeText(this, "landscape", Toast.LENGTH_SHORT).show()
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Toast.makeText(this, "portrait", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Handles only MIC_PERMISSION_REQUEST_CODE with a non-empty result. A denial shows a
        // dialog, and a grant fetches the token again.
        if (requestCode == MIC_PERMISSION_REQUEST_CODE && permissions.size > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                IOSDialog.Builder(this).setTitle(R.string.alert_title)
                        .setMessage(R.string.microphone_permission_error)
                        .setPositiveButton(R.string.server_alert_confirm) { _, _ -> }.show()
            } else {
                retrieveAccessToken()
            }
        }
    }

    /**
     * Requests a token for the current user id and OS type. A failure is dropped silently. Success
     * stores the token in both places and registers for invites unless an incoming call is being
     * handled.
     */
    private fun retrieveAccessToken() {
        val userId = UserDetailInfo.userId
        Ion.with(this)
                .load(TWILIO_ACCESS_TOKEN_SERVER_URL + "identity=" + userId + "&os_type=" + AppConfig.os_type)
                .asString()
                .setCallback { e, token ->
                    if (e == null) {
                        accessToken = token
                        UserDetailInfo.twilioAccessToken = token
                        if (callAction != CallActionStatus.InComing) {
                            registerForCallInvites()
                        }
                    }
                }
    }

    override fun onPointerCaptureChanged(hasCapture: Boolean) {}
    //Twilio
    internal var accessToken: String? = null
    private var audioManager: AudioManager? = null
    /**
     * Companion fields are shared by every instance and outlive a finished activity, which is how
     * the peer name and image and the call state reach later screens.
     */
    companion object {
        var callInUserCallType: String? = null
        var json_string: String? = null
        var callAction :CallActionStatus = CallActionStatus.None
        var callActionDetail = CallActionDetail.None
        internal var TAG = "VoiceActivity"
        /**
         * Captured once when the companion is first initialised, so it keeps the user id of that
         * moment.
         */
        private val identity = UserDetailInfo.userId
        /**
         * Set true when an invite is accepted and false when the completed screen is built.
         */
        var isAcceptedOrRejected: Boolean? = false

        private val TWILIO_ACCESS_TOKEN_SERVER_URL = ServerConfig.TWILIO_ACCESS_TOKEN_SERVER_URL
        /**
         * Compared in onRequestPermissionsResult to pick the microphone result.
         */
        private var MIC_PERMISSION_REQUEST_CODE = 1
        /**
         * Extra and action names shared with whoever sends the incoming-call and token broadcasts.
         */
        val INCOMING_CALL_INVITE = "INCOMING_CALL_INVITE"
        val INCOMING_CALL_NOTIFICATION_ID = "INCOMING_CALL_NOTIFICATION_ID"
        val ACTION_INCOMING_CALL = "ACTION_INCOMING_CALL"
        val ACTION_FCM_TOKEN = "ACTION_FCM_TOKEN"
        val ACTION_CHECK_EAR_PHONE = "ACTION_CHECK_EAR_PHONE"
        var userNameString = ""
        var userImageUrl = ""
        /**
         * Starts as the default image type, but initDatas overwrites it with the intent value, or
         * an empty string when the extra is missing.
         */
        var userImageType: String? = Flags.ImgType.Default.value
    }

    //Incoming
    private var incomingUserImg: CircleImageView? = null
    private var incomingUserName: TextView? = null
    private var incomingUserRate: TextView? = null
    private var incomingRoadAnim: ImageView? = null
    private var chronometerInComing: Chronometer? = null
    private var callUserName: TextView? = null

    private var callUserRate: TextView? = null

    //call completed
    internal var buyCoinButton: Button? = null
    private var closeButton: ImageView? = null
    internal var callButton: Button? = null
    /**
     * Comes from onConnected for an Accepted call, from a push "cid" or from restored state. The
     * completed screens require it non-null.
     */
    internal var callSid: String? = null
    /**
     * Null until the incoming lookup, a push "calltype" or the server totals set it;
     * outcomingCallCompleteUI returns early while it is null.
     */
    private var callType: String? = null
    private var completedUserImage: CircleImageView? = null
    private var completedUserName: TextView? = null
    private var completedUserRate: TextView? = null
    private var completeCloseButton: ImageView? = null
    private var incomingId = ""
    private var castUsedCoin: TextView? = null
    private var castUsedTime: TextView? = null
    /**
     * Set only by the hang-up button and reset in onCreate.
     */
    private var isPushHangUpBtn: Boolean = false
    private var userName: TextView? = null
    private var validCoin: TextView? = null

    internal var activeCall: Call? = null
    internal var receiveId: String? = null
    private var userType: String? = null
    private var window2: Window? = null
    private var notificationManager: NotificationManager? = null
    private var soundPoolManager: SoundPoolManager? = null
    /**
     * MODE_INVALID until the first acquire in setAudioFocus saves the real mode.
     */
    private var savedAudioMode = AudioManager.MODE_INVALID
    private var focusListener: OnAudioFocusChangeListener? = null
    private var focusRequest: AudioFocusRequest? = null
    private var voiceUserStatus: String? = null
    internal var isNoNetwork: Boolean = false
    /**
     * Minutes; telTimer multiplies it by 60 when a timer starts.
     */
    private var callTimeLimit: Int = 0
    private var freeTickets: Int = 0
    internal var twiMLParams = HashMap<String, String>()
    var callInUserNameString: String = ""
    var callInUserImageUrl: String = ""
    var callInUserImageType: String? = null
    /**
     * Label type set by the outgoing and completed screens, separate from callType, which comes
     * from lookups and pushes.
     */
    var callTyp = CallType.CoinCall.value
    private var buyBtnClictTimeStr:String = ""
    /**
     * Overwritten in onCreate from the "point_flg" extra, which defaults to "1".
     */
    private var isPointAccept: String = "0"
}

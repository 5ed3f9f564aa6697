/*
 * Runs the app's main screen: a toolbar, a five-tab bottom navigation that swaps fragments into
 * R.id.frame, and small badge views that are attached to or removed from tab item views. onCreate
 * binds the tabs and badges, starts MyService, registers a local receiver for FCM_PUSH_MESSAGE
 * broadcasts that adds badges, and starts the call-setup chain. In that chain, retrieveAccessToken
 * fetches a Twilio token with Ion, then registerForCallInvites posts the FCM token to the server
 * and, only after that succeeds, registers it with Twilio Voice. A badge is shown only while it is
 * a child of its item view, so the code removes a badge before adding it, because a view can have
 * only one parent. The activity is also its own application lifecycle listener and sends an
 * inactive login flag to the server when it is destroyed, using the pre-destroy hook or the
 * destroy hook depending on API level.
 */
package jp.ne.telronor.voice.ui.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.koushikdutta.ion.Ion
import com.ligl.android.widget.iosdialog.IOSDialog
import com.twilio.voice.RegistrationException
import com.twilio.voice.RegistrationListener
import com.twilio.voice.Voice

import java.util.HashMap

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.AppConfig
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.BaseAsyncTask
import jp.ne.telronor.voice.task.BasePostAsyncTask2
import jp.ne.telronor.voice.task.GetNewFollowFlgTask
import jp.ne.telronor.voice.task.LoginFlgUpdateTask
import jp.ne.telronor.voice.ui.fragment.DiaryFragment
import jp.ne.telronor.voice.ui.fragment.FollowFragment
import jp.ne.telronor.voice.ui.fragment.HomeRecyclerFragment
import jp.ne.telronor.voice.ui.fragment.MessageFragment
import jp.ne.telronor.voice.ui.fragment.MypageFragment
import jp.ne.telronor.voice.ui.fragment.UserMypageFragment
import jp.ne.telronor.voice.ui.manager.MediaManager
import jp.ne.telronor.voice.utils.ActionHistoryUtil
import jp.ne.telronor.voice.utils.Constant
import jp.ne.telronor.voice.utils.DisplaySizeCheck
import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.utils.LogUtils
import jp.ne.telronor.voice.utils.MyService

import org.json.JSONObject

/**
 * Registers itself for application-wide activity callbacks in onCreate and unregisters in
 * onDestroy. Of those callbacks only the two destroy hooks do any work, and only when the activity
 * being destroyed is this one.
 */
class MainActivity : BaseActivity(), Application.ActivityLifecycleCallbacks{
    
    /**
     * Tag passed to Log and LogUtils in the Twilio and FCM registration code.
     */
    val TAG = "MainActivity"

    //Push通知用resiver
    private var isReceiverRegistered: Boolean = false

    /**
     * Each tab case disables the footer, sets the title and bar colours, clears that tab's badge
     * where it has one, records a footer_tap action and replaces R.id.frame with a new fragment
     * tagged by the Japanese title. Returning true tells BottomNavigationView to mark the item
     * selected, and returning false leaves the selection unchanged.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            // The write button is hidden on every tab change, and only the diary case may show it
            // again.
            diaryWriteBtn!!.visibility = View.GONE
            // Set before the when, even for a case that later returns false, so the receiver and
            // removeMsgBadge can compare it with Constant.FooterItemId.MSG.
            currentItemId = item.itemId

            when (item.itemId) {
                R.id.navigation_home -> {
                    // With false, setFooterEnable disables every footer item at once, which blocks
                    // further taps while the new fragment is set up.
                    setFooterEnable(false)

                    val fragment = HomeRecyclerFragment()
                    mainTitle!!.text = "ホーム"
                    toolbar!!.setBackgroundColor(this@MainActivity.getColor(R.color.colorPrimary))
                    this@MainActivity.setStatusBarColor(this@MainActivity.getColor(R.color.colorPrimary))
                    //アクションを記録
                    ActionHistoryUtil.addAction(
                        ActionHistoryUtil.ACTION_NAME.footer_tap,
                        "home"
                    )
                    val fragmentManager = supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    // replace drops whatever fragment is in R.id.frame. commit is asynchronous, so
                    // the new fragment attaches on a later main-loop pass.
                    fragmentTransaction.replace(R.id.frame, fragment, "ホーム")
                    fragmentTransaction.commit()
                    return true
                }
                R.id.navigation_message -> {
                    setFooterEnable(false)

                    val fragment = MessageFragment()
                    mainTitle!!.text = "メッセージ"
                    toolbar!!.setBackgroundColor(this@MainActivity.getColor(R.color.colorPrimary))
                    this@MainActivity.setStatusBarColor(this@MainActivity.getColor(R.color.colorPrimary))
                    // Opening the message tab clears its badge. removeView does nothing when the
                    // badge is not currently attached.
                    messageItemView!!.removeView(messageBadge)
                    //アクションを記録
                    ActionHistoryUtil.addAction(
                        ActionHistoryUtil.ACTION_NAME.footer_tap,
                        "message"
                    )
                    val fragmentManager = supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    fragmentTransaction.replace(R.id.frame, fragment, "メッセージ")
                    fragmentTransaction.commit()
                    return true
                }
                R.id.navigation_mypage -> {
                    setFooterEnable(false)

                    mypageItemView!!.removeView(mypageBadge)
                    //アクションを記録
                    ActionHistoryUtil.addAction(
                        ActionHistoryUtil.ACTION_NAME.footer_tap,
                        "mypage"
                    )
                    var fragment: Fragment? = null
                    mainTitle!!.text = "マイページ"

                    // userType chooses the page. Plain users get UserMypageFragment with
                    // colorPrimary, and casts get MypageFragment tinted with its shared
                    // themeColor.
                    if (UserDetailInfo.userType == Flags.UserType.User.value) {
                        toolbar!!.setBackgroundColor(this@MainActivity.getColor(R.color.colorPrimary))
                        this@MainActivity.setStatusBarColor(this@MainActivity.getColor(R.color.colorPrimary))

                        fragment = UserMypageFragment()
                    } else if (UserDetailInfo.userType == Flags.UserType.Cast.value) {
                        toolbar!!.setBackgroundColor(MypageFragment.themeColor)
                        this@MainActivity.setStatusBarColor(MypageFragment.themeColor)

                        fragment = MypageFragment()
                    }
                    // If userType matches neither value, no fragment is shown and control falls to
                    // return false, so the tab is not selected even though the title already reads
                    // マイページ.
                    if (fragment != null) {
                        val fragmentManager = supportFragmentManager
                        val fragmentTransaction = fragmentManager.beginTransaction()
                        fragmentTransaction.replace(R.id.frame, fragment, "マイページ")
                        fragmentTransaction.commit()
                        return true
                    }
                }
                R.id.navigation_diary -> {
                    setFooterEnable(false)

                    // The write button appears only when castFlag is "1". Other users have the
                    // diary badge cleared instead; onCreate creates that badge only for them.
                    if (UserDetailInfo.castFlag == "1")
                        diaryWriteBtn!!.visibility = View.VISIBLE
                    mainTitle!!.text = "日記"
                    toolbar!!.setBackgroundColor(this@MainActivity.getColor(R.color.colorPrimary))
                    this@MainActivity.setStatusBarColor(this@MainActivity.getColor(R.color.colorPrimary))
                    if (UserDetailInfo.castFlag != "1")
                        diaryItemView!!.removeView(diaryBadge)
                    //アクションを記録
                    ActionHistoryUtil.addAction(
                        ActionHistoryUtil.ACTION_NAME.footer_tap,
                        "diary"
                    )
                    val fragmentManager = supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    var fragment: Fragment? = null
                    fragment = DiaryFragment()
                    fragmentTransaction.replace(R.id.frame, fragment, "日記")
                    fragmentTransaction.commit()
                    return true
                }
                R.id.navigation_follow -> {
                    setFooterEnable(false)

                    val fragment = FollowFragment()
                    mainTitle!!.text = "フォロー"
                    toolbar!!.setBackgroundColor(this@MainActivity.getColor(R.color.colorPrimary))
                    this@MainActivity.setStatusBarColor(this@MainActivity.getColor(R.color.colorPrimary))
                    followItemView!!.removeView(followBadge)
                    //アクションを記録
                    ActionHistoryUtil.addAction(
                        ActionHistoryUtil.ACTION_NAME.footer_tap,
                        "follow"
                    )
                    val fragmentManager = supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    fragmentTransaction.replace(R.id.frame, fragment, "フォロー")
                    fragmentTransaction.commit()
                    return true
                }
            }
            // Reached for an unknown item id, and for the mypage case when no fragment was chosen.
            return false
        }
    }
    private val displayCnt = 10

    //メッセージ・返信・お知らせFCM通知受け取り用エンドポイント設定
    private val mHandler = object : BroadcastReceiver() {
        // messagetype arrives as an integer in a string extra; when it is missing the value
        // becomes 100000, which matches no case, so nothing changes. Types 0, 1, 3 and 6 badge the
        // message tab unless it is open, 2 badges follow, 13 badges mypage, and 10 badges diary
        // only for non-cast users.
        override fun onReceive(context: Context, intent: Intent) {
            val messageType: Int
            var title = ""

            if (intent.getStringExtra("messagetype") != null) {
                messageType = Integer.parseInt(intent.getStringExtra("messagetype"))
                if (intent.getStringExtra("title") != null)
                    title = intent.getStringExtra("title")
                val body: String = intent.getStringExtra("body")
            } else
                messageType = 100000

            when (messageType) {
                // Removing before adding means the badge ends up attached exactly once, even if
                // several pushes arrive. Adding a view that already has a parent would throw.
                1, 0, 3, 6 -> {
                    Log.i("MainActivity", title)
                    if (currentItemId != Constant.FooterItemId.MSG) { //メッセージ画面にいるか
                        messageItemView!!.removeView(messageBadge)
                        messageItemView!!.addView(messageBadge)
                    }
                }
                2 -> {
                    Log.i("MainActivity", title)
                    followItemView!!.removeView(followBadge)
                    followItemView!!.addView(followBadge)
                }
                13 -> {
                    Log.i("MainActivity", title)
                    mypageItemView!!.removeView(mypageBadge)
                    mypageItemView!!.addView(mypageBadge)
                }
                // This matches the castFlag check in onCreate that decides whether diaryItemView
                // and diaryBadge exist at all.
                10 -> if (UserDetailInfo.castFlag != "1") {
                    diaryItemView!!.removeView(diaryBadge)
                    diaryItemView!!.addView(diaryBadge)
                }
            }
        }
    }

    private var navigation: BottomNavigationView? = null

    /**
     * The first child of the BottomNavigationView. It holds one BottomNavigationItemView per menu
     * item, in menu order.
     */
    private var menuView: BottomNavigationMenuView? = null
    private var messageTab: View? = null
    /**
     * Each badgeable tab keeps its item view and a badge inflated from im_badge. The badge is
     * visible only while it is a child of that item view.
     */
    private var messageItemView: BottomNavigationItemView? = null
    private var messageBadge: View? = null
    private var followTab: View? = null
    private var followItemView: BottomNavigationItemView? = null
    private var followBadge: View? = null
    private var diaryTab: View? = null
    private var diaryItemView: BottomNavigationItemView? = null
    private var diaryBadge: View? = null
    private var mypageTab: View? = null
    private var mypageItemView: BottomNavigationItemView? = null
    private var mypageBadge: View? = null
    private var diaryWriteBtn: ImageView? = null

    private var am: AudioManager? = null

    /**
     * Holds the id of the last tapped menu item. The home fragment shown at launch is not set
     * through the listener, so this stays 0 until the first tap.
     */
    var currentItemId: Int = 0

    //Twilio用の変数
    private var volume: Int = 0
    private var isMute = false
    private var isLoading = false
    private var timeSleep = false

    var toolbar: Toolbar? = null
    private var mainTitle: TextView? = null
    private val height = 86
    private val baseHeight = 2000
    private var density: Float = 0.toFloat()

    /**
     * Clears the message badge only when the message tab is the current one. On any other tab the
     * badge stays.
     */
    fun removeMsgBadge() {
        if (currentItemId == Constant.FooterItemId.MSG) { //メッセージ画面にいるか
            messageItemView!!.removeView(messageBadge)
        }
    }

    /**
     * The receiver is registered and the token request started before the tab views are looked up.
     * Local broadcasts are delivered later on the main looper, after onCreate has bound the badge
     * views.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Makes the destroy hooks below fire for this activity. onDestroy undoes it.
        application.registerActivityLifecycleCallbacks(this)

        val mService = Intent(applicationContext, MyService::class.java)
        startService(mService)

        registerReceiver()

        // Starts the token fetch, which goes on to FCM and Twilio registration once it succeeds.
        retrieveAccessToken()

        //未読フォローがあるか
        GetNewFollowFlgTask(this).execute()
        diaryWriteBtn = findViewById(R.id.diary_write_btn)
        setDiaryWriteBtnListener()
        navigation = findViewById(R.id.navigation)
        navigation!!.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        // Assumes the navigation view's first child is its menu view.
        menuView = navigation!!.getChildAt(0) as BottomNavigationMenuView
        // Child indices follow menu order: 1 is follow, 2 is message, 3 is diary and 4 is mypage.
        // Index 0 is home, which gets no badge.
        mypageTab = menuView!!.getChildAt(4)
        // Badges are inflated with menuView only for layout params (attachToRoot false). They are
        // attached to an item view only when a badge is needed.
        mypageItemView = mypageTab as BottomNavigationItemView?
        mypageBadge =
            LayoutInflater.from(application).inflate(R.layout.im_badge, menuView, false)
        // For casts (castFlag "1"), diaryItemView and diaryBadge stay null. The listener and
        // receiver guard on the same flag before touching them.
        if (UserDetailInfo.castFlag != null && UserDetailInfo.castFlag != "1") {
            diaryTab = menuView!!.getChildAt(3)
            diaryItemView = diaryTab as BottomNavigationItemView?
            diaryBadge =
                LayoutInflater.from(application).inflate(R.layout.im_badge, menuView, false)
        }
        messageTab = menuView!!.getChildAt(2)
        messageItemView = messageTab as BottomNavigationItemView?
        messageBadge =
            LayoutInflater.from(application).inflate(R.layout.im_badge, menuView, false)
        // Must run after messageItemView is assigned, because setMsgBadge adds the badge to it.
        setMsgBadge()
        followTab = menuView!!.getChildAt(1)
        followItemView = followTab as BottomNavigationItemView?
        followBadge = LayoutInflater.from(application).inflate(R.layout.im_badge, menuView, false)
        // Every creation resets the cast mypage colour to colorPrimary before any mypage fragment
        // is shown.
        MypageFragment.themeColor = this.getColor(R.color.colorPrimary)

        toolbar = findViewById(R.id.toolbar)

        toolbar!!.setNavigationIcon(R.drawable.ic_icon_menu)

        // The navigation icon opens MenuActivity on top of this screen.
        toolbar!!.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(application, MenuActivity::class.java)
                startActivity(intent)
            }
        })

        mainTitle = findViewById(R.id.main_toolbar_title)
        mainTitle!!.text = "ホーム"
        am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        super.onStart()

        // Only a fresh start adds the home fragment, passing check_penalty from the launching
        // intent (false when absent). After recreation the FragmentManager restores the previous
        // fragment itself, so only the write button's visibility is read back.
        if (savedInstanceState == null) {
            val args = Bundle()
            args.putBoolean("check_penalty", intent.getBooleanExtra("check_penalty", false))

            // home
            setFooterEnable(false)

            val fragment = HomeRecyclerFragment()
            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragment.setArguments(args)
            fragmentTransaction.replace(R.id.frame, fragment, "ホーム")
            fragmentTransaction.commit()
        } else {
            diaryWriteBtn!!.visibility = if (savedInstanceState.getBoolean("diaryWriteBtn"))
                View.VISIBLE
            else
                View.GONE
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves whether the write button is showing, so the restore branch in onCreate can read
        // it. A null button counts as hidden.
        outState.putBoolean("diaryWriteBtn", diaryWriteBtn != null && diaryWriteBtn!!.getVisibility() == View.VISIBLE);
    }

    /**
     * Below API 29 this hook sends the update. From API 29 the pre-destroy hook does it instead,
     * so only one of the two hooks sends it on a given device.
     */
    override fun onActivityDestroyed(activity: Activity) {
        // Android 10 (Q) 以上は onActivityPreDestroyed で処理する
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            return;
        }

        if (activity == this) {
            // destroyされたActivityが自分のActivityだったら
            // Waits on the main thread for the update or 500 ms; a latch, since a plain flag set
            // from the task's thread may never be seen by the waiting loop.
            val isWait = java.util.concurrent.CountDownLatch(1)
            // Tells the server this user is now inactive, identified by id, cast flag and user
            // type.
            val params = HashMap<String, String>()
            params.put("user_id", UserDetailInfo.userId)
            params.put("cast_flg", UserDetailInfo.castFlag)
            params.put("user_type", UserDetailInfo.userType)
            params.put("login_flg", Flags.UserLoginFlags.Inactive.value)
            LoginFlgUpdateTask(params).also { task ->
                task.setOnCallBack(object : LoginFlgUpdateTask.CallBackTask() {
                    override fun CallBack(result: Boolean) {
                        isWait.countDown()
                    }
                })
                task.execute(ServerConfig.UPDATE_LOGIN_FLG)
            }
            // The boolean from await and the callback's result are both ignored. A timeout and a
            // finished update therefore continue the same way.
            isWait.await(500, java.util.concurrent.TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Sends the same inactive-flag update as onActivityDestroyed, but runs before destruction, on
     * API 29 and up.
     */
    override fun onActivityPreDestroyed(activity: Activity) {
        // ApiLevel 29（Q）未満は除外
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            return
        }
        if (activity == this) {
            // destroyされたActivityが自分のActivityだったら
            // Waits on the main thread for the update or 500 ms; a latch, since a plain flag set
            // from the task's thread may never be seen by the waiting loop.
            val isWait = java.util.concurrent.CountDownLatch(1)
            val params = HashMap<String, String>()
            params.put("user_id", UserDetailInfo.userId)
            params.put("cast_flg", UserDetailInfo.castFlag)
            params.put("user_type", UserDetailInfo.userType)
            params.put("login_flg", Flags.UserLoginFlags.Inactive.value)
            LoginFlgUpdateTask(params).also { task ->
                task.setOnCallBack(object : LoginFlgUpdateTask.CallBackTask() {
                    override fun CallBack(result: Boolean) {
                        isWait.countDown()
                    }
                })
                task.execute(ServerConfig.UPDATE_LOGIN_FLG)
            }
            isWait.await(500, java.util.concurrent.TimeUnit.MILLISECONDS)
        }
    }

    /**
     * The remaining lifecycle callbacks are required by the interface and do nothing.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    /**
     * Badges the message tab at launch when the starting intent has is_new_msg set to true. A
     * missing extra counts as false.
     */
    private fun setMsgBadge() {
        val isNewMsg = intent.getBooleanExtra("is_new_msg", false)

        if (isNewMsg) {
            messageItemView!!.addView(messageBadge)
        }
    }

    /**
     * Sets the write button's height to a fifth of the real screen width; for example, 1080 px
     * wide gives 216 px. A tap sets the title and opens DiaryRegisterActivity.
     */
    private fun setDiaryWriteBtnListener() {
        val realWidth = DisplaySizeCheck.getRealSize(this).x
        diaryWriteBtn!!.layoutParams.height = realWidth/5
        diaryWriteBtn!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mainTitle!!.text = "日記を書く"
                val intent = Intent(application, DiaryRegisterActivity::class.java)
                startActivity(intent)
            }
        })
    }

    /**
     * The flag makes the calls from both onCreate and onResume register only once. onPause clears
     * the flag, so broadcasts sent while the activity is paused are not received.
     */
    private fun registerReceiver() {
        if (!isReceiverRegistered) {
            val intentFilter = IntentFilter()
            intentFilter.addAction("FCM_PUSH_MESSAGE")
            LocalBroadcastManager.getInstance(this).registerReceiver(
                mHandler,
                intentFilter
            )
            isReceiverRegistered = true
        }
    }

    /**
     * Paired with registerReceiver. Unregistering is skipped when the receiver is not registered,
     * so calling this again does nothing.
     */
    private fun unregisterReceiver() {
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mHandler)
            isReceiverRegistered = false
        }
    }

    /**
     * Built once per instance by the private factory below and passed to every Voice.register
     * call.
     */
    internal var registrationListener: RegistrationListener = registrationListener()

    /**
     * Each new MainActivity overwrites shared, so shared refers to the most recently constructed
     * instance.
     */
    init {
        shared = this
    }

    /**
     * Needs UserDetailInfo.twilioAccessToken to be set, which retrieveAccessToken does before
     * calling this. If FirebaseInstanceId has no token yet, the method does nothing and schedules
     * no retry.
     */
    internal fun registerForCallInvites() {
        //Fcmからトークンを取得
        val fcmToken = FirebaseInstanceId.getInstance().token

        if (fcmToken != null) {
            Log.i(TAG, "Registering with FCM")

            val accessToken = UserDetailInfo.twilioAccessToken!!// アクセストークン

            LogUtils.outd(TAG, "registerForCallInvites", "Twilio-Token(UserDetailInfo)-----accessToken: ", "(hidden)")
            LogUtils.outd(TAG, "registerForCallInvites", "Fcm-Token-----fcmToken: ", "(hidden)")

            //ここにfcmトークン登録への通信処理
            val map = HashMap<String, String>()
            map.put("id", UserDetailInfo.userId)
            map.put("token", fcmToken)
            // Posts the user id and FCM token to PUSH_TOKEN_ADD. The same token is registered with
            // Twilio over the FCM channel only in the success callback, so a failed post never
            // reaches Voice.register.
            BasePostAsyncTask2(
                this,
                map,
                ServerConfig.PUSH_TOKEN_ADD
            ).also { task ->
                task.setCallBack(object : BasePostAsyncTask2.CallBackTask() {
                    override fun CallBack(result: JSONObject?) {
                        LogUtils.outd(
                            "FCM登録",
                            "登録Tokenレスポンス",
                            "",
                            "$result"
                        )

                        Voice.register(
                            accessToken,
                            Voice.RegistrationChannel.FCM,
                            fcmToken,
                            registrationListener
                        )
                    }
                }, object : BasePostAsyncTask2.CallBackTask() {
                    // The second callback handles failure. It shows a dialog that cannot be
                    // cancelled, and its button reruns the whole method, reading the FCM token
                    // again.
                    override fun CallBack(result: JSONObject?) {
                        AlertDialog.Builder(this@MainActivity)
                            .setCancelable(false)
                            .setTitle(R.string.AlertTitleError)
                            .setMessage(R.string.AlertMsgError)
                            .setPositiveButton(R.string.server_alert_confirm) { dialog, which -> registerForCallInvites() }
                            .show()
                    }
                })
                task.execute()
            }
        }
    }

    //FCM登録時に必要な登録リスナーセット
    private fun registrationListener(): RegistrationListener {
        // onRegistered does nothing. onError logs the error code and message and shows them in a
        // dialog whose button only dismisses it.
        return object : RegistrationListener {
            override fun onRegistered(accessToken: String, fcmToken: String) {}

            override fun onError(
                error: RegistrationException, accessToken: String,
                fcmToken: String
            ) {
                // For errorCode 5 and message "x", the text is Registration Error: 5, x.
                val message = String.format(
                    "Registration Error: %d, %s",
                    error.errorCode, error.message
                )
                Log.e(TAG, message)
                IOSDialog.Builder(this@MainActivity)
                    .setTitle(R.string.alert_title)
                    .setMessage(message)
                    .setPositiveButton(
                        R.string.server_alert_confirm
                    ) { dialogInterface, i -> }
                    .show()
            }
        }
    }

    /**
     * The query is built as "identity=<id>&os_type=<os>". For identity 42 and os_type 1 the suffix
     * is identity=42&os_type=1. identity is read from UserDetailInfo.userId on each call.
     */
    internal fun retrieveAccessToken() {
        //アクセストークンをアクセストークンサーバーから取得
        val tokenUrl =
            TWILIO_ACCESS_TOKEN_SERVER_URL + "identity=" + identity + "&os_type=" + AppConfig.os_type
        LogUtils.outd(TAG, "retrieveAccessToken-Api", "Twilio-Token-----Request: ", "" + tokenUrl)
        // Ion loads the URL as a string. On success the whole body is stored as the access token
        // and registration continues. On any error, a dialog that cannot be cancelled offers a
        // retry, which repeats the request with a freshly read identity.
        Ion.with(this)
            .load(tokenUrl)
            .asString()
            .setCallback { e, s ->
                if (e == null) {
                    LogUtils.outd(
                        TAG,
                        "retrieveAccessToken-Api",
                        "Twilio-Token-----accessToken: ",
                        "(hidden)"
                    )
                    UserDetailInfo.twilioAccessToken = s
                    registerForCallInvites()
                } else {
                    AlertDialog.Builder(this@MainActivity)
                        .setCancelable(false)
                        .setTitle(R.string.AlertTitleError)
                        .setMessage(R.string.AlertMsgError)
                        .setPositiveButton(R.string.server_alert_confirm) { dialog, which -> retrieveAccessToken() }
                        .show()
                }
            }
    }

    /**
     * Resumes media and re-registers the receiver. If the message badge is not attached, it also
     * asks the server whether there are new messages.
     */
    override fun onResume() {
        super.onResume()
        MediaManager.resume()
        registerReceiver()

        // indexOfChild returns -1 when the badge is not a child, so the server is asked only while
        // no badge is showing.
        if (messageItemView != null && messageItemView!!.indexOfChild(messageBadge) == -1) {
            //新着メッセージがあるかどうかをサーバーからチェック
            val task =
                BaseAsyncTask(this, ServerConfig.IS_NEW_MESSAGE + UserDetailInfo.userId)
            task.setOnCallBack(object : BaseAsyncTask.CallBackTask() {
                override fun CallBack(result: JSONObject?) {
                    if (result == null) {
                        // サーバとの接続に失敗しているので特殊な処理はしない
                        return
                    }

                    // Expects a response shaped like {"result":{"is_new_msg":n}}. Only n equal to
                    // 1 adds the badge.
                    val is_new_msg = result.getJSONObject("result").getInt("is_new_msg")

                    if (is_new_msg == 1) {
                        messageItemView!!.removeView(messageBadge)
                        messageItemView!!.addView(messageBadge)
                    }
                }
            })
            task.execute()
        }
    }

    /**
     * Unregistering after super.onDestroy keeps this activity's own onActivityDestroyed callback,
     * because the Application dispatches it from inside Activity.onDestroy. Unregistering first
     * would skip the inactive-flag update below API 29.
     */
    override fun onDestroy() {
        super.onDestroy()
        application.unregisterActivityLifecycleCallbacks(this)

        MediaManager.release()
    }

    /**
     * Mirrors onResume: media is paused and the push receiver is removed until the next resume.
     */
    public override fun onPause() {
        super.onPause()

        MediaManager.pause()
        unregisterReceiver()
    }

    /**
     * The status bar colour takes effect only when translucent status is cleared and system bar
     * backgrounds are drawn. That is why both flag changes come before the colour is set.
     */
    fun setStatusBarColor(color: Int){
        val window = this.getWindow();

        // 透明ステータスバーのフラグをクリア
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        // ステータスバーの色を変更
        window.statusBarColor = color
    }

    /**
     * Disabling takes effect at once. Enabling is posted with a 1 ms delay to the current thread's
     * looper, so the items are enabled on a later pass of the looper rather than during the
     * current call.
     */
    fun setFooterEnable(flg: Boolean) {
        if (flg) {
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    for (i in 0 until navigation!!.menu.size()) {
                        val menu_item = navigation!!.menu.getItem(i)
                        menu_item.isEnabled = flg
                    }
                }
            }, 1)
        } else {
            for (i in 0 until navigation!!.menu.size()) {
                val menu_item = navigation!!.menu.getItem(i)
                menu_item.isEnabled = flg
            }
        }
    }

    companion object {
        private val TWILIO_ACCESS_TOKEN_SERVER_URL =
            ServerConfig.TWILIO_ACCESS_TOKEN_SERVER_URL//アクセストークン取得先のサーバーのアドレス
        /**
         * A getter, so the user id is read from UserDetailInfo each time the token URL is built.
         */
        private val identity get() = UserDetailInfo.userId
        /**
         * Reading this before any MainActivity is constructed throws
         * UninitializedPropertyAccessException. The private setter leaves the init block as its
         * only writer.
         */
        lateinit var shared: MainActivity
            private set
    }
}

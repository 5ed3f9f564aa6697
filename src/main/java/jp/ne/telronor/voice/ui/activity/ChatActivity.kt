/*
 * Runs one chat room between the signed-in account and one partner: it loads the room's history
 * from the server page by page, shows it in a RecyclerView through ChatAdapter, and appends
 * entries locally when the user sends a stamp, gift or voice, or when a push broadcast arrives for
 * the same room. onCreate wires the views, permissions and the stamp, gift and voice panels, and
 * onResume rebuilds the list and starts the first GetMessage load. Much shared state lives in the
 * companion object, including the room id, partner details, selected gift, adapter and record
 * views, so the static record helper and the gift confirmation dialog can reach it. offset is the
 * number of messages the server should skip: each locally added entry raises it by one, and each
 * pull-to-refresh raises it by a page.
 */
package jp.ne.telronor.voice.ui.activity

import android.Manifest
import android.app.Dialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.AnimationDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bigkoo.alertview.OnItemClickListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.ligl.android.widget.iosdialog.IOSDialog

import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.io.IOException
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Arrays

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.ChatAdapter
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.ChatInfo
import jp.ne.telronor.voice.info.constants.Paging
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.GetTotalCoinTask
import jp.ne.telronor.voice.task.GetUserStatusTask
import jp.ne.telronor.voice.task.GiftSendTask
import jp.ne.telronor.voice.task.KeepVoiceTask
import jp.ne.telronor.voice.task.MessageSendTask
import jp.ne.telronor.voice.task.VoiceSendTask
import jp.ne.telronor.voice.ui.fragment.dialog.BaseCallbackDialogFragment
import jp.ne.telronor.voice.ui.fragment.dialog.GuideToAuthDialogFragment
import jp.ne.telronor.voice.ui.fragment.dialog.ReleaseStampFragment
import jp.ne.telronor.voice.ui.fragment.dialog.TutorialDialogFragment
import jp.ne.telronor.voice.ui.fragment.dialog.VoiceSendConfirmAlertDialogFragment
import jp.ne.telronor.voice.ui.fragment.keyboard.PresentOneFragment
import jp.ne.telronor.voice.ui.fragment.keyboard.PresentThreeFragment
import jp.ne.telronor.voice.ui.fragment.keyboard.PresentTwoFragment
import jp.ne.telronor.voice.ui.fragment.keyboard.StampOneFragment
import jp.ne.telronor.voice.ui.view.DynamicHeightView
import jp.ne.telronor.voice.ui.view.RecordButton
import jp.ne.telronor.voice.ui.view.RecorderButton
import jp.ne.telronor.voice.utils.ActionHistoryUtil
import jp.ne.telronor.voice.utils.Base64encode
import jp.ne.telronor.voice.utils.BlockUtil
import jp.ne.telronor.voice.utils.FAUtil
import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.utils.InputDetector
import jp.ne.telronor.voice.utils.LogUtils
import jp.ne.telronor.voice.utils.StampPresentUtils
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONException
import org.json.JSONObject

/**
 * チャット画面
 */
class ChatActivity : BaseActivity(), StampOneFragment.StampListener, PresentOneFragment.PresentListener,
        PresentTwoFragment.PresentListener, PresentThreeFragment.PresentListener, View.OnClickListener,
        AdapterView.OnItemSelectedListener,
        RecordButton.AudioFinishRecordListener, OnItemClickListener, RecorderButton.OnRecorderListener, ChatAdapter.Listener {

    /**
     * Copy of UserDetailInfo.blockList used to build blockUtil. showDialog reads it again before
     * every block toggle, so a change made elsewhere is picked up.
     */
    private var blockList: String? = null
    private var myId: String? = null
    private var yourId: String? = null
    private var yourName: String? = null
    private var listView: RecyclerView? = null
    /**
     * Set to supportFragmentManager in initView. The voice and gift confirmation dialogs and the
     * stamp-limit dialog are shown through it, so none of them may open before initView has run.
     */
    private var flagmentManager: FragmentManager? = null
    internal var isLoading: Boolean = false
    /**
     * Set once a loaded page comes back with fewer than limit messages. While it is true,
     * pull-to-refresh only stops the spinner. initChat clears it.
     */
    private var isEnd: Boolean = false
    private var stampTab: LinearLayoutCompat? = null
    /**
     * Backing list handed to ChatAdapter in initChat. Local sends and pushes append to its end,
     * and it is cleared on every resume before the reload.
     */
    private var chatInfos: MutableList<ChatInfo> = mutableListOf()
    private var chatInput: View? = null
    private var stampInput: View? = null
    private var toolbar: Toolbar? = null
    private var buyCoinButton: Button? = null
    private var stampButton: Button? = null
    /**
     * Guards against registering mHandler twice, because both onCreate and onResume call
     * registerReceiver.
     */
    private var isReceiverRegistered: Boolean = false
    /**
     * Six StampOneFragment instances built once in setUpStampBoard and reused on every tab switch.
     * The list index matches the tab index.
     */
    private var fragments: MutableList<StampOneFragment> = mutableListOf()   // スタンプ画面
    /**
     * Stamp tab images in display order. Index i shows fragments[i]; on a tab click, indices 2 to
     * 5 are covered for accounts that are neither purchased nor cast.
     */
    internal var stampTabs: Array<ImageView>? = null
    private var stampTab1: ImageView? = null
    private var stampTab2: ImageView? = null
    private var stampTab3: ImageView? = null
    private var stampTab4: ImageView? = null
    private var stampTab5: ImageView? = null
    private var stampTab6: ImageView? = null
    private var voiceSendButton: Button? = null
    private var stampCover: View? = null
    private var coverBtn: DynamicHeightView? = null
    private var underbar1: View? = null
    private var underbar2: View? = null
    private var underbar3: View? = null
    private var underbar4: View? = null
    private var underbar5: View? = null
    private var underbar6: View? = null
    /**
     * Indicator bars parallel to stampTabs. setUnderbar highlights one by index, so both arrays
     * must keep the same length and order.
     */
    internal var underbarArr: Array<View>? = null
    private var tellButton: Button? = null
    private var blockUtil: BlockUtil? = null
    private var blockBtn: Button? = null
    private var mDetector: InputDetector? = null
    private var progressBar: ProgressBar? = null
    private var llm: LinearLayoutManager? = null
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Server skip count sent with each history request. Worked example with a page size of 20: the
     * first load uses 0, sending two stamps raises it to 2, and the next pull asks for offset 22,
     * so no message is fetched twice.
     */
    private var offset: Int = 0
    private var userButtonStatus: Int = 0
    private var voiceInput: View? = null
    private var toolbarTitle: TextView? = null
    /**
     * Request codes 0, 1 and 2 tell the three permission prompts apart in
     * onRequestPermissionsResult.
     */
    private var PERMISSION_RECORD: Int = 0
    private var PERMISSION_READ_EXTERNAL_STORAGE = 1
    private var PERMISSION_WRITE_EXTERNAL_STORAGE = 2
    private var presentInput: View? = null
    private var presentButton: Button? = null
    private var voiceRecord: RecorderButton? = null
    private var sendMessage: String? = null
    /**
     * Request URL built in GetMessage.onPreExecute on the main thread and read in doInBackground.
     * Each run therefore uses the roomId and offset current at the moment it was executed.
     */
    private var getMessage: String? = null
    private var sentMessage: String? = null
    /**
     * Base64 text of the recorded file, filled by sendVoice just before the upload.
     */
    private var audioMessage: String? = null
    /**
     * Page size sent as the limit parameter. It is also the threshold below which a page is
     * treated as the last one.
     */
    private val limit = Paging.CHAT
    /**
     * True until the first page after initChat is shown. That first page scrolls to the newest
     * message, and later pages keep the reading position.
     */
    private var isInit = true
    private var preTotalItemCount = -1
    /**
     * The page most recently parsed by createChatInfos. onPostExecute uses its size to restore the
     * scroll position after older messages are added.
     */
    private var newChatInfos : MutableList<ChatInfo>? = null
    private var usedCoin: Int = 0

    /**
     * The most recently shown voice or gift confirmation dialog. Each new dialog replaces the
     * reference.
     */
    private var dialogFragment: DialogFragment? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Pull-to-refresh loads the next older page by moving offset forward one page before the
     * request. Once isEnd is set, the spinner is stopped without a request.
     */
    private val mOnRefreshListener = SwipeRefreshLayout.OnRefreshListener {
        if (!isEnd) {
            offset += limit
            GetMessage().execute() // Request
        } else {
            mSwipeRefreshLayout!!.isRefreshing = false
        }
    }

    /**
     * Order matters. initView must run before initDatas (which uses toolbarTitle and blockBtn) and
     * before the InputDetector build and the board setup, which use the panels and chatInput found
     * there. The first history load is left to onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        setContentView(R.layout.activity_chart)

        try {
            // Loads and initialises the AsyncTask class from the main thread before any GetMessage
            // is created. A ClassNotFoundException is swallowed.
            Class.forName("android.os.AsyncTask")
        } catch (e: ClassNotFoundException) {
        }

        registerReceiver()

        // A "roomid" extra sets the room first. initDatas may then replace it with "hisroomid",
        // and after that with "profileroomid", so the last one present wins.
        if (intent.extras != null) {
            val bundle = intent.extras
            for (key in bundle!!.keySet()) {
                if (key == "roomid") {
                    roomId = bundle.getString(key)
                }
            }
        }
        initPermission()
        initView()
        initDatas()
        // InputDetector links each panel to its toggle button and to the chat list. onBackPressed
        // asks it first, so Back can close an open panel instead of leaving the screen.
        mDetector = InputDetector
                .with(this)
                .setStampView(stampInput!!)
                .setPresentView(presentInput!!)
                .setVoiceSendView(voiceInput!!)
                .bindToContent(findViewById(R.id.chat_list))
                .bindToStampButton(findViewById(R.id.stampSend))
                .bindToPresentButton(findViewById(R.id.presentSend))
                .bindToVoiceSendButton(findViewById(R.id.voice_send))
                .build()
        // Must run before the first onResume, which uses stampTab3 to stampTab6 found here.
        setUpStampBoard()
        setUpPresentBoard()
        initListentener()
    }

    /**
     * Idempotent: the flag turns a second call into a no-op until unregisterReceiver clears it in
     * onPause.
     */
    private fun registerReceiver() {
        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mHandler, IntentFilter("FCM_PUSH_MESSAGE"))
            isReceiverRegistered = true
        }
    }

    /**
     * Only unregisters when registered. Unregistering a receiver that was never registered would
     * throw.
     */
    private fun unregisterReceiver() {
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mHandler)
            isReceiverRegistered = false
        }
    }

    override fun onPointerCaptureChanged(hasCapture: Boolean) {
    }

    /**
     * Recording callback from RecordButton. It opens the voice confirmation dialog and keeps the
     * recorded path in the companion filePath, which sendVoice's callback later stores in the
     * local voice entry.
     */
    override fun onFinishRecord(seconds: Float, filePath: String?) {
        dialogFragment = VoiceSendConfirmAlertDialogFragment.newInstance(null)
        dialogFragment!!.show(flagmentManager!!, "プレセントカテコリー二")
        setFilePath(filePath)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the adapter and reloads page one every time the screen returns. Messages pushed
        // while paused, when the receiver is off, still appear after the reload.
        initChat()
        registerReceiver()
        // Refreshes the coin display and UserDetailInfo's coin count, which canGoTelView relies
        // on.
        resetCoinView()
        // Only purchased or cast accounts get the full tab images here. Other accounts keep
        // whatever the layout set.
        if (UserDetailInfo.purchased == "1" || UserDetailInfo.castFlag == "1") {
            stampTab3!!.setImageResource(R.drawable.stamp_tab3)
            stampTab4!!.setImageResource(R.drawable.stamp_tab4)
            stampTab5!!.setImageResource(R.drawable.stamp_tab5)
            stampTab6!!.setImageResource(R.drawable.stamp_tab6)
            stampTab3!!.setBackgroundColor(111111)
            stampTab4!!.setBackgroundColor(999999)
            stampTab5!!.setBackgroundColor(222222)
            stampTab6!!.setBackgroundColor(222222)
            // Inside this branch at least one of purchased or castFlag is "1", so every pass of
            // the loop calls setCoverStamps(false) and the stamp cover ends up hidden.
            for (i in stampTabs!!.indices) {
                if (i == 2 || i == 3) {
                    if (UserDetailInfo.purchased != "1" && UserDetailInfo.castFlag != "1") {
                        setCoverStamps(true)
                    } else {
                        setCoverStamps(false)
                    }
                } else {
                    setCoverStamps(false)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Pushes are only handled while the screen is in front. onResume's reload covers anything
        // that arrived in between.
        unregisterReceiver()
    }

    /**
     * Checks the three permissions one after another. RECORD_AUDIO is requested whenever it is
     * missing.
     */
    private fun initPermission() {
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Asked whether or not a rationale is due, so a user who denied it once can still allow it.
            ActivityCompat.requestPermissions(this,
                    arrayOf<String>(Manifest.permission.RECORD_AUDIO),
                    PERMISSION_RECORD)
        }
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // For the two storage permissions, a prompt is issued only when the system says no
            // rationale is due. If a rationale is due, nothing is requested here.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE),
                        PERMISSION_READ_EXTERNAL_STORAGE)
            }
        }
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        PERMISSION_WRITE_EXTERNAL_STORAGE)
            }
        }
    }

    /**
     * A grant for any of the three codes runs initPermission again, which requests whatever is
     * still missing. A denial or an empty result array ends the chain without further prompts.
     */
    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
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
     * RecorderButton's stop callback. It follows the same path as onFinishRecord but builds the
     * dialog with its no-argument constructor.
     */
    override fun onStop(filePath: String?, time: Long) {
        dialogFragment = VoiceSendConfirmAlertDialogFragment()
        dialogFragment!!.show(flagmentManager!!, "プレセントカテコリー二")
        setFilePath(filePath)
    }

    override fun onUpdate(db: Int, time: Long) {
    }

    override fun onRecordStatus(status: Int) {

    }

    override fun sendPos(pos: Int) {
    }

    /**
     * Finds the views and sets the buttons for the account type. It also fills the companion
     * record views that setViewByRecordStatus needs, so recording status updates must not arrive
     * before this runs.
     */
    private fun initView() {

        listView = findViewById(R.id.chat_list) as RecyclerView

        stampInput = findViewById(R.id.stamp_layout)
        presentInput = findViewById(R.id.present_layout)
        voiceInput = findViewById(R.id.voice_input_layout)
        chatInput = findViewById(R.id.chat_input)

        toolbar = findViewById(R.id.menu_toolbar) as Toolbar
        toolbarTitle = findViewById(R.id.chat_title) as TextView
        toolbar!!.setNavigationIcon(R.drawable.ic_btn_arrow_w)
        presentButton = findViewById(R.id.presentSend) as Button
        stampButton = findViewById(R.id.stampSend) as Button
        tellButton = findViewById(R.id.tell) as Button
        buyCoinButton = findViewById(R.id.buyCoin) as Button
        blockBtn = findViewById(R.id.block_btn_in_chat) as Button
        voiceSendButton = findViewById(R.id.voice_send) as Button

        voiceRecord = findViewById(R.id.make_voice) as RecorderButton
        voiceRecord!!.height
        voiceRecord!!.voiceRecordType = Flags.VoiceRecordType.Messaging.value

        //ロディングバー
        progressBar = findViewById(R.id.progress_bar) as ProgressBar
        progressBar!!.visibility = View.GONE
        progressBar!!.bringToFront()
        flagmentManager = this.supportFragmentManager
        // These four views are stored in the companion so the static setViewByRecordStatus can
        // change them without an activity reference.
        voice_cancle_text = findViewById(R.id.voice_cancle_text) as TextView
        voice_cancle_text!!.visibility = View.INVISIBLE
        chronometer = findViewById(R.id.record_msg_time_count) as Chronometer
        timer_count = findViewById(R.id.record_msg_time_layout)
        record_guide = findViewById(R.id.record_msg_guide_textview) as TextView

        // Users see the present button and hide block and voice send. Casts see voice send and
        // hide coin purchase, presents and the coin total. Any other type keeps the layout
        // defaults.
        if (UserDetailInfo.userType == Flags.UserType.User.value) {
            blockBtn!!.visibility = View.INVISIBLE
            voiceSendButton!!.visibility = View.INVISIBLE
            presentButton!!.visibility = View.VISIBLE
        } else if (UserDetailInfo.userType == Flags.UserType.Cast.value) {
            buyCoinButton!!.visibility = View.INVISIBLE
            presentButton!!.visibility = View.INVISIBLE
            voiceSendButton!!.visibility = View.VISIBLE
            val coinTotal = findViewById(R.id.coin_total) as TextView
            coinTotal.visibility = View.INVISIBLE
        }

    }

    /**
     * Resets the paging state, then attaches a fresh adapter and layout manager before requesting
     * page one. This runs on every onResume.
     */
    private fun initChat() {
        offset = 0
        isLoading = false
        isEnd = false
        isInit = true
        mSwipeRefreshLayout = findViewById(R.id.refresh) as SwipeRefreshLayout
        mSwipeRefreshLayout!!.setOnRefreshListener(mOnRefreshListener) // SwipeRefresh
        chatInfos.clear()
        // The adapter shares the chatInfos list, so clearing and appending to chatInfos changes
        // what it shows after a notify call.
        chatAdapter = ChatAdapter(this, chatInfos)
        chatAdapter!!.setListener(this)
        listView!!.adapter = chatAdapter
        llm = LinearLayoutManager(this)
        listView!!.setHasFixedSize(false) // 可変サイズ
        listView!!.layoutManager = llm
        // The first request uses offset 0. Because isInit is true, its result scrolls to the
        // bottom.
        GetMessage().execute() // Request
    }

    override fun onBackPressed() {
        // Back first closes an open input panel through InputDetector. Only when it reports
        // nothing was intercepted does the activity handle Back.
        if (!mDetector!!.interceptBackPress()) {
            super.onBackPressed()
        }
    }

    /**
     * Reads the partner from the intent extras. "lastsendername", "lastsenderid", "lastsenderimg"
     * and "lastsenderimgtype" are dereferenced with !!, so a missing one throws here.
     */
    private fun initDatas() {

        val intent = intent
        yourName = intent.extras!!.getString("lastsendername")
        yourId = intent.extras!!.getString("lastsenderid")
        myId = UserDetailInfo.userId

        blockList = UserDetailInfo.blockList
        // An initial block check only swaps the block button's background. The block state is
        // checked again on each tap in showDialog.
        blockUtil = BlockUtil(yourId!!, myId!!, blockList, yourName!!)
        if (blockUtil!!.checkBlock()) {
            blockBtn!!.background = resources.getDrawable(R.drawable.chat_blocking)
        }

        setLastSenderName(yourName)

        setLastSenderImg(intent.extras!!.getString("lastsenderimg")!!,
                intent.extras!!.getString("lastsenderimgtype")!!)
        // toUserId, userType and userStatus live in the companion and are read by the send, call
        // and push code.
        toUserId = yourId
        userType = intent.getStringExtra("usertype")
        userStatus = intent.getStringExtra("userstatus")

        // Later keys override earlier ones: "profileroomid" beats "hisroomid", which beats the
        // "roomid" read in onCreate.
        val hisRoomId = intent.extras!!.getString("hisroomid")
        if (hisRoomId != null) {
            roomId = hisRoomId
        }
        val profileRoomId = intent.extras!!.getString("profileroomid")
        if (profileRoomId != null) {
            roomId = profileRoomId
        }
        toolbarTitle!!.text = lastSenderName
        // When the partner's type equals the own account type (for example two casts), a
        // non-cancelable dialog is shown, and its only button closes the screen.
        if (UserDetailInfo.userType == userType) {
            IOSDialog.Builder(this@ChatActivity)
                    .setTitle(R.string.alert_title)
                    .setCancelable(false)
                    .setMessage(R.string.cast_forbidden)
                    .setPositiveButton(R.string.server_alert_confirm, object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            this@ChatActivity.finish()
                        }
                    })
                    .show()
        }

    }

    private fun initListentener() {
        // Touching the list closes one open panel: users check the present panel before the stamp
        // panel, and casts check the voice panel before the stamp panel.
        listView!!.setOnTouchListener { v, event ->
            if (UserDetailInfo.userType == Flags.UserType.User.value) {
                if (presentInput!!.isShown) {
                    presentInput!!.visibility = View.GONE

                } else if (stampInput!!.isShown) {
                    stampInput!!.visibility = View.GONE
                }
            } else if (UserDetailInfo.userType == Flags.UserType.Cast.value) {
                if (voiceInput!!.isShown) {
                    voiceInput!!.visibility = View.GONE

                } else if (stampInput!!.isShown) {
                    stampInput!!.visibility = View.GONE
                }
            }
            // Returning false leaves the touch unconsumed, so the list still scrolls.
            false
        }

        toolbar!!.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(arg0: View) {

                // Reports RESULT_OK with an empty intent to the caller.
                val returnIntent = Intent()
                setResult(RESULT_OK, returnIntent)
                finish()
            }
        })

        tellButton!!.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                // Accounts allowed to call go through the tutorial path. Others get the prompt to
                // authenticate by phone.
                if (this@ChatActivity.canGoTelView()) {
                    this@ChatActivity.showTutorial()
                } else {
                    this@ChatActivity.showGuideAuthPopup()
                }
            }

        })

        buyCoinButton!!.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                // Records where the coin purchase started before opening the purchase screen.
                ActionHistoryUtil.addAction(ActionHistoryUtil.ACTION_NAME.coin_purchase_from, "from_chat")
                val intent = Intent(this@ChatActivity, BuyCoinActivity::class.java)
                startActivity(intent)
            }

        })

        blockBtn!!.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                // Tags the view with "in_chat" before it is handed to BlockUtil's dialogs.
                v.tag = "in_chat"
                showDialog(v)
            }

        })
        voiceRecord!!.setOnRecorderListener(this)
    }

    /**
     * Any one of these grants calling: cast flag "1", at least 150 coins, a stored phone number,
     * or purchased "1". Worked example: a user with 149 coins, no phone number and no purchase
     * gets false, while 150 coins gives true.
     */
    fun canGoTelView() : Boolean {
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
     * Casts and users who have already seen the third tutorial go straight to the call. Otherwise
     * the tutorial is shown, and confirming it marks tutorial3 before starting the call.
     */
    private fun showTutorial() {

        if (UserDetailInfo.castFlag == "1") {
            goToCallView()
        } else if (UserDetailInfo.tutorial3) {
            goToCallView()
        } else if (!canGoTelView()) {
            goToCallView()
        } else {
            val bundle = Bundle()
            bundle.putString("tutorial_type", "3")

            val dialog = TutorialDialogFragment.newInstance(bundle)
            // Cancel does nothing, so the tutorial may appear again on the next tap because
            // tutorial3 stays false.
            dialog.setOnCallBack(object : BaseCallbackDialogFragment.Callback {
                override fun onClickSubmit() {
                    dialog.dismiss()
                    UserDetailInfo.tutorial3 = true
                    this@ChatActivity.goToCallView()
                }

                override fun onClickCancell() {

                }
            })
            val ft = supportFragmentManager.beginTransaction()
            ft.add(dialog, "tutorial3")
            // commitAllowingStateLoss lets the dialog be added even after the activity state has
            // been saved.
            ft.commitAllowingStateLoss()
        }
    }

    /**
     * Offers phone authentication. Confirming opens TelAuthActivity.
     */
    fun showGuideAuthPopup() {
        val dialog = GuideToAuthDialogFragment.newInstance(Bundle())
        dialog.setOnCallBack(object : BaseCallbackDialogFragment.Callback {
            override fun onClickSubmit() {
                dialog.dismiss()
                val intent = Intent(this@ChatActivity.applicationContext, TelAuthActivity::class.java)
                startActivity(intent)
            }

            override fun onClickCancell() {

            }
        })

        val ft = getSupportFragmentManager().beginTransaction()
        ft.add(dialog, "dialog")
        ft.commitAllowingStateLoss()
    }

    /**
     * Rebuilds BlockUtil from the current block list on every tap, then shows the unblock dialog
     * if the partner is blocked and the block dialog otherwise.
     */
    private fun showDialog(v: View) {
        blockList = UserDetailInfo.blockList
        blockUtil = BlockUtil(yourId!!, myId!!, blockList, yourName!!)
        if (blockUtil!!.checkBlock()) {
            blockUtil!!.showResetBlockAlertDialog(this, v)
        } else {
            blockUtil!!.showSetBlockAlertDialog(this, v)
        }
    }

    override fun onItemClick(adp: Any, pos: Int) {

    }

    override fun callbackClickVoice(recordPath: String, img: AnimationDrawable) {

    }

    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
    }

    override fun onClick(v: View) {

    }

    /**
     * Parses one history page from a JSON body whose "result" array holds one message object per
     * entry. Every listed field is read with getString, so a message missing one of them aborts
     * the whole page.
     */
    private fun createChatInfos(msg: String) {
        try {
            var duration = "";
            val obj = JSONObject(msg)
            val result = obj.getJSONArray("result")

            // Replaced on every parse. onPostExecute reads its size after this method returns.
            newChatInfos = mutableListOf()
            // 古い順に先頭へ積むため、一覧は受信順の逆になる
            for (index in 0 until result.length()) {
                val newChatInfo = result.getJSONObject(index)

                val fromUserId = newChatInfo.getString("from_user_id")
                val toUserId = newChatInfo.getString("to_user_id")
                val fromUserType = newChatInfo.getString("from_user_type")
                val toUserType = newChatInfo.getString("to_user_type")
                val updateAt = newChatInfo.getString("update_at")
                val text = newChatInfo.getString("text")
                val msgType = newChatInfo.getString("extra")
                // Call entries carry a "duration" field. Missed calls use a fixed label instead of
                // a length.
                if (msgType == Flags.ChatMsgType.Call.value) {
                    duration = newChatInfo.getString("duration")
                } else if (msgType == Flags.ChatMsgType.MissedCall.value) {
                    duration = "不在着信"
                }
                // Each parsed entry uses the partner's image from the companion and the companion
                // userType as its sender type.
                addMessage = ChatInfo(fromUserId, lastSenderImg,
                        lastSenderImgType, toUserId,
                        userType, toUserType, updateAt, text, null, msgType, duration)

                newChatInfos!!.add(0, addMessage!!)

            }

            // The reversed page is handed to the adapter in one call.
            chatAdapter!!.addAll(newChatInfos!!)

            // A short page means the server has no older messages. Worked example with a page size
            // of 20: a page of 7 sets isEnd, so later pulls only stop the spinner.
            if (newChatInfos!!.size < limit) {
                isEnd = true
            }

        } catch (e: JSONException) {
            // A malformed body is only logged. The adapter does not receive the partial page, and
            // isEnd is left unchanged.
            e.printStackTrace()
        }

    }

    /**
     * Builds the six stamp fragments, finds the tab bar, cover and indicator views, shows tab 0,
     * and installs the tab click handlers.
     */
    private fun setUpStampBoard() {
        for (i in 0..5) {
            val args = Bundle()
            args.putInt("fragmentIdx", i)
            val fragment = StampOneFragment()
            fragment.arguments = args
            fragments.add(fragment)
        }
        stampTab = chatInput!!.findViewById(R.id.stamp_tab) as LinearLayoutCompat
        // タッチを消費して下のビューへ通さない
        stampTab!!.setOnTouchListener { _, _ -> true }

        stampCover = chatInput!!.findViewById(R.id.stamp_cover)
        // The cover consumes touches so stamps beneath a locked tab cannot be tapped.
        stampCover!!.setOnTouchListener { _, _ -> true }
        coverBtn = chatInput!!.findViewById(R.id.cover_btn) as DynamicHeightView
        // Tapping the lock button on the cover records the action and opens the stamp unlock
        // dialog.
        coverBtn!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(arg0: View) {
                ActionHistoryUtil.addAction(ActionHistoryUtil.ACTION_NAME.locked_stamp_tab, "")
                showStampLimitDialog()
            }
        })

        stampTab1 = stampTab!!.findViewById(R.id.stamp_tab1) as ImageView
        stampTab2 = stampTab!!.findViewById(R.id.stamp_tab2) as ImageView
        stampTab3 = stampTab!!.findViewById(R.id.stamp_tab3) as ImageView
        stampTab4 = stampTab!!.findViewById(R.id.stamp_tab4) as ImageView
        stampTab5 = stampTab!!.findViewById(R.id.stamp_tab5) as ImageView
        stampTab6 = stampTab!!.findViewById(R.id.stamp_tab6) as ImageView
        underbar1 = stampTab!!.findViewById(R.id.under_bar1)
        underbar2 = stampTab!!.findViewById(R.id.under_bar2)
        underbar3 = stampTab!!.findViewById(R.id.under_bar3)
        underbar4 = stampTab!!.findViewById(R.id.under_bar4)
        underbar5 = stampTab!!.findViewById(R.id.under_bar5)
        underbar6 = stampTab!!.findViewById(R.id.under_bar6)
        underbarArr = arrayOf(underbar1!!, underbar2!!, underbar3!!, underbar4!!, underbar5!!, underbar6!!)

        stampTabs = arrayOf(stampTab1!!, stampTab2!!, stampTab3!!, stampTab4!!, stampTab5!!, stampTab6!!)

        // The first tab is highlighted and shown before any click.
        setUnderbar(0)
        val transaction = supportFragmentManager.beginTransaction()
        // The first tab is shown without setCoverStamps, so the cover keeps its layout visibility
        // until a tab is tapped or onResume runs.
        transaction.replace(R.id.stamp_pager, fragments[0])
        transaction.commit()
        for (index in stampTabs!!.indices) {
            stampTabs!![index].setOnClickListener(object : View.OnClickListener {
                override fun onClick(arg0: View) {
                    setUnderbar(index)

                    // Tabs 2 to 5 are locked for accounts that are neither purchased nor cast.
                    // Tabs 0 and 1 always remove the cover.
                    if (index == 2 || index == 3 || index == 4 || index == 5) {
                        if (UserDetailInfo.purchased != "1" && UserDetailInfo.castFlag != "1") {
                            setCoverStamps(true)
                        } else {
                            setCoverStamps(false)
                        }
                    } else {
                        setCoverStamps(false)
                    }

                    val transaction = supportFragmentManager.beginTransaction()
                    transaction.replace(R.id.stamp_pager, fragments[index])
                    transaction.commit()
                }
            })
        }
    }

    /**
     * Highlights the selected bar. Worked example: idx 2 gives the third bar alpha 1f and the
     * other five 0.2f. An idx outside the range dims every bar.
     */
    private fun setUnderbar(idx: Int) {
        for (i in underbarArr!!.indices) {
            if (i == idx) {
                underbarArr!![i].alpha = 1f
            } else {
                underbarArr!![i].alpha = 0.2f
            }
        }
    }

    /**
     * The cover and its button always change visibility together.
     */
    private fun setCoverStamps(isCover: Boolean) {
        if (isCover) {
            stampCover!!.visibility = View.VISIBLE
            coverBtn!!.visibility = View.VISIBLE
        } else {
            stampCover!!.visibility = View.GONE
            coverBtn!!.visibility = View.GONE
        }
    }

    private var underbar7: View? = null
    private var underbar8: View? = null
    private var underbar9: View? = null
    private var giftTab: LinearLayoutCompat? = null
    private var giftTab1: ImageView? = null
    private var giftTab2: ImageView? = null
    private var giftTab3: ImageView? = null
    internal var underbarForGiftArr: Array<View>? = null
    internal var giftTabs: Array<ImageView>? = null

    /**
     * Sets up the gift panel with three tabs, showing the first one. Unlike the stamp board, each
     * tab click creates a new fragment instance.
     */
    private fun setUpPresentBoard() {
        giftTab = chatInput!!.findViewById(R.id.present_tab) as LinearLayoutCompat
        // タッチを消費して下のビューへ通さない
        giftTab!!.setOnTouchListener { _, _ -> true }

        giftTab1 = giftTab!!.findViewById(R.id.gift_tab1) as ImageView
        giftTab2 = giftTab!!.findViewById(R.id.gift_tab2) as ImageView
        giftTab3 = giftTab!!.findViewById(R.id.gift_tab3) as ImageView
        underbar7 = giftTab!!.findViewById(R.id.under_bar7)
        underbar8 = giftTab!!.findViewById(R.id.under_bar8)
        underbar9 = giftTab!!.findViewById(R.id.under_bar9)
        underbarForGiftArr = arrayOf(underbar7!!, underbar8!!, underbar9!!)
        setUnderbarForGift(0)
        val transaction = supportFragmentManager.beginTransaction()
        // Fragment transactions use commit, so they run asynchronously and cannot be performed
        // after the state is saved.
        transaction.replace(R.id.present_pager, PresentOneFragment())
        transaction.commit()
        giftTab1!!.setOnClickListener {
            setUnderbarForGift(0)
            val transaction1 = supportFragmentManager.beginTransaction()
            transaction1.replace(R.id.present_pager, PresentOneFragment())
            transaction1.commit()
        }

        giftTab2!!.setOnClickListener {
            setUnderbarForGift(1)
            val transaction12 = supportFragmentManager.beginTransaction()
            transaction12.replace(R.id.present_pager, PresentTwoFragment())
            transaction12.commit()
        }

        giftTab3!!.setOnClickListener {
            setUnderbarForGift(2)
            val transaction13 = supportFragmentManager.beginTransaction()
            transaction13.replace(R.id.present_pager, PresentThreeFragment())
            transaction13.commit()
        }
    }

    private fun setUnderbarForGift(idx: Int) {
        for (i in underbarForGiftArr!!.indices) {
            if (i == idx) {
                underbarForGiftArr!![i].alpha = 1f
            } else {
                underbarForGiftArr!![i].alpha = 0.2f
            }
        }
    }

    /**
     * A stamp is sent at once without a confirmation step. The image name is also kept in the
     * companion selectedImage.
     */
    override fun onStampClick(stampOneFragment: AdapterView.OnItemClickListener, selectedImage: String?) {
        ChatActivity.selectedImage = selectedImage
        sendStampPresent(selectedImage)
    }

    /**
     * Shown through flagmentManager with commitAllowingStateLoss, under the tag "dialog".
     */
    private fun showStampLimitDialog() {
        val dialog = ReleaseStampFragment()
        val ft = flagmentManager!!.beginTransaction()
        ft.add(dialog, "dialog")
        ft.commitAllowingStateLoss()
    }

    /**
     * The three present callbacks share one flow. They close the panel, store the choice in
     * companion fields, and open the confirmation dialog, which reads those fields.
     */
    override fun onPresentOneClick(presentOneFragment: AdapterView.OnItemClickListener, selectedImage: String?, giftPrice: Int, giftId: Int) {
        if (presentInput!!.isShown) {
            presentInput!!.visibility = View.GONE
        }
        ChatActivity.selectedImage = selectedImage
        ChatActivity.giftPrice = giftPrice
        ChatActivity.giftId = giftId
        // The dialog reads selectedImage, giftPrice and giftId from the companion, so all three
        // must be set before it is shown.
        dialogFragment = PresentSendConfirmAlertDialogFragment()
        dialogFragment!!.show(flagmentManager!!, "プレセントカテコリー一")
    }

    override fun onPresentThreeClick(presentThreeFragment: AdapterView.OnItemClickListener, selectedImage: String?, giftPrice: Int, giftId: Int) {
        if (presentInput!!.isShown) {
            presentInput!!.visibility = View.GONE
        }
        ChatActivity.selectedImage = selectedImage
        ChatActivity.giftPrice = giftPrice
        ChatActivity.giftId = giftId
        dialogFragment = PresentSendConfirmAlertDialogFragment()
        dialogFragment!!.show(flagmentManager!!, "プレセントカテコリー三")
    }

    override fun onPresentTwoClick(presentTwoFragment: AdapterView.OnItemClickListener, selectedImage: String?, giftPrice: Int, giftId: Int) {
        if (presentInput!!.isShown) {
            presentInput!!.visibility = View.GONE
        }
        ChatActivity.selectedImage = selectedImage
        ChatActivity.giftPrice = giftPrice
        ChatActivity.giftId = giftId
        dialogFragment = PresentSendConfirmAlertDialogFragment()
        dialogFragment!!.show(flagmentManager!!, "プレセントカテコリー二")
    }

    /**
     * Saves a voice to favorites unless the list already exceeds the limit.
     */
    override fun saveBtnClicked(voiceName: String?, castId: String?, pos: Int) {
        // 保存済みボイス名はカンマ区切り
        val favoVoices = UserDetailInfo.favoVoice.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // favoVoice is split on commas and trailing empty parts are dropped. An empty string gives
        // a count of 0. Worked example with a limit of 2: "a,b,c" has 3 entries, which is more
        // than 2, so the alert is shown instead of the request.
        if (Arrays.asList(*favoVoices).size > UserDetailInfo.limitVoiceCnt) {
            showLimitVoiceAlert()
        } else {
            val url = ServerConfig.KEEP_VOICE + "user_id=" + UserDetailInfo.userId +
                    "&cast_id=" + castId + "&voice_name=" + voiceName
            val task = KeepVoiceTask(url)
            task.setOnCallBack(object : KeepVoiceTask.CallBackTask() {
                override fun CallBack(result: String) {
                    // Only the literal "success" updates the local list and the row. Any other
                    // result changes nothing.
                    if (result == "success") {
                        UserDetailInfo.setFavoVoice(UserDetailInfo.favoVoice + "," + voiceName)
                        // The row's delete and save buttons are found by tag. Worked example: pos
                        // 3 looks up tags 3 and 3000.
                        val delVoice = listView!!.findViewWithTag<DynamicHeightView>(pos)
                        val saveVoice = listView!!.findViewWithTag<DynamicHeightView>(pos * 1000)
                        delVoice?.visibility = View.VISIBLE
                        saveVoice?.visibility = View.GONE
                        chatAdapter!!.notifyDataSetChanged()
                        AlertDialog.Builder(this@ChatActivity)
                                .setTitle("")
                                .setMessage("保存しました。")
                                .setPositiveButton("OK", null)
                                .show()
                    }
                }
            })
            task.execute()
        }
    }

    /**
     * Offers to open FavoVoiceActivity to make room. Cancel just closes the alert.
     */
    fun showLimitVoiceAlert() {
        AlertDialog.Builder(this)
                .setTitle("保存枠が一杯です")
                .setMessage("お気に入りボイスを整理してください。")
                .setPositiveButton("整理する", object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        val intent = Intent(this@ChatActivity, FavoVoiceActivity::class.java)
                        startActivity(intent)
                    }
                })
                .setNegativeButton("キャンセル", null)
                .show()
    }

    /**
     * The name goes into the companion, where the toolbar, goToCallView and gift analytics read
     * it.
     */
    fun setLastSenderName(lastSenderName: String?) {
        ChatActivity.lastSenderName = lastSenderName
    }

    fun setLastSenderImg(lastSenderImg: String, lastSenderImgType: String) {
        ChatActivity.lastSenderImg = lastSenderImg
        ChatActivity.lastSenderImgType = lastSenderImgType
    }

    fun setUserId(userId: String) {
        ChatActivity.userId = userId
    }

    fun setFilePath(filePath: String?) {
        ChatActivity.filePath = filePath
    }

    /**
     * Uploads a recorded file as Base64. A non-cancelable progress dialog stays up until the
     * callback dismisses it.
     */
    fun sendVoice(path: String?) {
        val progressDialog = ProgressDialog(this@ChatActivity)
        progressDialog.setTitle("きゃらデン")
        progressDialog.setMessage("送信中...")
        progressDialog.setCancelable(false)
        progressDialog.show()
        try {
            val encodeTask = Base64encode
            // Encoding errors are caught and logged, and the request below is still built.
            audioMessage = encodeTask.encodeBase64File(path!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        ActionHistoryUtil.addAction(ActionHistoryUtil.ACTION_NAME.chat_voice_send, toUserId!!)


        val map = HashMap<String, String?>()
        map.put("msg", audioMessage)
        map.put("to_id", toUserId)
        map.put("from_id", UserDetailInfo.userId)

        // The map is cast to a non-null value type. A null toUserId or message is passed through
        // unchanged.
        val task = VoiceSendTask(map as Map<String, String>)
        task.setOnCallBack(object : VoiceSendTask.CallBackTask() {
            override fun CallBack(result: String) {
                super.CallBack(result)
                progressDialog.dismiss()
                voiceInput!!.visibility = View.GONE
                val currentTimeMillis = System.currentTimeMillis()
                val time = Timestamp(currentTimeMillis)
                val sdf = SimpleDateFormat("HH:mm")
                val c = sdf.format(time)
                // The local entry records the own account as sender, the current time as HH:mm,
                // the server result as text, and filePath so the recorded file can be played back.
                addMessage = ChatInfo(ChatActivity.userId, lastSenderImg, lastSenderImgType,
                        toUserId, Flags.UserType.Self.value, Flags.UserType.User.value,
                        c, result, filePath, Flags.ChatMsgType.Voice.value, "0")
                chatInfos.add(addMessage!!)
                chatAdapter!!.notifyDataSetChanged()
                listView!!.scrollToPosition(chatInfos.size - 1)
                // The new entry is also on the server, so the skip count grows by one to keep the
                // next older page aligned.
                offset++
            }
        })
        task.execute(ServerConfig.SEND_VOICE)
    }

    /**
     * Sends the stamp name as a message. imgName and toUserId must be non-null because both are
     * dereferenced with !!.
     */
    private fun sendStampPresent(imgName: String?) {
        ActionHistoryUtil.addAction(ActionHistoryUtil.ACTION_NAME.chat_stamp_send, toUserId!!, imgName!!)
        val map = HashMap<String, String?>()
        map.put("msg", imgName)
        map.put("to_id", toUserId)
        map.put("from_id", UserDetailInfo.userId)

        val task = MessageSendTask(map as Map<String, String>)
        task.setOnCallBack(object : MessageSendTask.CallBackTask() {
            override fun CallBack(result: String) {
                super.CallBack(result)
                setNewMsg(result, imgName)
            }
        })
        task.execute(ServerConfig.SEND_MESSAGE)
    }

    /**
     * Appends a sent stamp only when the response's status equals 100. Any other status returns
     * without changes, and a body that is not JSON is only logged.
     */
    private fun setNewMsg(jsonStr: String, imgName: String?) {

        var obj: JSONObject? = null
        try {
            obj = JSONObject(jsonStr)
            val status = obj.getInt("status")
            if (status != 100) {
                return
            }

            val currentTimeMillis = System.currentTimeMillis()
            val time = Timestamp(currentTimeMillis)
            val sdf = SimpleDateFormat("HH:mm")
            val updateTime = sdf.format(time)
            addMessage = ChatInfo(ChatActivity.userId,
                    lastSenderImg, lastSenderImgType, toUserId, Flags.UserType.Self.value,
                    Flags.UserType.User.value, updateTime, imgName, null, Flags.ChatMsgType.Stamp.value, "0")

            chatInfos.add(addMessage!!)
            chatAdapter!!.notifyItemInserted(chatInfos.size - 1)
            chatAdapter!!.notifyDataSetChanged()
            listView!!.scrollToPosition(chatInfos.size - 1)
            // Keeps offset in step with the server after a successful send.
            offset++
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Fetches the coin balance. It stores total as the coin count and displays total plus point.
     * Worked example: total 100 and point 60 show 160, while canGoTelView sees only 100 coins and
     * stays below its 150 threshold.
     */
    private fun resetCoinView() {
        val task = GetTotalCoinTask()
        task.setOnCallBack(object : GetTotalCoinTask.CallBackTask() {
            override fun CallBack(result: JSONObject) {
                val total = result.getInt("total")
                val point = result.getInt("point")
                UserDetailInfo.setCoinCount(total)
                val coinTotalTextView = findViewById(R.id.coin_total) as TextView
                coinTotalTextView.text = "所持C+pt：" + Integer.toString(total + point)
            }

        })
        task.execute()
    }

    /**
     * Sends the chosen gift with its price and id. On status 100 it appends the gift locally,
     * refreshes the balance and logs two analytics events. Otherwise it shows the server's
     * message.
     */
    private fun sendGift(imgName: String?, giftPrice: Int, giftId: Int) {
        val map = HashMap<String, String?>()
        map.put("user_id", UserDetailInfo.userId)
        map.put("cast_id", toUserId)
        map.put("used_coin", giftPrice.toString())
        // The text comes from the companion selectedImage. In the dialog path this is the same
        // value passed as imgName.
        map.put("text", selectedImage)
        map.put("gift_id", giftId.toString())
        val task = GiftSendTask(map as Map<String, String>)
        task.setOnCallBack(object : GiftSendTask.CallBackTask() {
            override fun CallBack(result: JSONObject) {
                super.CallBack(result)
                val status = result.getInt("status")
                if (status == 100) {

                    val currentTimeMillis = System.currentTimeMillis()
                    val time = Timestamp(currentTimeMillis)
                    val sdf = SimpleDateFormat("HH:mm")
                    val updateTime = sdf.format(time)

                    addMessage = ChatInfo(ChatActivity.userId,
                            lastSenderImg, lastSenderImgType, toUserId, Flags.UserType.Self.value,
                            Flags.UserType.User.value, updateTime, imgName, null, Flags.ChatMsgType.Gift.value, "0")
                    chatInfos.add(addMessage!!)

                    chatAdapter!!.notifyItemInserted(chatInfos.size - 1)
                    chatAdapter!!.notifyDataSetChanged()
                    listView!!.scrollToPosition(chatInfos.size - 1)

                    offset++
                    resetCoinView()

                    // The first event records coin consumption and the second the gift purchase
                    // with its target.
                    val faBundle = Bundle()
                    faBundle.putString(FAUtil.EVENT_PARAM.USER_ID, FAUtil.setStr(UserDetailInfo.userId))
                    faBundle.putString(FAUtil.EVENT_PARAM.USER_NAME, FAUtil.setStr(UserDetailInfo.userName))
                    faBundle.putString(FAUtil.EVENT_PARAM.USED_COIN, FAUtil.setInt(giftPrice))
                    faBundle.putString(FAUtil.EVENT_PARAM.EVENT_TYPE, FAUtil.setStr(Flags.CoinHisType.Gift.value))
                    FAUtil.addFAnalyticsEventLog(mFirebaseAnalytics!!, FAUtil.EVENT_NAME.COIN_CONSUMPTION, FAUtil.EVENT_DETAIL.COIN_CONSUMPTION, faBundle)

                    val faBundle2 = Bundle()
                    faBundle2.putString(FAUtil.EVENT_PARAM.USER_ID, FAUtil.setStr(UserDetailInfo.userId))
                    faBundle2.putString(FAUtil.EVENT_PARAM.USER_NAME, FAUtil.setStr(UserDetailInfo.userName))
                    faBundle2.putString(FAUtil.EVENT_PARAM.GIFT_ITEM_ID, FAUtil.setInt(giftId))
                    faBundle2.putString(FAUtil.EVENT_PARAM.GIFT_ITEM_NAME, FAUtil.setStr(imgName))
                    faBundle2.putString(FAUtil.EVENT_PARAM.GIFT_ITEM_PRICE, FAUtil.setInt(giftPrice))
                    faBundle2.putString(FAUtil.EVENT_PARAM.TARGET_USER_ID, FAUtil.setStr(toUserId))
                    faBundle2.putString(FAUtil.EVENT_PARAM.TARGET_USER_NAME, FAUtil.setStr(lastSenderName))
                    FAUtil.addFAnalyticsEventLog(mFirebaseAnalytics!!, FAUtil.EVENT_NAME.GIFT_PURCHASE, FAUtil.EVENT_DETAIL.GIFT_PURCHASE, faBundle2)
                } else {
                    // A non-100 status shows the server's "message" field, and nothing is added to
                    // the list.
                    IOSDialog.Builder(this@ChatActivity)
                            .setTitle(R.string.app_name)
                            .setMessage(result.getString("message"))
                            .setPositiveButton(R.string.server_alert_confirm, DialogInterface.OnClickListener { _, _ -> })
                            .show()
                    return
                }
            }


        })
        task.execute(ServerConfig.GIFT_SEND)
    }

    /**
     * Looks up the partner's current status before opening VoiceActivity. A failed lookup shows a
     * communication error alert instead.
     */
    private fun goToCallView() {
        val task = GetUserStatusTask(toUserId)
        task.setOnCallBack(object : GetUserStatusTask.CallBackTask() {
            override fun CallBack(result: JSONObject) {
                val statusData = result.getJSONObject("result")
                val intent = Intent(this@ChatActivity, VoiceActivity::class.java)
                intent.putExtra("name", lastSenderName)
                intent.putExtra("img", lastSenderImg)
                intent.putExtra("imgtype", lastSenderImgType)
                intent.putExtra("receiveid", toUserId)
                intent.putExtra("usertype", userType)
                // The call screen receives the live "login_flag" from this lookup rather than the
                // userStatus passed to this screen.
                intent.putExtra("userstatus", statusData.getString("login_flag"))
                intent.putExtra("point_flg", statusData.getString("point_flg"))
                intent.putExtra("freecall", UserDetailInfo.freeTime)
                startActivity(intent)
            }
        })
        task.setFailedCallback(object : GetUserStatusTask.CallBackTask() {
            override fun CallBack(result: JSONObject) {
                android.app.AlertDialog.Builder(this@ChatActivity)
                        .setCancelable(false)
                        .setTitle("")
                        .setMessage("通信エラーが発生しました")
                        .setPositiveButton("OK", DialogInterface.OnClickListener { _, _ -> })
                        .show()
            }
        })
        task.execute()
    }

    /**
     * One history request per instance: onPreExecute builds the URL on the main thread,
     * doInBackground fetches the body, and onPostExecute parses it and adjusts the scroll.
     */
    internal inner class GetMessage() : AsyncTask<Void, Void, String>(), OnItemClickListener {
        val chatActivity get() = this@ChatActivity

        override fun onItemClick(adp: Any, pos: Int) {

        }

        /**
         * Returns the raw response body. A bad URL or any IOException, including the one
         * HttpURLConnection throws for an error status, yields null.
         */
        override fun doInBackground(vararg params: Void): String? {
            try {
                val url = URL(getMessage!!)
                val httpClient = url.openConnection() as HttpURLConnection
                val `in` = httpClient.inputStream
                val response = Utils.convertInputStreamToString(`in`)
                httpClient.disconnect()

                return response
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return null
        }

        override fun onPreExecute() {


            // roomId, limit and offset are read when the task starts, so a later offset change
            // does not affect a request already running.
            getMessage = ServerConfig.SET_CHAT_MESSAGE_URL +
                    "rid=" + roomId + "&limit=" + limit +
                    "&offset=" + offset
        }

        /**
         * The spinner stops before the null check, so a failed request never leaves the refresh
         * indicator spinning.
         */
        override fun onPostExecute(result: String?) {
            getMessageResult = result
            mSwipeRefreshLayout!!.isRefreshing = false
            if (result == null) {
                return
            }

            createChatInfos(result)
            // On the first page, scrolls to the last item. On later pages, restores the position
            // so the view does not jump to the oldest message.
            if (isInit) {
                chatAdapter!!.notifyDataSetChanged()
                listView!!.scrollToPosition(chatInfos.size-1)
                isInit = false
            } else {
                // This local offset shadows the paging field. It holds the list's current vertical
                // scroll offset, which is passed to scrollToPositionWithOffset together with the
                // loaded page's size.
                val offset = listView!!.computeVerticalScrollOffset()
                chatAdapter!!.notifyDataSetChanged()
                llm!!.scrollToPositionWithOffset(newChatInfos!!.size, offset )
                val handler = Handler()
                handler.postDelayed({
                }, 100)
            }
        }
    }

    /**
     * Gift confirmation dialog. It reads the selected gift from companion fields and calls back
     * into the hosting ChatActivity.
     */
    class PresentSendConfirmAlertDialogFragment : DialogFragment() {
        private var alert: AlertDialog.Builder? = null
        private var dialog: AlertDialog? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            alert = AlertDialog.Builder(activity!!)
            val view = activity!!.getLayoutInflater().inflate(R.layout.dialog_gift_send, null)

            (view.findViewById(R.id.gift_send_close) as Button).setOnClickListener { getDialog()!!.dismiss() }

            var giftImage = view.findViewById(R.id.gift_img) as TextView
            // selectedImage is dereferenced with !!, so the dialog must only be shown after a
            // present callback has set it.
            giftImage.text = StampPresentUtils.getParsedText(context!!, selectedImage!!)
            val sendPrice = view.findViewById(R.id.send_price) as TextView
            sendPrice.text = (giftPrice.toString() + "コイン消費します。")
            val sendButton = view.findViewById(R.id.confirm_button) as Button
            sendButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Confirming sends the gift through the host activity and then closes the
                    // dialog. The close button just dismisses.
                    setMassage(selectedImage, giftPrice, giftId)
                    getDialog()!!.dismiss()
                }
            })

            alert!!.setView(view)
            dialog = alert!!.create()
            dialog!!.show()
            return dialog!!
        }

        /**
         * Casts the host to ChatActivity. The dialog only works when attached to that activity.
         */
        private fun setMassage(imgName: String?, price: Int, i: Int) {
            val activity = activity as ChatActivity?
            activity!!.sendGift(imgName, price, i)
        }
    }

    /**
     * Static state shared by every ChatActivity instance and the dialog. Opening a second chat
     * overwrites the room, partner and adapter of the first.
     */
    companion object {
        private var TAG = "ChatActivity"

        private val getStatusUrl: String? = null
        var lastSenderName: String? = null
            private set
        var lastSenderImg: String? = null
            private set
        var lastSenderImgType: String? = null
            private set
        private val fromUserImg: String? = null
        private val toUserImg: String? = null
        /**
         * Set from the intent extras and compared with each push's "roomid" in mHandler.
         */
        private var roomId: String? = null
        var toUserId: String? = null
        private var addMessage: ChatInfo? = null
        var selectedImage: String? = null
        var giftPrice: Int = 0
        var giftId: Int = 0
        private var userType: String? = null
        private var userStatus: String? = null
        /**
         * The getter always returns UserDetailInfo.userId, whatever the backing field holds.
         */
        var userId: String = UserDetailInfo.userId
            get() = UserDetailInfo.userId
            private set
        var filePath: String? = null
            private set
        private val sendMessageResult: String? = null
        var getMessageResult: String? = null
        private val sentMessageResult: String? = null
        private val getStatusResult: String? = null
        /**
         * Created anew in each initChat. It is static so the push receiver and callbacks reach the
         * adapter currently shown.
         */
        private var chatAdapter: ChatAdapter? = null

        /**
         * Record views filled in initView. setViewByRecordStatus dereferences them with !!.
         */
        private var timer_count: View? = null
        private var chronometer: Chronometer? = null
        private var record_guide: TextView? = null
        private var voice_cancle_text: TextView? = null

        /**
         * Record states compared in setViewByRecordStatus.
         */
        var STATE_NORMAL = 1
            private set
        var STATE_RECORDING = 2
            private set
        var STATE_WANT_TO_CANCEL = 3
            private set

        /**
         * NORMAL hides the timer, shows the guide and resets the chronometer to zero. RECORDING
         * shows the timer and restarts it from zero. WANT_TO_CANCEL and unknown values leave the
         * views as they are.
         */
        fun setViewByRecordStatus(mCurrentState: Int) {
            if (mCurrentState == STATE_NORMAL) {
                timer_count!!.visibility = View.INVISIBLE
                record_guide!!.visibility = View.VISIBLE
                chronometer!!.stop()
                chronometer!!.base = SystemClock.elapsedRealtime()
            } else if (mCurrentState == STATE_WANT_TO_CANCEL) {
            } else if (mCurrentState == STATE_RECORDING) {
                timer_count!!.visibility = View.VISIBLE
                record_guide!!.visibility = View.INVISIBLE
                chronometer!!.base = SystemClock.elapsedRealtime()
                chronometer!!.start()
            }
        }
    }

    /**
     * Handles local "FCM_PUSH_MESSAGE" broadcasts while the screen is resumed, appending incoming
     * stamp, voice, gift, call and missed-call messages for the open room.
     */
    private val mHandler = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            LogUtils.outd(TAG, "BroadcastReceiver", "Intent-----", intent.toString() + "")
            val message = intent.getStringExtra("message")
            val roomId = intent.getStringExtra("roomid")
            // A missing "messagetype" becomes an empty string, which matches none of the types
            // below, so the push is ignored.
            val messageType = if (intent.getStringExtra("messagetype") != null) intent.getStringExtra("messagetype") else ""
            // Pushes for other rooms, or without a room id, are ignored.
            if (roomId != null && roomId == ChatActivity.roomId) {
                if (messageType == Flags.ChatMsgType.Stamp.value ||
                        messageType == Flags.ChatMsgType.Voice.value ||
                        messageType == Flags.ChatMsgType.Gift.value ||
                        messageType == Flags.ChatMsgType.Call.value ||
                        messageType == Flags.ChatMsgType.MissedCall.value) {
                    val currentTimeMillis = System.currentTimeMillis()
                    val time = Timestamp(currentTimeMillis)
                    val sdf = SimpleDateFormat("HH:mm")
                    val updateTime = sdf.format(time)
                    // Incoming entries swap the roles: the partner is the sender and the own
                    // account the receiver, timed with the local clock as HH:mm.
                    addMessage = ChatInfo(ChatActivity.toUserId, lastSenderImg, ChatActivity.lastSenderImgType,
                            ChatActivity.userId, userType, Flags.UserType.User.value,
                            updateTime, message, null, messageType, "0")
                    chatInfos.add(addMessage!!)
                    chatAdapter!!.notifyItemInserted(chatInfos.size - 1)
                    chatAdapter!!.notifyDataSetChanged()
                    listView!!.scrollToPosition(chatInfos.size - 1)
                    // The pushed message is already stored on the server, so offset grows by one
                    // to keep the next older page aligned.
                    offset++
                }
            }
        }
    }


}

/*
 * Shows a paged list of chat conversations fetched as JSON from a server and, depending on which
 * part of a row is clicked, opens a block dialog, a profile or a chat. initView resets the paging
 * state, binds a fresh MessageAdapter to the activity's ListView and starts GetMessageHis. That
 * task increments page before each request and passes the reply through createMessageAdapter and
 * createMessageListInfos, which append rows to the adapter. Later pages load when the adapter
 * reports through sendPos that the last row is on screen, or when reload is called; both are gated
 * by isLoading and isEnd. A local broadcast receiver is registered in onResume and unregistered in
 * onPause.
 */
package jp.ne.telronor.voice.ui.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.ScrollView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bigkoo.alertview.OnItemClickListener
import com.facebook.FacebookSdk

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.MessageAdapter
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.MessageListInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.GoProfileTask
import jp.ne.telronor.voice.ui.activity.ChatActivity
import jp.ne.telronor.voice.ui.activity.MainActivity
import jp.ne.telronor.voice.ui.fragment.dialog.BaseCallbackDialogFragment
import jp.ne.telronor.voice.ui.fragment.dialog.TutorialDialogFragment
import jp.ne.telronor.voice.utils.BlockUtil
import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.utils.RequestCode
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A simple [Fragment] subclass.
 */

class MessageFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener, MessageAdapter.PosListener {

    private var messageList: ListView? = null
    private var progressBar: ProgressBar? = null
    private var messageAdapter: MessageAdapter? = null
    /**
     * Comma-separated blocked user ids from UserDetailInfo; block holds the split form, e.g.
     * "12,34," becomes ["12","34"] because trailing empty entries are dropped.
     */
    private var blockList: String? = null
    private var block: List<String>? = null
    /**
     * Keeps registerReceiver and unregisterReceiver from registering or unregistering the same
     * receiver twice.
     */
    private var isReceiverRegistered = false
    /**
     * True from GetMessageHis.onPreExecute until its result is handled, so a second page request
     * cannot start while one is running.
     */
    private var isLoading = false

    /**
     * Set once a page yields no rows; paging then stops until initView resets it.
     */
    private var isEnd = false
    /**
     * Count of requested pages; it is incremented before each request, so the first request asks
     * for page 1, and decremented when a request fails, so the same page is asked for again.
     */
    private var page = 0

    private val messageListInfos = ArrayList<MessageListInfo>()

    private val fromChatId = ""


    /**
     * initView looks views up through the activity's findViewById, so it runs once the activity
     * has been created.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflated with a null root, so layout params from the container are not applied to the
        // root view.
        return inflater.inflate(R.layout.fragment_message, null)
    }


    /**
     * Only a chat opened by openChatActivity is handled here; with RESULT_OK the badge is removed
     * and initView rebuilds the list from page 1 with a new adapter.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCode.ToChat.FROM_MSG_LIST) {
            if (resultCode == Activity.RESULT_OK) {
                val mainActivity = activity as MainActivity?
                mainActivity!!.removeMsgBadge()
                initView()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Loads the next page; does nothing while a request is running or after an empty page.
     */
    fun reload() {
        if (!isLoading && !isEnd) {
            GetMessageHis().execute()
        }
    }

    /**
     * Only status 100 yields rows, and each object must carry every key read below. A missing key
     * throws JSONException, which is caught, so rows parsed before that object are still returned.
     */
    private fun createMessageListInfos(result: String): List<MessageListInfo> {
        var messageListInfos: MutableList<MessageListInfo> = ArrayList()
        try {
            val his = JSONObject(result)
            val resultStatus = his.getInt("status")
            if (resultStatus == 100) {
                val jsonArray = his.getJSONArray("result")

                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val sendHisInfo = MessageListInfo()

                    sendHisInfo.lastSenderImgUrl = jsonObject.getString("profile_img")
                    sendHisInfo.lastSender = jsonObject.getString("profile_name")
                    sendHisInfo.unreadCount = jsonObject.getString("unread_count")
                    sendHisInfo.lastMessage = jsonObject.getString("last_message")
                    sendHisInfo.timeElapsed = jsonObject.getString("time_elapsed")
                    sendHisInfo.userId = jsonObject.getString("user_id")
                    sendHisInfo.roomId = jsonObject.getString("room_id")
                    sendHisInfo.userType = jsonObject.getString("user_type")
                    sendHisInfo.imgType = jsonObject.getString("icon_type")
                    sendHisInfo.loginStatus = jsonObject.getString("login_flag")
                    sendHisInfo.isPurchased = jsonObject.getString("is_purchased")
                    // getString returns the text "null" for a JSON null, which is mapped to 0
                    // here; e.g. "null" gives 0 and "15" gives 15.
                    val coinCntStr = if (jsonObject.getString("coin_cnt") == "null") "0" else jsonObject.getString("coin_cnt")
                    sendHisInfo.coinCnt = Integer.parseInt(coinCntStr)
                    messageListInfos.add(sendHisInfo)
                }
                // The tutorial is attempted whenever a page has rows; showTutorial itself decides
                // whether it appears.
                if (messageListInfos.size > 0) {
                    showTutorial()
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Any empty outcome, such as another status, an empty array or a failure on the first
        // object, ends paging.
        if (messageListInfos.size <= 0) {
            isEnd = true
        }
        return messageListInfos
    }

    /**
     * Rows are appended to the existing adapter, so pages accumulate until initView replaces the
     * adapter.
     */
    private fun createMessageAdapter(result: String) {
        val activity = activity
        messageListInfos.clear()
        val messageListInfoList = createMessageListInfos(result)
        if (messageListInfoList.size > 0) {
            messageAdapter!!.addAll(messageListInfoList)
            messageAdapter!!.notifyDataSetChanged()
        }

        // Only after the first page: view_lp is shown when the adapter is empty and hidden when it
        // has rows, and castFlag "1" always hides it.
        if (page == 1 && activity != null) {
            val viewGroup = activity.findViewById<View>(R.id.view_lp) as ScrollView
            viewGroup.visibility = if (messageAdapter!!.count > 0) View.GONE else View.VISIBLE
            if (UserDetailInfo.castFlag == "1") {
                viewGroup.visibility = View.GONE
            }
        }
    }


    /**
     * Clearing isPush on every row re-enables row clicks, which were turned off when a chat was
     * opened.
     */
    override fun onResume() {
        super.onResume()
        registerReceiver()

        val adapter = messageAdapter
        if (adapter != null) {
            val count = adapter.count

            for (i in 0 until count) {
                val info = adapter.getItem(i) as MessageListInfo
                info.isPush = false
            }
        }
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver()
    }

    override fun onRefresh() {

    }

    /**
     * Skipped when castFlag is "1" or tutorial2 is set; tutorial2 is set only when the dialog is
     * submitted.
     */
    private fun showTutorial() {
        if (UserDetailInfo.castFlag == "1") {
            return
        }
        if (UserDetailInfo.tutorial2) {
            return
        }

        val bundle = Bundle()
        bundle.putString("tutorial_type", "2")
        val dialogFragment = TutorialDialogFragment.newInstance(bundle)
        dialogFragment.setOnCallBack(object : BaseCallbackDialogFragment.Callback {
            override fun onClickSubmit() {
                dialogFragment.dismiss()
                UserDetailInfo.tutorial2 = true
            }

            override fun onClickCancell() {

            }
        })
        // Returns without showing anything when the fragment has no fragment manager.
        val fragmentManager = fragmentManager ?: return
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.add(dialogFragment, "tutorial2")
        // Allowing state loss lets the dialog be added even if the activity has already saved its
        // state, since this runs from a task callback.
        fragmentTransaction.commitAllowingStateLoss()
    }


    /**
     * listViewのアイテムクリックイベント、ListViewの初期化
     */
    fun initView() {
        // Resets paging so the next request asks for page 1 and paging is allowed again.
        page = 0
        isEnd = false
        isLoading = false
        messageListInfos.clear()
        val activity = activity
        progressBar = activity!!.findViewById<View>(R.id.progress_bar) as ProgressBar
        progressBar!!.bringToFront()
        progressBar!!.visibility = View.GONE

        //listviewの設定
        messageAdapter = MessageAdapter(context!!)
        messageAdapter!!.setListener(this@MessageFragment)
        messageList = activity.findViewById<View>(R.id.messageList) as ListView
        if (activity != null) {
            messageList!!.adapter = messageAdapter
        }

        blockList = UserDetailInfo.blockList ?: ""
        block = blockList!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }

        // The clicked view's id selects the action, and each branch reads its MessageListInfo from
        // that view's tag.
        messageList!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                val adapter = messageAdapter

                val item = adapter!!.getItem(position)
                // While isPush is set, from opening a chat until onResume, every click is ignored,
                // so repeated taps cannot start a second chat.
                if (item!!.isPush) {
                    return
                }

                when (view.id) {
                    R.id.block_btn -> { //ブロックメニューで使う変数
                        val blockInfo = view.tag as MessageListInfo
                        val toUserId = blockInfo.userId
                        val toUserNickname = blockInfo.lastSender
                        // The block list is read again at click time rather than taken from the
                        // snapshot made in initView.
                        blockList = UserDetailInfo.blockList
                        val blockUtil = BlockUtil(toUserId!!, UserDetailInfo.userId, blockList, toUserNickname!!)
                        blockList = blockList ?: ""
                        block = blockList!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }

                        // A user already in the list gets the dialog for removing the block; any
                        // other user gets the dialog for setting one.
                        if (block!!.contains(toUserId)) {
                            blockUtil.showResetBlockAlertDialog(context!!, view)
                        } else {
                            blockUtil.showSetBlockAlertDialog(context!!, view)
                        }
                    }
                    R.id.lastSenderImg -> {
                        //プロフィールへ遷移
                        val userInfo = view.getTag(R.id.lastSenderImg) as MessageListInfo
                        GoProfileTask(this@MessageFragment.activity as Activity, userInfo.userType!!, userInfo.userId!!).execute()
                    }
                    R.id.msg_adapter -> {
                        //メッセージ画面へ遷移
                        val selectInfo = view.getTag(R.id.msg_adapter) as MessageListInfo?
                        if (selectInfo != null) {
                            // After the chat is started, every row is flagged so clicks are
                            // ignored until onResume clears the flags.
                            openChatActivity(selectInfo)
                            //++++セット
                            val count = adapter.count
                            for (i in 0 until count) {
                                val info = adapter.getItem(i) as MessageListInfo
                                info.isPush = true
                            }
                        }
                    }
                }
            }
        }

        // Requests the first page.
        val getMessageHis = GetMessageHis()
        getMessageHis.execute()
    }

    /**
     * onPreExecute and onPostExecute run on the main thread around the background fetch, so the
     * page and isLoading updates happen on the UI thread.
     */
    private inner class GetMessageHis : AsyncTask<Void, Void, String>(), OnItemClickListener {

        internal var json_url: String? = null

        override fun onPreExecute() {
            isLoading = true
            page++

            val blockList = if (UserDetailInfo.blockList == null) "" else UserDetailInfo.blockList
            // The block list is appended as is; e.g. page 2 with the list "12,34" ends the URL
            // with "&page=2&blockList=12,34".
            json_url = ServerConfig.MESSAGE_URL + "id=" + UserDetailInfo.userId + "&page=" + page + "&blockList=" + blockList
        }

        override fun doInBackground(vararg voids: Void): String? {
            return Utils.getJsonStr(json_url!!)
        }

        override fun onProgressUpdate(vararg values: Void) {
            super.onProgressUpdate(*values)
        }

        override fun onPostExecute(result: String?) {
            // On a failed fetch, page is rolled back and isLoading is cleared only after 100 ms,
            // so a scroll callback in that window cannot start a retry at once.
            if (result == null) {
                page--
                Handler().postDelayed({ isLoading = false }, 100)
                return
            }
            createMessageAdapter(result)
            // Hidden only after a successful response; MainActivity's footer is then enabled
            // through its shared instance.
            progressBar!!.visibility = View.INVISIBLE
            isLoading = false

            MainActivity.shared.setFooterEnable(true)
        }

        override fun onItemClick(o: Any, i: Int) {

        }
    }

    private fun openChatActivity(messageListInfo: MessageListInfo) {
        val intent = Intent()
        // The intent uses the application context from FacebookSdk, and starting for result brings
        // the outcome back to onActivityResult with FROM_MSG_LIST.
        intent.setClass(FacebookSdk.getApplicationContext(), ChatActivity::class.java)
        intent.putExtra("lastsendername", messageListInfo.lastSender)
        intent.putExtra("lastsenderimg", messageListInfo.lastSenderImgUrl)
        intent.putExtra("lastsenderimgtype", messageListInfo.imgType)
        intent.putExtra("lastsenderid", messageListInfo.userId)
        intent.putExtra("hisroomid", messageListInfo.roomId)
        intent.putExtra("usertype", messageListInfo.userType)
        intent.putExtra("userstatus", messageListInfo.loginStatus)
        startActivityForResult(intent, RequestCode.ToChat.FROM_MSG_LIST)
    }

    override fun sendPos(pos: Int) {
        // The adapter reports each shown position, and a page is requested only for the last row,
        // e.g. position 19 of 20 rows.
        if (!isEnd && !isLoading && pos == messageAdapter!!.count - 1) {
            val getMessageHis = GetMessageHis()
            getMessageHis.execute()
        }
    }

    private fun registerReceiver() {
        if (isReceiverRegistered == false) {
            // Listens for local broadcasts with the action "FCM_PUSH_MESSAGE" while the fragment
            // is resumed.
            LocalBroadcastManager.getInstance(context!!).registerReceiver(mHandler, IntentFilter("FCM_PUSH_MESSAGE"))
            isReceiverRegistered = true
        }
    }

    private fun unregisterReceiver() {
        if (isReceiverRegistered == true) {
            LocalBroadcastManager.getInstance(context!!).unregisterReceiver(mHandler)
            isReceiverRegistered = false
        }
    }

    /**
     * * bloadcastReceiver
     */
    private val mHandler = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val messageType = intent.getStringExtra("messagetype")

            if (Flags.ChatMsgType.Stamp.value == messageType || Flags.ChatMsgType.Voice.value == messageType || Flags.ChatMsgType.Gift.value == messageType || Flags.ChatMsgType.Call.value == messageType || Flags.ChatMsgType.MissedCall.value == messageType) {

            }
        }
    }

    companion object {
        var fragmentNullFlg = false
        var messageHisResult: String? = null
    }
}

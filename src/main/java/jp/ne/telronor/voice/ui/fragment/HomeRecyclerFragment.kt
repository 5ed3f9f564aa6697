/*
 * Builds the home screen as one vertical RecyclerView, whose row order is set by the shared
 * `states` list. `onActivityCreated` seeds that list with a TOP row and chains two network calls.
 * The recommended-user callback adds one CAST row per user and then a MIDDLE row. Only then is the
 * diary request started; its callback adds one DIARY row per entry and a BOTTOM row, builds
 * `HomeFragmentAdapter` from both lists and attaches it. Separately, `checkPopup` may show a
 * coin-notification dialog or a schedule alert, and `showTutorial` may show a tutorial dialog.
 */
package jp.ne.telronor.voice.ui.fragment

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bigkoo.alertview.OnItemClickListener

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.DiaryAdapter
import jp.ne.telronor.voice.config.AppConfig
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.DiaryInfo
import jp.ne.telronor.voice.info.TopGridViewUserInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.BaseAsyncTask
import jp.ne.telronor.voice.task.GetDiaryTask
import jp.ne.telronor.voice.task.GoProfileTask
import jp.ne.telronor.voice.ui.activity.MainActivity
import jp.ne.telronor.voice.ui.adapter.HomeFragmentAdapter
import jp.ne.telronor.voice.ui.adapter.RecyclerState
import jp.ne.telronor.voice.ui.adapter.RecyclerType
import jp.ne.telronor.voice.ui.fragment.dialog.BaseCallbackDialogFragment
import jp.ne.telronor.voice.ui.fragment.dialog.CoinGetDialogFragment
import jp.ne.telronor.voice.ui.fragment.dialog.TutorialDialogFragment
import jp.ne.telronor.voice.utils.DiaryUtil
import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.utils.LogUtils
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as the click listener for both adapters. Cast row and cast image taps open a profile, while
 * the diary callbacks and pull-to-refresh do nothing here.
 */
class HomeRecyclerFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener , DiaryAdapter.PosListener, HomeFragmentAdapter.ClickListener {
    private var isSet = false

    // CallBack Click
    override fun callbackClick(pos: String?) {
        // `pos` is passed on as the row's identifier string together with the cast user type. A
        // null value throws at `!!` before any task starts.
        val task = GoProfileTask(activity as Activity,Flags.UserType.Cast.value,pos!!)
        task.execute()
    }

    // CallBack Click
    override fun callbackClickImg(pos: String?) {
        val task = GoProfileTask(activity as Activity,Flags.UserType.Cast.value,pos!!)
        task.execute()
    }


    override fun onRefresh() {
    }

    private val TAG = "HomeFragment"
    /**
     * Stays null until the diary response arrives, so `onPause` and `onDestroy` reach it only
     * through `?.`.
     */
    private var recyclerAdapter: HomeFragmentAdapter? = null
    /**
     * Replaced with a new list on every call to `createRecommendUserInfos`, and passed to the
     * adapter as is.
     */
    private var castInfoList: ArrayList<TopGridViewUserInfo>? = null
    /**
     * Each entry becomes one row, in list order. With 3 recommended users and 2 diaries it ends as
     * TOP, CAST, CAST, CAST, MIDDLE, DIARY, DIARY, BOTTOM, which is 8 rows.
     */
    private var states : ArrayList<RecyclerState>? = null
    /**
     * Parses the recommended-user response into `castInfoList` and appends a CAST state for each
     * user it parses. A non-success status gives an empty list and adds no rows.
     */
    private fun createRecommendUserInfos(jsonObj: JSONObject) : ArrayList<TopGridViewUserInfo>{
        this.castInfoList = ArrayList<TopGridViewUserInfo>()
        try {
            val status = jsonObj.getInt("status")
            if (status == Flags.Status.Success.value) {
                val userDataArray = jsonObj.getJSONArray("result")
                var count = userDataArray.length()
                for (i in 0 until count) {
                    val userDataObj = userDataArray.getJSONObject(i)
                    val castUserInfo = TopGridViewUserInfo()
                    castUserInfo.userId = userDataObj.getString("id")
                    castUserInfo.name = userDataObj.getString("name")
                    castUserInfo.onelinetext = userDataObj.getString("oneline_text")
                    castUserInfo.isOnline = userDataObj.getString("login_flg")
                    castUserInfo.tagOne = userDataObj.getString("tag1")
                    castUserInfo.tagTwo = userDataObj.getString("tag2")
                    castUserInfo.tagThree = userDataObj.getString("tag3")
                    castUserInfo.promColor = userDataObj.getInt("prom_color")
                    castUserInfo.promInfo = userDataObj.getString("prom_info")
                    val pointFlg = userDataObj.getString("point_flg")
                    castUserInfo.pointFlg = pointFlg
                    // The image path is given a base URL that depends on `icon_type`: the
                    // default-image base or the upload base. Any other type keeps the raw value
                    // from the response.
                    var imgUrl = userDataObj.getString("img_file")
                    val iconType = userDataObj.getString("icon_type")
                    if (iconType == Flags.ImgType.Default.value) {
                        imgUrl = ServerConfig.DEF_IMG_URL + imgUrl
                    } else if (iconType == Flags.ImgType.Upload.value) {
                        imgUrl = ServerConfig.UPLOAD_IMG_LINK + imgUrl
                    }
                    castUserInfo.url = imgUrl
                    // setProfileCustomerIntroVoiceFile
                    castUserInfo.profileCustomerIntroVoiceFile = ServerConfig.CAST_SOUND_URL + userDataObj.getString("voice")
                    castInfoList?.add(castUserInfo)
                    // The state is added only after the user is added, so the CAST rows stay equal
                    // in count to `castInfoList`.
                    states?.add(RecyclerState(RecyclerType.CAST))
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // Never null here, because the list was assigned at the start of this method.
        return  castInfoList!!
    }
    /**
     * The `uid` value for `CheatLoginTask`'s login URL.
     */
    private var uuid: String? = null

    /**
     * Sends a login request off the main thread and copies the account fields it returns into
     * `UserDetailInfo`.
     */
    private inner class CheatLoginTask : AsyncTask<Void, Void, String>(), OnItemClickListener {
        private var returnUserType: String? = null
        private var returnResult: String? = null
        private var returnUserName: String? = null
        private var returnUserGender: String? = null
        private var returnBlockList: String? = null
        private var returnBlockedList: String? = null
        private var json_url: String? = null
        override fun onPreExecute() {
            // Built in `onPreExecute`, so `uuid` is read on the main thread before
            // `doInBackground` opens the URL.
            json_url = ServerConfig.LOGIN_URL + "uid=" + uuid + "&os_type=" + AppConfig.os_type + "&ver=" + AppConfig.os_ver
            if (UserDetailInfo.purchased == "") {
                json_url = "$json_url&check_purchase=true"
            }
            LogUtils.outd(TAG, "LoginTask-Api", "ログイン-----Request: ", "" + json_url)
        }

        /**
         * Nothing is stored unless the status is success. A JSONException after some setters have
         * run leaves those earlier values in `UserDetailInfo`.
         */
        override fun onPostExecute(msg: String) {
            try {
                val row_data = JSONObject(msg)
                val status = row_data.getInt("status")
                if (status == Flags.Status.Success.value) {
                    val result_data = row_data.getJSONObject("result")
                    returnResult = result_data.getString("id")
                    returnUserType = result_data.getString("user_type")
                    returnUserName = result_data.getString("name")
                    returnUserGender = result_data.getString("gender")
                    if (returnUserGender == null) {
                        returnUserGender = Flags.Gender.Male.value.toString()
                    } else if (returnUserGender == "null") {
                        returnUserGender = Flags.Gender.Male.value.toString()
                    }
                    returnBlockList = result_data.getString("block_list")
                    returnBlockedList = result_data.getString("blocked_list")

                    var castFlag = result_data.getString("cast_flag")
                    val ticket = result_data.getString("ticket")
                    UserDetailInfo.setUserId(returnResult!!)
                    UserDetailInfo.setUserType(returnUserType!!)
                    UserDetailInfo.setFreeTime(ticket.toInt())
                    UserDetailInfo.setCastFlag(castFlag)

                    UserDetailInfo.setCastStandby(Flags.CastStandBy.On.value)
                    UserDetailInfo.setUserName(returnUserName!!)
                    UserDetailInfo.setUserGender(returnUserGender!!.toInt())

                    UserDetailInfo.blockList = returnBlockList
                    UserDetailInfo.blockedList = returnBlockedList
                    UserDetailInfo.setUserRank(result_data.getString("user_rank"));
                    UserDetailInfo.setRankName(result_data.getString("rank_name"));
                    UserDetailInfo.setAddRate(result_data.getInt("add_rate"));
                    UserDetailInfo.setLimitVoiceCnt(result_data.getInt("voice_quantity"));
                }
            } catch (e: JSONException) {
            }
        }

        /**
         * Reads the whole response body as text. A malformed URL or an I/O failure is logged, and
         * the method returns null.
         */
        override fun doInBackground(vararg params: Void?): String? {
            try {
                val url = URL(json_url)
                val connection = url.openConnection() as HttpURLConnection
                val content = connection.getInputStream()
                val json = Utils.convertInputStreamToString(content)
                connection.disconnect()
                return json
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return null
        }

        override fun onItemClick(item: Any, position: Int) {}
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }


    /**
     * `states` must exist before `initCastList`, because its callback appends to the list. TOP is
     * added first so it is row 0.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        states = ArrayList<RecyclerState>()
        states?.add(RecyclerState(RecyclerType.TOP))

          initCastList()
          checkPopup()
          showTutorial();
    }
    companion object {
          private var DISPLAY_TIME = 3000
        fun getDISPLAY_TIME() :Int{
               return DISPLAY_TIME
          }

        /**
         * Lives in the companion object, so it is shared by every instance of this fragment and
         * holds whichever URL was built last.
         */
        private var cast_info_url: String? = null
    }

    /**
     * Shows the type "4" tutorial dialog only to non-cast users whose `tutorial4` flag is "2".
     */
    private fun showTutorial() {
        if (UserDetailInfo.castFlag == "1") {
            return
        }
        if (UserDetailInfo.tutorial4 != "2") {
            return
        }

        val bundle = Bundle()
        bundle.putString("tutorial_type", "4")
        val fragment  = TutorialDialogFragment.newInstance(bundle)
        fragment.setOnCallBack(object : BaseCallbackDialogFragment.Callback {
            override fun onClickSubmit() {
                fragment.dismiss()
                // Setting the flag to "1" makes the "2" check above fail from then on, so the
                // tutorial is shown once.
                UserDetailInfo.tutorial4 = "1"
            }

            override fun onClickCancell() {
            }

        })
        val manager: FragmentManager = fragmentManager!!
        val transaction: FragmentTransaction = manager.beginTransaction()
        transaction.add(fragment, "tutorial4")
        // Committing while allowing state loss avoids an exception if the activity has already
        // saved its state. The dialog may then be lost.
        transaction.commitAllowingStateLoss()
    }

    private fun initCastList(){
        // Requests recommended users for the logged-in user id.
        cast_info_url = ServerConfig.RECOMMEND_USER_GET + "id=" + UserDetailInfo.userId
        val context = this.context!!
        val task = BaseAsyncTask(
            context,
            cast_info_url
        )
        task.setOnCallBack(object : BaseAsyncTask.CallBackTask() {
            override fun CallBack(result: JSONObject?) {
                // A null result throws here. When that happens, no MIDDLE row is added and the
                // diary request never starts.
                createRecommendUserInfos(result!!)
                states?.add(RecyclerState(RecyclerType.MIDDLE))
                // Starting the diary request inside this callback keeps the CAST and MIDDLE rows
                // ahead of the DIARY rows in `states`.
                initDiary()
            }

        })
        task.execute()
    }

    private  var homeRecyclerView: RecyclerView? = null
    /**
     * Only inflates the layout. The RecyclerView inside it is found later, when the diary data is
     * ready.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home_recycler, container, false)
    }

    override fun onPause() {
        super.onPause()
        // Stops any voice the list is playing when the screen leaves the foreground.
        recyclerAdapter?.closeVoice()
    }

    override fun onDestroy() {
        // Stops the list's call-icon loop and banner timers, which would keep this screen's views
        // alive after it is closed.
        recyclerAdapter?.stopTimers()
        super.onDestroy()
    }

    // 日志情報
    private var diaryInfos = ArrayList<DiaryInfo>()
    /**
     * Loads the diary entries, adds their rows, and is the one place where the adapter is created
     * and attached.
     */
    private fun initDiary() {
        if(activity != null) diaryInfos.clear();
        var diaryUrl:String  = ServerConfig.GET_TOP_DIARY + "from=top"
        val task = GetDiaryTask(diaryUrl)
        task.setOnCallBack(object : GetDiaryTask.CallBackTask() {
            override fun CallBack(result: String) {

                super.CallBack(result)
                // The parsed list replaces `diaryInfos` entirely, so the `clear()` above has no
                // effect on what is shown.
                diaryInfos = DiaryUtil.createDiaryInfos(result)
                if(!isSet) {
                    isSet = true
                }
                // Adds one DIARY row per parsed entry. An empty result adds none, leaving BOTTOM
                // right after MIDDLE.
                for(item in diaryInfos) {
                    states?.add(RecyclerState(RecyclerType.DIARY))
                }
                states?.add(RecyclerState(RecyclerType.BOTTOM))

                // The RecyclerView is looked up through the activity, so nothing is built if the
                // activity is gone when the diary result arrives.
                homeRecyclerView = (activity ?: return).findViewById(R.id.home_fragment_recycler) as RecyclerView
                // The adapter gets the same `states` list that was built up by the earlier
                // callbacks, so its row count follows that list.
                recyclerAdapter = HomeFragmentAdapter(context as Context,castInfoList,diaryInfos,states!!)
                recyclerAdapter!!.switchTelIcon()
                recyclerAdapter!!.setListener(this@HomeRecyclerFragment)
                recyclerAdapter!!.setDiaryListener(this@HomeRecyclerFragment)
                recyclerAdapter!!.isFromHome = true
                homeRecyclerView!!.adapter = recyclerAdapter
                // A vertical, non-reversed layout, so rows appear top to bottom in `states` order.
                homeRecyclerView!!.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                // フッターを有効にする
                MainActivity.shared.setFooterEnable(true)
            }
        })
        // The thread pool lets this request run in parallel with other AsyncTasks. Plain
        // `execute()` would queue it behind them on the serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun sendPos(pos: Int) {

    }

    override fun sendDeleteClick(pos: Int) {

    }

    override fun sendVoiceClick(flg: Boolean) {

    }

    private fun changeUserType() {
        val catImage: ImageView?
        catImage = view!!.findViewById<View>(R.id.imageView5) as ImageView
        catImage.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if ("production" == "develop") {
                    if (Math.abs(UserDetailInfo.castFlag.toInt() - 1) == 0)
                        uuid = "CAST_TEST_UUID"
                    else uuid = "USER_TEST_UUID"
                    CheatLoginTask().execute()
                }
            }
        })
    }

    /**
     * Starts up to two independent requests. One asks for coin notifications for non-cast users.
     * The other asks for a schedule alert for casts whose arguments set `check_penalty`.
     */
    private fun checkPopup() {
        val bundle = arguments
        if (UserDetailInfo.castFlag != "1") {
            val task = BaseAsyncTask(
                context,
                ServerConfig.GET_COIN_NOTIFICATION + "user_id=" + UserDetailInfo.userId
            )
            task.setOnCallBack(object : BaseAsyncTask.CallBackTask() {
                override fun CallBack(result: JSONObject?) {
                    val results = result?.optJSONArray("result")
                    if (results != null && results.length() > 0) {
                        // Only the first notification in the array is shown, with its `reason` and
                        // `add_coin` values passed to the dialog.
                        val row_data = results.getJSONObject(0)
                        val bundle = Bundle()
                        bundle.putString("reason", row_data.getString("reason"))
                        bundle.putString("add_coin", row_data.getString("add_coin"))
                        val fragment = CoinGetDialogFragment.newInstance(bundle)

                        // If the fragment is no longer attached when the response arrives, the
                        // dialog is dropped.
                        val manager: FragmentManager = fragmentManager ?: return
                        val transaction: FragmentTransaction = manager.beginTransaction()
                        transaction.add(fragment, "dialog")
                        transaction.commitAllowingStateLoss()
                    }
                }
            })
            task.execute()
        }
        // This check runs after the coin request has started, so missing arguments affect only the
        // schedule alert.
        if (bundle == null) return
        val checkPenalty: Boolean = bundle.getBoolean("check_penalty", false)
        if (checkPenalty && UserDetailInfo.castFlag == "1") {
            val task = BaseAsyncTask(
                context,
                ServerConfig.SCHEDULE_BROKEN_ALERT + "cast_id=" + UserDetailInfo.userId
            )
            task.setOnCallBack(object : BaseAsyncTask.CallBackTask() {
                override fun CallBack(result: JSONObject?) {
                    val results = result?.optJSONObject("result")
                    try {
                        // A missing result is thrown into the catch-all below, as is any parse
                        // failure. In both cases no dialog appears.
                        if (results == null) throw NullPointerException()
                        if (results.getBoolean("is_break_schedule")) {
                            // A start date stored as JSON null arrives as the text "null", and
                            // then no alert is shown.
                            if (!results.getString("start_date").equals("null")) {
                                // Listed Sunday first, so `DAY_OF_WEEK - 1` indexes it. For
                                // example, a DAY_OF_WEEK of 4 gives index 3.
                                val week = Arrays.asList("日", "月", "火", "水", "木", "金", "土")
                                val cal = Calendar.getInstance(
                                    TimeZone.getTimeZone("Asia/Tokyo"),
                                    Locale.JAPANESE
                                )

                                val format = SimpleDateFormat("yyyy-MM-dd")
                                val date = format.parse(results.getString("start_date"))
                                cal.time = date
                                // `Calendar.MONTH` is zero-based, hence `+ 1`. The `%%` prints a
                                // literal percent sign. The start and end times are inserted as
                                // the server sent them.
                                val start = String.format(
                                    "前回 %d月%d日（%s） %s〜%sの待機スケジュールについて、\n実際の待機時間とスケジュールに20%%以上のズレがありました。\nスケジュール通りの待機をお願いいたします。",
                                    cal[Calendar.MONTH] + 1,
                                    cal[Calendar.DAY_OF_MONTH],
                                    week[cal[Calendar.DAY_OF_WEEK] - 1],
                                    results.getString("start_time"),
                                    results.getString("end_time")
                                )
                                // Passing null as the OK listener means the button only dismisses
                                // the dialog.
                                AlertDialog.Builder(context)
                                    .setTitle("")
                                    .setMessage(start)
                                    .setPositiveButton("OK", null)
                                    .show()
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
            })
            task.execute()
        }
    }
}

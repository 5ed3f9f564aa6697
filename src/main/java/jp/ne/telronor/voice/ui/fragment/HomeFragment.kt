/*
 * Builds the home screen from several server calls: a topic line, two auto-scrolling banner
 * pagers, up to a grid of recommended casts, a list of new diary entries, and one-off popups for
 * coin grants, a tutorial and a cast schedule warning. The banner tasks start in onViewCreated,
 * and everything else starts from onActivityCreated, which finds the views through the host
 * activity and so needs the fragment's layout already attached. Each background task fills an info
 * list, and its completion handler turns that list into adapter data or pager pages. One Timer and
 * one Handler drive both pagers together, and onDestroy stops them. Voice playback in the two
 * adapters is stopped on pause.
 */
package jp.ne.telronor.voice.ui.fragment

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import com.bigkoo.alertview.OnItemClickListener
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.rd.PageIndicatorView

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

import jp.ne.telronor.voice.BuildConfig
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.DiaryAdapter
import jp.ne.telronor.voice.adapter.HomeAdapter
import jp.ne.telronor.voice.config.AppConfig
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.BottomBannerInfo
import jp.ne.telronor.voice.info.DiaryInfo
import jp.ne.telronor.voice.info.TopBannerInfo
import jp.ne.telronor.voice.info.TopGridViewUserInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.BaseAsyncTask
import jp.ne.telronor.voice.task.GetDiaryTask
import jp.ne.telronor.voice.task.GoProfileTask
import jp.ne.telronor.voice.ui.activity.CatagoryActivity
import jp.ne.telronor.voice.ui.activity.DiaryMoreActivity
import jp.ne.telronor.voice.ui.activity.MainActivity
import jp.ne.telronor.voice.ui.activity.NewsDetailActivity
import jp.ne.telronor.voice.ui.adapter.TopGridViewAdapter
import jp.ne.telronor.voice.ui.fragment.dialog.BaseCallbackDialogFragment
import jp.ne.telronor.voice.ui.fragment.dialog.CoinGetDialogFragment
import jp.ne.telronor.voice.ui.fragment.dialog.TutorialDialogFragment
import jp.ne.telronor.voice.ui.view.StretchedListView
import jp.ne.telronor.voice.utils.ActionHistoryUtil
import jp.ne.telronor.voice.utils.DiaryUtil
import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.utils.LogUtils
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONException
import org.json.JSONObject

/**
 * Receives clicks from the diary adapter (PosListener) and the recommendation grid
 * (ClickListener), and implements SwipeRefreshLayout.OnRefreshListener.
 */
class HomeFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener, DiaryAdapter.PosListener, TopGridViewAdapter.ClickListener{
    /*
    * ListView*/
    private var diaryList: androidx.recyclerview.widget.RecyclerView? = null//日記関値
    private var topTab: RadioGroup? = null//トピック
    private var selectTabBack: TextView? = null
    private var recommendList: StretchedListView? = null
    private var recommendUserInfos: ArrayList<TopGridViewUserInfo>? = null//おすすめをキャストの一覧

    private var bottomBannerBack: TextView? = null

    /*
    * Adapter*/
    private var diaryAdapter:DiaryAdapter? = null//日記データ調整
    private var recommendAdapter: TopGridViewAdapter? = null//おすすめをキャストのデータ調整


    /*
        * Other*/
    private var moreButton: Button? = null
    private var toTinderInfo: RelativeLayout? = null
    private var noCast: RelativeLayout? = null
    private var all: RelativeLayout? = null
    /**
     * Becomes true after the first diary response has been handled; it never goes back to false.
     */
    private var isSet: Boolean = false
    /**
     * Holds the last stop flag reported by the diary adapter through sendVoiceClick.
     */
    private var isStop = false


    /*
    * banner
    * */
    private var pageIndicatorView: PageIndicatorView? = null
    private var pager: ViewPager? = null
    private var bottomPageIndicatorView: PageIndicatorView? = null
    private var bottomPager: ViewPager? = null
    /**
     * Handler() binds to the Looper of the thread that constructs the fragment, so pager changes
     * posted through it run there rather than on the Timer thread.
     */
    private val bannerHander = Handler()
    /**
     * One Timer serves the fragment's whole lifetime; onDestroy cancels it, and that stops every
     * task scheduled on it.
     */
    private val bannerTimer = Timer()
    /**
     * Starts at 1 so the scroll runnable keeps the top pager on page 0 until banner data arrives;
     * createTopBannerInfos then sets it to the number of banners.
     */
    private var bannerCount = 1
    private var bannerTimerTask: java.util.TimerTask? = null
    private val bottomBannerHander = Handler()
    /**
     * Same role as bannerCount, for the bottom pager.
     */
    private var bottomBannerCount = 1
    private var uuid: String? = null

    /* ===========================================TYPE================================================== */
    private var selectedTabIdx = 1

    /*===========================================INFO================®===========================================*/
    private val diaryInfos = ArrayList<DiaryInfo>()
    private val topBannerInfos = ArrayList<TopBannerInfo>()
    private val bottomBannerInfos = ArrayList<BottomBannerInfo>()

    /*===========================================OTHERS================®===========================================*/
    private fun createRecommendUserInfos(jsonObj: JSONObject): ArrayList<TopGridViewUserInfo> {
        recommendUserInfos = ArrayList()
        try {
            if (jsonObj.getInt("status") == Flags.Status.Success.value) {
                val itemsArray = jsonObj.getJSONArray("result")
                val num = itemsArray.length()
                for (i in 0 until num) {
                    val item: JSONObject = itemsArray.getJSONObject(i)
                    val info = TopGridViewUserInfo()
                    info.userId = item.getString( "id")
                    info.name = item.getString("name")
                    info.onelinetext = item.getString("oneline_text")
                    info.isOnline = item.getString("login_flg")
                    info.tagOne = item.getString("tag1")
                    info.tagTwo = item.getString("tag2")
                    info.tagThree = item.getString("tag3")
                    info.promColor = item.getInt("prom_color")
                    info.promInfo = item.getString("prom_info")
                    val point_flg = item.getString("point_flg")
                    info.pointFlg = point_flg
                    var whichUrl = item.getString("img_file")
                    val whichType: String = item.getString("icon_type")
                    if (whichType == Flags.ImgType.Default.value) {
                        whichUrl = ServerConfig.DEF_IMG_URL + whichUrl
                    }else if (whichType == Flags.ImgType.Upload.value){
                        whichUrl = ServerConfig.UPLOAD_IMG_LINK + whichUrl
                    }
                    info.url = whichUrl
                    info.profileCustomerIntroVoiceFile=ServerConfig.CAST_SOUND_URL+ item.getString("voice")
                    recommendUserInfos!!.add(info)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return recommendUserInfos!!
    }

    /**
     * Refills the existing adapter instead of creating a new one, so initTop6 must already have
     * built recommendAdapter and createRecommendUserInfos must already have set
     * recommendUserInfos; otherwise the !! calls throw.
     */
    private fun createRecommendAdapter(): TopGridViewAdapter {
        recommendAdapter!!.isFromHome = true
        recommendAdapter!!.clear()
        recommendAdapter!!.addAll(recommendUserInfos!!)
        recommendAdapter!!.notifyDataSetChanged()
        return recommendAdapter!!
    }

    /**
     * These URL holders live in the companion, so all instances share them; each task's
     * onPreExecute writes its URL before doInBackground reads it.
     */
    companion object{
        private var TAG: String = "HomeFragment"
        private var topic_url: String? = null
        private var recommend_url: String? = null
        private var bottombanner_url: String? = null
        private var topbanner_url: String? = null
        /**
         * Delay and period of the banner timer, in milliseconds: the first advance comes after
         * 3000 ms and later ones every 3000 ms.
         */
        private var DISPLAY_TIME = 3000
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both banner tasks run in parallel on the thread pool executor, so either pager may be
        // built first.
        TopBannerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        BottomBannerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

    }

    /**
     * Order matters here: initTop6 creates recommendAdapter before its callback uses it, and
     * setMoreBtn assigns moreButton and toTinderInfo, which that callback dereferences, so the
     * recommendation response must not be handled before setMoreBtn has run.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initTopic()
        initTop6()
        initDiary()
        checkPopup()
        setMoreBtn()
        showTutorial()
        changeUserType()
    }

    override fun onPause() {
        super.onPause()
        // Stops voice playback in both lists when the screen leaves the foreground; the safe calls
        // cover adapters that were never created.
        diaryAdapter?.closeVoice()
        recommendAdapter?.closeVoice()
    }

    override fun onDestroy() {
        // The pending runnable is removed as well, because a timer tick may already have posted it
        // before the cancel.
        bannerTimerTask?.cancel()
        bannerTimer.cancel()
        bannerHander.removeCallbacks(runable)
        recommendAdapter?.stopTelIcon()
        super.onDestroy()
    }

    /**
     * Fetches the recommendation list and applies the same visibility rules as the callback in
     * initTop6. A missing response string or a detached context yields an empty JSONObject, which
     * createRecommendUserInfos turns into an empty list.
     */
    private inner class TopBackgroundTask : AsyncTask<Void?, Void?, JSONObject>(), OnItemClickListener {
        override fun doInBackground(vararg voids: Void?): JSONObject {
            val jsonStr = Utils.getJsonStr(recommend_url ?: "")
            if (jsonStr != null && context != null) {
                return Utils.getJsonObj(jsonStr, context!!)
            }
            return JSONObject()
        }

        override fun onPreExecute() {
            recommend_url = ServerConfig.RECOMMEND_USER_GET + "id=" + UserDetailInfo.userId
            LogUtils.outd(TAG, "TopBackgroundTask-Api", "トップ6-Url", "" + recommend_url!!)
        }

        override fun onProgressUpdate(vararg values: Void?) {
            super.onProgressUpdate(*values)
        }

        override fun onPostExecute(result: JSONObject) {
            createRecommendUserInfos(result)
            recommendAdapter = createRecommendAdapter()
            // Example: 4 casts hide the more button and its info; 6 or more show them.
            if (recommendUserInfos!!.size < 6) {
                moreButton!!.setVisibility(View.GONE)
                toTinderInfo!!.setVisibility(View.GONE)
            } else {
                moreButton!!.setVisibility(View.VISIBLE)
                toTinderInfo!!.setVisibility(View.VISIBLE)
            }

            // An empty result also shows the no_cast placeholder, in addition to the hiding done
            // above.
            if (recommendUserInfos!!.size == 0) {
                noCast!!.setVisibility(View.VISIBLE)
            } else {
                noCast!!.setVisibility(View.GONE)
            }
        }

        override fun onItemClick(o: Any, position: Int) {}
    }

    private inner class TopBannerTask : AsyncTask<Void?, Void?, String?>() {
        override fun doInBackground(vararg voids: Void?): String? {
            // topbanner_url was set in onPreExecute, which runs before this on the calling thread,
            // so the !! holds.
            return Utils.getJsonStr(topbanner_url!!)
        }

        override fun onPreExecute() {
            topbanner_url = ServerConfig.GET_TOP_BANNER + "os_type=" + AppConfig.os_type + "&cast_flg=" + UserDetailInfo.castFlag
        }

        override fun onPostExecute(s: String?) {
            // A null body from a failed fetch leaves the current banners as they are.
            if (s != null) createTopBannerInfos(s)
        }
    }

    private inner class BottomBannerTask : AsyncTask<Void?, Void?, String?>() {
        override fun doInBackground(vararg params: Void?): String? {
            return Utils.getJsonStr(bottombanner_url!!)
        }

        override fun onPreExecute() {
            bottombanner_url = ServerConfig.GET_BOTTOM_BANNER + "os_type=" + AppConfig.os_type + "&cast_flg=" + UserDetailInfo.castFlag
        }

        override fun onPostExecute(s: String?) {
            if (s != null) createBottomBannerInfos(s)
        }
    }

    /**
     * The text and image clicks both open the tapped user's profile as a cast through
     * GoProfileTask, and both need a non-null activity and userId.
     */
    override fun callbackClick(userId: String?) {
        GoProfileTask(activity!!,Flags.UserType.Cast.value , userId!!).execute()
    }

    override fun callbackClickImg(userId: String?) {
        GoProfileTask(activity!!,Flags.UserType.Cast.value , userId!!).execute()
    }
    /**
     * Runs only for non-cast users whose tutorial4 value is "2". Submitting sets it to "1", so
     * later calls return early. commitAllowingStateLoss lets the dialog be added even after the
     * activity has saved its state.
     */
    private fun showTutorial(){
        if (UserDetailInfo.castFlag=="1")return
        if (UserDetailInfo.tutorial4!="2")return
        var bundle =Bundle()
        bundle.putString("tutorial_type","4")
        var dialog =TutorialDialogFragment.newInstance(bundle)
        dialog.setOnCallBack(object :BaseCallbackDialogFragment.Callback{
            override fun onClickSubmit() {
                dialog.dismiss()
                UserDetailInfo.tutorial4 = "1"
            }

            override fun onClickCancell() {

            }

        })
        val ft = fragmentManager!!.beginTransaction()
        ft.add(dialog, "tutorial4")
        ft.commitAllowingStateLoss()

    }
    /**
     * The finally block rebuilds the pager even when parsing fails or the early context check
     * returns. If the failure comes before clear(), the old banners and bannerCount stay in use.
     */
    private fun createTopBannerInfos(json_string: String) {
        try {
            if (context==null)return;
            val jsonobj = Utils.getJsonObj(json_string, context!!)
            val itemsArray = jsonobj.getJSONArray("result")
            topBannerInfos.clear()
            val num = itemsArray.length()
            for (i in 0 until num) {
                val item = itemsArray.getJSONObject(i)
                val notice_id = item.getString("notice_id")
                val title = item.getString("title")
                val url = item.getString("url")
                val picture = item.getString("picture")
                val topBannerInfo = TopBannerInfo(notice_id,title,url,picture)
                // Earlier entries are cleared above, so a second call replaces the banners.
                topBannerInfos.add(topBannerInfo)
            }
            // Bounds the auto-scroll: with 3 banners, page 2 wraps back to 0.
            bannerCount = topBannerInfos.size
        } catch (e : JSONException) {
            e.printStackTrace()
        }finally {
            initViewTopBanner()
        }
    }
    /**
     * Same flow as createTopBannerInfos, except that initViewBottomBanner does not start a timer
     * of its own; the shared runnable also advances the bottom pager.
     */
    private fun createBottomBannerInfos(json_string: String) {
        try {
            if (context==null)return;

            val jsonobj = Utils.getJsonObj(json_string, context!!)
            val itemsArray = jsonobj.getJSONArray("result")
            bottomBannerInfos.clear()
            val num = itemsArray.length()
            for (i in 0 until num) {
                val item = itemsArray.getJSONObject(i)
                val notice_id = item.getString("notice_id")
                val title = item.getString("title")
                val url = item.getString("url")
                val picture = item.getString("picture")
                val bottomBannerInfo = BottomBannerInfo(notice_id,title,url,picture)
                bottomBannerInfos.add(bottomBannerInfo)
            }
            bottomBannerCount = bottomBannerInfos.size
        } catch (e : JSONException) {
            e.printStackTrace()
        }finally {
            initViewBottomBanner()
        }
    }

    /**
     * Appends the parsed entries to the list the adapter holds and reports each insertion at index
     * j of the parsed batch. The method returns that shared list.
     */
    private fun createDiaryInfos(json_string: String): ArrayList<DiaryInfo> {
        val diaryInfos1 = DiaryUtil.createDiaryInfos(json_string)
        for (j in diaryInfos1.indices) {
            diaryInfos.add(diaryInfos1[j])
            diaryAdapter!!.notifyItemInserted(j)
        }
        return diaryInfos
    }

    /**
     * The topic TextView is found in the activity layout and handed to the task, which writes the
     * text only after a successful parse.
     */
    private fun initTopic() {
        val textView = activity!!.findViewById<TextView>(R.id.topic)
        TopicGetTask(textView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    inner class TopicGetTask(private val mTextView: TextView) : AsyncTask<Void?, Void?, String?>() {
        override fun doInBackground(vararg params: Void?): String? {
            return Utils.getJsonStr(topic_url!!)
        }

        override fun onPreExecute() {
            topic_url = ServerConfig.GET_TOPIC + "os_type=" + AppConfig.os_type + "&cast_flg=" + UserDetailInfo.castFlag
        }

        override fun onPostExecute(returnJsonStr: String?) {
            try {
                // Returning here skips the update when the fragment has lost its context before
                // the response arrived.
                if (context==null)return;

                if (returnJsonStr == null) {
                    return
                }
                val returnJsonObj = Utils.getJsonObj(returnJsonStr, context!!)
                val returnTopicObj = returnJsonObj.getJSONObject("result")
                val returnTopic = returnTopicObj.getString("topic")
                mTextView.text = returnTopic
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /*===========================================TOP_FUNC================®===========================================*/
    private fun setMoreBtn() {
        // The listener opens the category screen in "more" mode. The visibility of this button is
        // set later by the recommendation callbacks.
        moreButton = activity!!.findViewById(R.id.toTinder)
        toTinderInfo = activity!!.findViewById(R.id.toTinderInfo)
        moreButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val mIntent = Intent(context, CatagoryActivity::class.java)
                mIntent.putExtra("name", "キャラクタ一覧")
                mIntent.putExtra("feel", "")
                mIntent.putExtra("isMore", true)
                context!!.startActivity(mIntent)
            }
        })
    }

    /**
     * Builds a new adapter from the current topBannerInfos on every call. The indicator is hidden
     * when there are fewer than 2 banners, because a single page has nothing to indicate.
     */
    private fun initViewTopBanner() {
        if (activity == null) return
        var mHolder: HomeAdapter? = null
        mHolder = HomeAdapter()
        (mHolder as HomeAdapter).setData(createPageList())
        pager= activity!!.findViewById(R.id.banner)
        pager!!.adapter = mHolder
        pageIndicatorView = activity!!.findViewById(R.id.pageIndicatorView)
        pageIndicatorView!!.setViewPager(pager)
        if (bannerCount < 2) {
            pageIndicatorView!!.visibility = View.INVISIBLE
        }
        // Each call schedules another TimerTask on the shared timer and keeps only the latest one
        // in bannerTimerTask; onDestroy cancels the timer itself, which stops them all.
        bannerStartScroll()
    }
    private fun initViewBottomBanner() {
        if (activity == null) return
        var mHolder: HomeAdapter? = null
        mHolder = HomeAdapter()
        (mHolder as HomeAdapter).setData(createBottomPageList())
        bottomPager = activity!!.findViewById(R.id.bottomBanner)
        bottomPager!!.adapter = mHolder

        bottomPageIndicatorView = activity!!.findViewById(R.id.bottomPageIndicatorView)
        bottomPageIndicatorView!!.setViewPager(bottomPager)
        bottomBannerBack = activity!!.findViewById(R.id.bottom_banner_back);
        if (bottomBannerCount < 2) {
            bottomPageIndicatorView!!.visibility = View.INVISIBLE
        }
    }

    /**
     * Creates the grid adapter before the request is sent, so the response callback can refill it.
     * The footer is enabled only once this response has been handled.
     */
    private fun initTop6() {
        noCast = activity!!.findViewById(R.id.no_cast)
        recommendList =  activity!!.findViewById(R.id.recommend_list)
        recommendAdapter = TopGridViewAdapter(context!!)
        recommendList!!.setAdapter(recommendAdapter)
        recommendAdapter!!.setListener(this)
        recommendAdapter!!.isFromHome = true
        recommend_url = ServerConfig.RECOMMEND_USER_GET + "id=" + UserDetailInfo.userId
        // BaseAsyncTask hands the parsed JSON to CallBack, and result!! assumes it is never null
        // there.
        val task =  BaseAsyncTask(context!!, recommend_url)
        task.setOnCallBack(object : BaseAsyncTask.CallBackTask() {
            override  fun CallBack(result: JSONObject?) {
                createRecommendUserInfos(result!!)
                recommendAdapter = createRecommendAdapter()
                if (recommendUserInfos!!.size < 6) {
                    moreButton!!.setVisibility(View.GONE)
                    toTinderInfo!!.setVisibility(View.GONE)
                } else {
                    moreButton!!.setVisibility(View.VISIBLE)
                    toTinderInfo!!.setVisibility(View.VISIBLE)
                }

                if (recommendUserInfos!!.size == 0) {
                    noCast!!.setVisibility(View.VISIBLE)
                } else {
                    noCast!!.setVisibility(View.GONE)
                }
                MainActivity.shared.setFooterEnable(true)
            }
        })
        task.execute()
    }

    private fun createPageList(): List<View> {
        val viewList: MutableList<View> = ArrayList()
        for (i in topBannerInfos.indices) {
            viewList.add(createPageView(topBannerInfos[i].notice_id, topBannerInfos[i].title,topBannerInfos[i].url, topBannerInfos[i].picture))
        }
        return viewList
    }
    private fun createBottomPageList(): List<View> {
        val viewList: MutableList<View> = ArrayList()
        for (i in bottomBannerInfos.indices) {
            viewList.add(createPageView(bottomBannerInfos[i].notice_id, bottomBannerInfos[i].title,bottomBannerInfos[i].url, bottomBannerInfos[i].picture))
        }
        return viewList
    }
    /**
     * Glide loads the picture path under the banner image link with caching of all disk data. A
     * tap logs a banner_tap action keyed by the link and then opens NewsDetailActivity with the
     * title and link. A failure while setting up the load is printed, and the blank ImageView is
     * still returned.
     */
    private fun createPageView(notice_id: String?,title: String?,url: String?,url_img: String?): ImageView {
        val view = ImageView(activity)
        val requestOptions = RequestOptions().fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL).priority(Priority.HIGH)
        var WHICH_URL = ServerConfig.IMG_BANNER_LINK + url_img!!
        try {
            Glide.with(context!!).load(WHICH_URL).apply(requestOptions).into(view)
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val actionName = ActionHistoryUtil.ACTION_NAME.banner_tap
                    val id = url
                    ActionHistoryUtil.addAction(actionName,id!!)
                    val intent = Intent(context, NewsDetailActivity::class.java)
                    intent.putExtra("newstitle", title)
                    intent.putExtra("newslink", url)
                    context!!.startActivity(intent)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return view
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false)
    }
    /**
     * Clears diaryInfos before handing it to a new adapter, so entries from an earlier activity
     * creation are not shown twice. The diary request asks for the top list with from=top.
     */
    private fun initDiary() {
        diaryList =  activity!!.findViewById(R.id.new_diary)
        if (activity!=null){
            diaryInfos.clear()
            diaryAdapter = DiaryAdapter(diaryInfos)
            diaryAdapter!!.setListener(this)
            diaryList!!.setAdapter(diaryAdapter)
        }
        var layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context)
        diaryList!!.setHasFixedSize(false)
        diaryList!!.setLayoutManager(layoutManager)
        val url = ServerConfig.GET_TOP_DIARY + "from=top"
        val task = GetDiaryTask(url)
        task.setOnCallBack(object : GetDiaryTask.CallBackTask() {
            override fun CallBack(result: String) {
                super.CallBack(result)
                createDiaryInfos(result)
                if (!isSet)isSet = true
            }
        })
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        activity!!.findViewById<View>(R.id.more_diary_btn)
                .setOnClickListener {
                    val intent = Intent(context, DiaryMoreActivity::class.java)
                    intent.putExtra("from", "diaryMore")
                    context!!.startActivity(intent)
                }
    }
    override fun sendDeleteClick(position: Int) {

    }

    override fun sendPos(position: Int) {

    }

    override fun sendVoiceClick(stop: Boolean) {
        isStop = stop
    }

    /**
     * Refreshes the diary adapter every second by posting itself again, and keeps doing so once
     * started.
     */
    private fun setLayout() {
        val handler = Handler()
        handler.postDelayed({
            diaryAdapter!!.notifyDataSetChanged()
            setLayout()
        }, 1000)
    }
    override fun onRefresh() {
    }

    /**
     * TimerTask.run executes on the Timer's thread, so it only posts runable to bannerHander, and
     * the pager calls happen on the handler's thread.
     */
    fun bannerStartScroll(){

        bannerTimerTask = object: TimerTask() {
            override fun run() {
                bannerHander.post(runable)// 定时执行方法
            }
        }
        bannerTimer.schedule(bannerTimerTask, DISPLAY_TIME.toLong(),  DISPLAY_TIME.toLong())
    }



    /**
     * Advances each pager by one page and wraps to 0 when the next index would reach the banner
     * count. Example: bottomBannerCount 2 moves page 0→1→0. A null top pager returns before the
     * bottom pager is touched.
     */
    private val runable = object : Runnable {
        override fun run() {
            if (pager == null) return
            if (pager!!.getCurrentItem() + 1 >= bannerCount) {
                pager!!.setCurrentItem(0, true)
            } else {
                pager!!.setCurrentItem(pager!!.getCurrentItem() + 1, true)
            }

            if (bottomPager == null) return
            if (bottomPager!!.getCurrentItem() + 1 >= bottomBannerCount) {
                bottomPager!!.setCurrentItem(0, true)
            } else {
                bottomPager!!.setCurrentItem(bottomPager!!.getCurrentItem() + 1, true)
            }
        }
    }
    /**
     * Available only in the develop flavor: tapping imageView5 logs in again as the other test
     * user. castFlag "1" gives |1−1| = 0 and picks the first identifier; "0" gives 1 and picks the
     * second. castFlag must parse as an integer.
     */
    private fun changeUserType() {
        view!!.findViewById<ImageView>(R.id.imageView5).setOnClickListener{
            if (BuildConfig.FLAVOR=="develop") {
                if (Math.abs(UserDetailInfo.castFlag.toInt() - 1) == 0) {
                    uuid = "TEST_UUID_A"
                }
                else {
                    uuid = "TEST_UUID_B"
                }
                CheatLoginTask().execute()
            }
        }
    }
    /**
     * Calls the login endpoint with the chosen test uid and, on success, overwrites the stored
     * user details with the returned account.
     */
    private inner class CheatLoginTask() : AsyncTask<Void?, Void?, String?>(), OnItemClickListener {
        private var returnResult: String? = null
        private var returnUserType: String? = null
        private var json_url: String? = null

        /**
         * Reads the response over a plain HttpURLConnection and returns null when the URL is
         * malformed or the connection fails.
         */
        override fun doInBackground(vararg params: Void?): String? {
            var js: String? = null
            try {
                val url = URL(json_url)
                val conn = url.openConnection() as HttpURLConnection
                val inStream = conn.inputStream
                val result = Utils.convertInputStreamToString(inStream)
                js = result
                conn.disconnect()
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return js
        }

        override fun onPreExecute() {
            json_url = ServerConfig.LOGIN_URL + "uid=" + uuid + "&os_type=" + AppConfig.os_type + "&ver=" + AppConfig.os_ver
            // Adds the purchase check parameter only while no purchase value has been stored.
            if (UserDetailInfo.purchased=="")json_url += "&check_purchase=true";
            LogUtils.outd(TAG, "LoginTask-Api", "ログイン-----Request: ", "$json_url")
        }

        private var returnUserName: String? = null
        private var returnUserGender: String? = null
        private var returnBlockList: String? = null
        private var returnBlockedList: String? = null

        override fun onPostExecute(result: String?) {
            try {
                // JSON errors are ignored, so a failed or rejected login leaves UserDetailInfo
                // unchanged.
                val obj = JSONObject(result)
                if (obj.getInt("status") == Flags.Status.Success.value) {
                    val item = obj.getJSONObject("result")
                    returnResult = item.getString("id")
                    returnUserType = item.getString("user_type")
                    returnUserName = item.getString("name")
                    returnUserGender  = item.getString("gender")
                    if (returnUserGender == null) {
                        returnUserGender = Flags.Gender.Male.value.toString()
                    }
                    // A gender that arrives as the text "null" falls back to the male value, so
                    // that toInt below gets a number.
                    if (returnUserGender.equals("null", ignoreCase = false)) {
                        returnUserGender = Flags.Gender.Male.value.toString()
                    }
                    returnBlockList  = item.getString("block_list")
                    returnBlockedList =item.getString("blocked_list")

                    val castFlag =  item.getString("cast_flag")
                    val ticket  = item.getString("ticket")

                    UserDetailInfo.setUserId(returnResult!!)
                    UserDetailInfo.setUserType(returnUserType!!)
                    // ticket must be numeric text, or toInt throws.
                    UserDetailInfo.setFreeTime((ticket).toInt())
                    UserDetailInfo.setCastFlag(castFlag)
                    UserDetailInfo.setCastStandby(Flags.CastStandBy.On.value)
                    UserDetailInfo.setUserName(returnUserName!!)
                    UserDetailInfo.setUserGender(((returnUserGender)!!).toInt())
                    UserDetailInfo.blockList = returnBlockList
                    UserDetailInfo.blockedList = returnBlockedList
                    UserDetailInfo.setUserRank(item.getString("user_rank"))
                    UserDetailInfo.setRankName(item.getString("rank_name"))
                    UserDetailInfo.setAddRate(item.getInt("add_rate"))
                    UserDetailInfo.setLimitVoiceCnt(item.getInt("voice_quantity"))
                }
            } catch (e: JSONException) {
            }
        }

        override fun onItemClick(o: Any, position: Int) {}
    }
    /**
     * Non-cast users get a coin notification check, and only the first notification is shown. The
     * penalty check runs only when the arguments carry check_penalty true and the user is a cast.
     */
    private fun checkPopup(){
        val argument = arguments
          if (UserDetailInfo.castFlag != "1") {
              val task = BaseAsyncTask( context, ServerConfig.GET_COIN_NOTIFICATION + "user_id=" +UserDetailInfo.userId)
              task.setOnCallBack(object : BaseAsyncTask.CallBackTask(){
                override fun CallBack(result: JSONObject?) {
                    val data =if (result!=null) result.optJSONArray("result") else null;
                    if (data != null && data.length()>0){
                        val item = data.getJSONObject(0)
                        val bundle = Bundle()
                        bundle.putString("reason", item.getString("reason"))
                        bundle.putString("add_coin", item.getString("add_coin"))
                        val dialog = CoinGetDialogFragment.newInstance(bundle)
                        // If the fragment has been detached by the time the response arrives, the
                        // callback returns without showing the dialog.
                        val ft = (fragmentManager ?: return).beginTransaction()
                        ft.add(dialog, "dialog")
                        ft.commitAllowingStateLoss()
                    }
                }
            } )
            task.execute()

        }
        if (argument==null)return
        val check = argument?.getBoolean("check_penalty", false)!!
        if (check == true && UserDetailInfo.castFlag == "1") {

            val task = BaseAsyncTask( context, ServerConfig.SCHEDULE_BROKEN_ALERT + "cast_id=" +UserDetailInfo.userId)
            task.setOnCallBack(object : BaseAsyncTask.CallBackTask(){
                override fun CallBack(result: JSONObject?) {
                    val info =if (result!=null) result.optJSONObject("result") else null;
                    try {
                        // A null result throws at info!! and is caught below, so no alert appears.
                        // A start_date of "null" also skips the alert.
                        if (info!!.getBoolean("is_break_schedule")==true&&info?.getString("start_date")!="null"){

                            val WeekDays: List<String> = listOf("日", "月", "火", "水", "木", "金", "土")
                            val japan = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPANESE)
                            // start_date is parsed as yyyy-MM-dd and then read back through a
                            // Tokyo calendar for the month, day and weekday.
                            var date = SimpleDateFormat("yyyy-MM-dd").parse(info?.getString("start_date"))
                            japan.time = date
                            // MONTH is zero-based, hence +1. DAY_OF_WEEK runs from 1 for Sunday,
                            // so the −1 makes 1 map to WeekDays[0] ("日"). %% prints a literal
                            // percent sign.
                            val message = java.lang.String.format("前回 %d月%d日（%s） %s〜%sの待機スケジュールについて、\n実際の待機時間とスケジュールに20%%以上のズレがありました。\nスケジュール通りの待機をお願いいたします。",
                                    japan.get(Calendar.MONTH) + 1,
                                    japan.get(Calendar.DAY_OF_MONTH),
                                    WeekDays[japan.get(Calendar.DAY_OF_WEEK)-1],
                                    info?.getString("start_time"),
                                    info?.getString("end_time")
                                    )
                            val alert = AlertDialog.Builder(context)
                                alert.setTitle("")
                                alert.setMessage(message)
                                alert.setPositiveButton(
                                    "OK",
                                    DialogInterface.OnClickListener { dialog, which ->
                                    })
                            alert.show()
                         }
                    }catch (e :Exception){}
                }
            })
            task.execute()
        }
    }

    }

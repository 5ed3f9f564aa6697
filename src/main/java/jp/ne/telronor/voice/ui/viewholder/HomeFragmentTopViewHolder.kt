/*
 * Fills the top row of the home list with a topic line and an auto-scrolling banner carousel, both
 * fetched from the server. initialize starts two background tasks. The topic task writes its text
 * straight into topicTxt. The banner task hands its JSON to createTopBannerInfos, which builds
 * TopBannerInfo entries; initViewTopBanner then wires a ViewPager and page indicator and starts
 * the timer. The Timer fires on its own thread and posts runable through bannerHander, so page
 * changes run on the handler's thread. bannerStopScroll sets a flag that makes any later
 * bannerStartScroll return without scheduling.
 */
package jp.ne.telronor.voice.ui.viewholder

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.rd.PageIndicatorView

import java.util.Timer
import java.util.TimerTask

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.HomeAdapter
import jp.ne.telronor.voice.config.AppConfig
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.TopBannerInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.ui.activity.NewsDetailActivity
import jp.ne.telronor.voice.ui.fragment.HomeRecyclerFragment
import jp.ne.telronor.voice.utils.ActionHistoryUtil
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONException

class HomeFragmentTopViewHolder(context: Context, view: View) : RecyclerView.ViewHolder(view) {
    val topicTxt: TextView = view.findViewById(R.id.topic)

    private val view = view
    private val context = context
    /**
     * Set true by initialize, so a caller can tell the fetches have already been started.
     */
    var isInitialized = false
    private var pager: ViewPager? = null
    private var pageIndicatorView: PageIndicatorView? = null
    private val bannerHander = Handler()
    private val bannerTimer = Timer()
    private var isScrollStopped = false
    private lateinit var bannerTimerTask: TimerTask
    private val topBannerInfos = ArrayList<TopBannerInfo>()
    /**
     * runable uses this to wrap back to page 0. It stays 1 until a banner list parses fully, then
     * becomes the number of entries; with 3 banners the pages go 0, 1, 2, 0.
     */
    private var bannerCount: Int = 1

    fun initialize() {
        isInitialized = true
        TopicGetTask(context, topicTxt).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        TopBannerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * トップバナー情報生成
     * @param jsonStr
     */
    private fun createTopBannerInfos(jsonStr: String) {
        // A parse error is only logged. The finally block still runs initViewTopBanner, so the
        // pager is set up with whatever entries were added before the error, possibly none.
        try {
            if (context != null) {
                val json = Utils.getJsonObj(jsonStr, context)

                // Expects a "result" array whose objects each carry notice_id, title, url and
                // picture as strings; a missing key throws JSONException.
                val jsonArray = json.getJSONArray("result")
                val jsonArraySize = jsonArray.length()
                for (i in 0 until jsonArraySize) {
                    val jsonObj = jsonArray.getJSONObject(i)
                    val notice_id = jsonObj.getString("notice_id")
                    val title = jsonObj.getString("title")
                    val url = jsonObj.getString("url")
                    val picture = jsonObj.getString("picture")
                    var info = TopBannerInfo(notice_id, title, url, picture)
                    topBannerInfos.add(info)
                }
                this.bannerCount = topBannerInfos.size
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } finally {
            initViewTopBanner()
        }
    }

    /**
     * トップバナー初期設定
     */
    private fun initViewTopBanner() {
        val pageAdapter = HomeAdapter()

        pageAdapter.setData(createPageList())

        pager = view.findViewById(R.id.banner)
        pager!!.adapter = pageAdapter

        pageIndicatorView = view.findViewById(R.id.pageIndicatorView)
        pageIndicatorView!!.setViewPager(pager)
        // With fewer than two banners there is nothing to page between, so the indicator is
        // hidden; INVISIBLE keeps its layout space.
        if (bannerCount < 2) {
            pageIndicatorView!!.visibility = View.INVISIBLE
        }

        bannerStartScroll()
    }

    /**
     * トップバナー自動スクロールさせるメソッド
     */
    fun bannerStartScroll() {
        // After bannerStopScroll the Timer is cancelled, and scheduling on a cancelled
        // java.util.Timer throws IllegalStateException, so this early return also avoids that.
        // Each call that passes the guard schedules another task on the same timer.
        if (isScrollStopped) return
        bannerTimerTask = object : TimerTask() {
            override fun run() {
                bannerHander.post(runable)
            }
        }
        // Timer delays are in milliseconds: the first page move comes DISPLAY_TIME ms after this
        // call, and each later move comes DISPLAY_TIME ms after the one before.
        bannerTimer.schedule(bannerTimerTask, HomeRecyclerFragment.getDISPLAY_TIME().toLong(), HomeRecyclerFragment.getDISPLAY_TIME().toLong())
    }

    /**
     * Cancels the timer when the home screen is destroyed. A banner list that arrives later then
     * starts no scroll.
     */
    fun bannerStopScroll() {
        isScrollStopped = true
        bannerTimer.cancel()
        // Drops a page move that was already posted but has not run yet.
        bannerHander.removeCallbacks(runable)
    }

    /**
     * Advances one page and wraps after the last. With bannerCount 3 and the current page 2, 2+1
     * >= 3, so it jumps to page 0 with animation.
     */
    private val runable: Runnable = object : Runnable {
        override fun run() {
            // pager stays null until initViewTopBanner runs, which happens only after a banner
            // response arrives.
            if (pager == null) return

            if ((pager!!.currentItem + 1) >= bannerCount) {
                pager!!.setCurrentItem(0, true)
            } else {
                pager!!.setCurrentItem(pager!!.currentItem + 1, true)
            }
        }
    }

    /**
     * ViewPagerに設定するviewを生成します
     */
    private fun createPageList(): List<View> {
        var list = ArrayList<View>()

        for (index in 0 until topBannerInfos.size) {
            var banner = topBannerInfos.get(index)
            var notice_id = banner.notice_id
            var title = banner.title
            var url = banner.url
            var picture = banner.picture
            var imageView: ImageView = createPageView(notice_id, title, url, picture)
            list.add(imageView)
        }
        return list
    }

    /**
     * ViewPagerに設定するviewを生成します
     */
    private fun createPageView(notice_id: String?, title: String?, url: String?, picture: String?): ImageView {
        // Glide loads the picture asynchronously, so the ImageView is returned before the image
        // appears. A tap logs banner_tap with the url, then opens NewsDetailActivity with the
        // title and url as extras.
        var imageView: ImageView = ImageView(context)
        var options: RequestOptions = RequestOptions()
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)
        // A null picture throws NullPointerException here, outside the try below.
        var imgUrl = ServerConfig.IMG_BANNER_LINK + picture!!
        try {
            //glide
            Glide.with(context).load(imgUrl as String).apply(options).into(imageView)
            imageView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // ユーザーアクションログ取得
                    ActionHistoryUtil.addAction(ActionHistoryUtil.ACTION_NAME.banner_tap, url!!)
                    // 遷移
                    val intent = Intent(context, NewsDetailActivity::class.java)
                    intent.putExtra("newstitle", title)
                    intent.putExtra("newslink", url)
                    context.startActivity(intent)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return imageView
    }


    /**
     * トピック取得
     */
    inner class TopicGetTask internal constructor(private val context: Context, private val textView: TextView) : AsyncTask<Void, Void, String>() {
        /**
         * Filled in by onPreExecute, which runs on the main thread before doInBackground reads it.
         */
        var url: String = ""
        override fun doInBackground(vararg voids: Void?): String? {
            val result: String? = Utils.getJsonStr(url)
            return result
        }

        override fun onPreExecute() {

            url = ServerConfig.GET_TOPIC +
                    "os_type=" + AppConfig.os_type +
                    "&cast_flg=" + UserDetailInfo.castFlag
        }

        override fun onPostExecute(result: String?) {
            try {
                if (context != null) {
                    // A null result leaves the topic text as it was.
                    if (result == null) {
                        return
                    }

                    //String→jsonオブジェクト化
                    val json = Utils.getJsonObj(result, context)
                    // Here "result" is a single object holding a "topic" string, unlike the banner
                    // response, where "result" is an array.
                    val jsonArray = json.getJSONObject("result")

                    val topic = jsonArray.getString("topic")
                    textView.setText(topic)

                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * トップバナー取得
     */
    private inner class TopBannerTask : AsyncTask<Void, Void, String>() {
        var url: String = ""

        override fun doInBackground(vararg voids: Void?): String? {

            val result: String? = Utils.getJsonStr(url)
            return result
        }

        override fun onPreExecute() {
            url = ServerConfig.GET_TOP_BANNER +
                    "os_type=" + AppConfig.os_type +
                    "&cast_flg=" + UserDetailInfo.castFlag
        }

        /**
         * With a null result no banners are built and initViewTopBanner never runs, so the pager
         * gets no adapter and no scroll starts.
         */
        override fun onPostExecute(result: String?) {
            if (result == null) {
                return
            }
            createTopBannerInfos(result)
        }
    }
}

/*
 * Fills the home list's middle section: it shows a banner carousel and shows or hides the "more"
 * button and the no-cast notice. initialize starts BottomBannerTask to fetch banner JSON off the
 * main thread. The result passes through createBottomBannerInfos, then initViewBottomBanner builds
 * one ImageView page per banner, and bannerStartScroll begins auto-paging. A Timer fires on its
 * own thread and posts runable through bannerHander, so pager changes happen on the Handler's
 * thread. bannerStopScroll sets a flag that blocks any later scroll start.
 */
package jp.ne.telronor.voice.ui.viewholder

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.rd.PageIndicatorView

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.HomeAdapter
import jp.ne.telronor.voice.config.AppConfig
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.BottomBannerInfo
import jp.ne.telronor.voice.info.TopGridViewUserInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.ui.activity.CatagoryActivity
import jp.ne.telronor.voice.ui.activity.NewsDetailActivity
import jp.ne.telronor.voice.ui.fragment.HomeRecyclerFragment
import jp.ne.telronor.voice.utils.ActionHistoryUtil
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONException

class HomeFragmentMiddleViewHolder(val context : Context,val view : View) : RecyclerView.ViewHolder(view) {

    /**
     * Starts at 1 and is replaced only when a parse loop finishes; runable uses it as the wrap
     * point and initViewBottomBanner uses it to hide the indicator.
     */
    private var bottomBannerCount: Int = 1
    private val bottomBannerInfos = ArrayList<BottomBannerInfo>()
    private var bottomPager: ViewPager? = null
    private var bottomPageIndicatorView: PageIndicatorView? = null
    /**
     * Timer ticks post runable here instead of touching the ViewPager from the Timer's background
     * thread.
     */
    private val bannerHander = Handler()
    private var bannerTimerTask: TimerTask? = null
    private val bannerTimer = Timer()
    /**
     * Set once by bannerStopScroll and never reset, so scrolling cannot restart afterwards.
     */
    private var isScrollStopped = false
    private var bottomBannerBack : TextView? = null
    private var toTinderInfo : RelativeLayout? = null
    private var moreButton : Button? = null
    private var noCast : RelativeLayout? = null
    /**
     * Set by initialize and never cleared in this class.
     */
    var isInitialized : Boolean = false
    // Moves the banner pager to the next page, wrapping back to the first one
    private val runable = object : Runnable {
        override fun run() {
            if (bottomPager == null) {
                return
            }
            // Worked example with bottomBannerCount 3: from item 2, 2 + 1 >= 3 jumps to 0; from
            // item 0 it moves to 1.
            if (bottomPager!!.currentItem + 1 >= bottomBannerCount) {
                bottomPager!!.setCurrentItem(0,true)
            } else {
                bottomPager!!.setCurrentItem(bottomPager!!.currentItem + 1,true)
            }
        }
    }

    fun initialize(userInfoList : ArrayList<TopGridViewUserInfo> ) {
        isInitialized = true
        // The fetch runs asynchronously, so the banner pager is built later in onPostExecute,
        // after this method returns.
        BottomBannerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        // Must run before the checks below, because it assigns moreButton and toTinderInfo that
        // the `!!` calls dereference.
        setMoreBtn()
        noCast = view.findViewById<RelativeLayout>(R.id.no_cast)
        // Five users hides the more button and its info; six or more shows them.
        if (userInfoList.size < 6) {
            moreButton!!.visibility = View.GONE
            toTinderInfo!!.visibility = View.GONE
        }else{
            moreButton!!.visibility = View.VISIBLE
            toTinderInfo!!.visibility = View.VISIBLE
        }

        // An empty list shows the no-cast notice, and the more button is already hidden by the
        // check above.
        if (userInfoList.size == 0){
            noCast!!.visibility = View.VISIBLE
        }else{
            noCast!!.visibility = View.GONE
        }
    }

    private inner class BottomBannerTask : AsyncTask<Void, Void, String>() {
        var url = ""

        override fun onPreExecute() {
            // The URL is built on the main thread and reads UserDetailInfo.castFlag as it is at
            // that moment.
            url = ServerConfig.GET_BOTTOM_BANNER +
                    "os_type=" + AppConfig.os_type +
                    "&cast_flg=" + UserDetailInfo.castFlag
        }

        override fun doInBackground(vararg voids: Void): String? {
            return Utils.getJsonStr(url)
        }

        override fun onPostExecute(result: String?) {
            // A null response skips parsing entirely, so no pager is set up and no scrolling
            // starts.
            if (result != null) {
                createBottomBannerInfos(result)
            }
        }
    }

    private fun createBottomBannerInfos(jsonStr: String) {
        try {
            if (context != null) {
                // Each element of the "result" array needs all four string keys; a missing key
                // throws JSONException and stops the loop partway.
                val jsonArray = Utils.getJsonObj(jsonStr, context).getJSONArray("result")
                val len = jsonArray.length()
                for (i in 0 until len) {
                    val jsonObj = jsonArray.getJSONObject(i)
                    val notice_id = jsonObj.getString("notice_id")
                    val title = jsonObj.getString("title")
                    val url = jsonObj.getString("url")
                    val picture = jsonObj.getString("picture")
                    val bannerInfo = BottomBannerInfo(notice_id, title, url, picture)
                    bottomBannerInfos.add(bannerInfo)
                }
                // This is reached only if the whole loop succeeds; after an exception the count
                // keeps its previous value.
                bottomBannerCount = bottomBannerInfos.size
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } finally {
            // The pager is built even when parsing fails, using whatever banners were added before
            // the exception.
            initViewBottomBanner()
        }
    }

    private fun initViewBottomBanner() {
        val adapter = HomeAdapter()
        adapter.setData(createBottomPageList())
        bottomPager = view.findViewById(R.id.bottomBanner)
        bottomPager!!.adapter = (adapter as PagerAdapter)
        bottomPageIndicatorView = view.findViewById(R.id.bottomPageIndicatorView)
        bottomPageIndicatorView!!.setViewPager(bottomPager)
        bottomBannerBack = view.findViewById(R.id.bottom_banner_back)
        // INVISIBLE hides the indicator for zero or one banner but keeps its layout space.
        if (bottomBannerCount < 2) {
            bottomPageIndicatorView!!.visibility = View.INVISIBLE
        }
        bannerStartScroll()
    }

    fun bannerStartScroll() {
        // This guard matters because a Timer that has been cancelled throws IllegalStateException
        // on schedule.
        if (isScrollStopped) return
        bannerTimerTask = object : TimerTask() {
            override fun run() {
                bannerHander.post(runable)
            }
        }

        // The first move and every later one both wait DISPLAY_TIME milliseconds; each call adds
        // another task to the same Timer.
        bannerTimer.schedule(
                bannerTimerTask,
                HomeRecyclerFragment.getDISPLAY_TIME().toLong(),
                HomeRecyclerFragment.getDISPLAY_TIME().toLong())
    }

    /**
     * Cancels the timer when the home screen is destroyed. A banner list that arrives later then
     * starts no scroll.
     */
    fun bannerStopScroll() {
        isScrollStopped = true
        bannerTimer.cancel()
        // This drops page moves that were already posted but have not run yet.
        bannerHander.removeCallbacks(runable)
    }


    private fun createBottomPageList(): List<View> {
        val pageList = ArrayList<View>()
        for (bannerInfo in bottomBannerInfos) {
            // Pages keep the order of the server's array.
            pageList.add(createPageView(bannerInfo.notice_id, bannerInfo.title, bannerInfo.url, bannerInfo.picture))
        }
        return pageList
    }

    private fun createPageView(notice_id: String?, title: String?, url: String?, picture: String?): ImageView {
        val image = ImageView(context)
        val options = RequestOptions().fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL).priority(Priority.HIGH)
        // The image address is the banner link base with the picture name appended.
        val pictureUrl = ServerConfig.IMG_BANNER_LINK + picture!!
        try {
            Glide.with(context).load(pictureUrl).apply(options).into(image)
            // A tap records a banner_tap action with the URL, then opens NewsDetailActivity with
            // the title and link.
            image.setOnClickListener {
                ActionHistoryUtil.addAction(ActionHistoryUtil.ACTION_NAME.banner_tap, url!!)
                val intent = Intent(context, NewsDetailActivity::class.java)
                intent.putExtra("newstitle", title)
                intent.putExtra("newslink", url)
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return image
    }

    private fun setMoreBtn() {
        moreButton = view.findViewById(R.id.toTinder)
        toTinderInfo = view.findViewById(R.id.toTinderInfo)
        // Opens CatagoryActivity in "more" mode with feel set to 0.
        moreButton!!.setOnClickListener { view ->
            val intent = Intent(context, CatagoryActivity::class.java)
            intent.putExtra("name", "キャラクタ一覧")
            intent.putExtra("feel", 0)
            intent.putExtra("isMore", true)
            context.startActivity(intent)
        }
    }


}

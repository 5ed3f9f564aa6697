/*
 * Shows a paged list of the users the current user follows, or of the user's followers, depending
 * on isFollow. reload shows the progress bar and starts FollowListGet. That task builds the
 * request URL from isFollow, page and UserDetailInfo, fetches the body on a background thread and
 * stores it in the shared json_string. onPostExecute then parses it into followfollowerInfos, the
 * same list the adapter renders, and refreshes the adapter. The adapter reports row positions
 * through sendPos, which asks for the next page unless isLoading or isEnd blocks it; row taps open
 * a profile through callbackClick.
 */
package jp.ne.telronor.voice.ui.fragment.follow

import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bigkoo.alertview.AlertView
import com.bigkoo.alertview.OnItemClickListener

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.FollowFollowerAdapter
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.FollowfollowerInfo
import jp.ne.telronor.voice.info.constants.Paging
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.GoProfileTask
import jp.ne.telronor.voice.ui.activity.MainActivity
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONException
import org.json.JSONObject

/**
 * フォロー一覧フラグメント
 */
class FollowTagFragment : Fragment(), OnItemClickListener, FollowFollowerAdapter.ClickListener {

    /**
     * True selects the following list and false the follower list; it is kept across recreation
     * under the "isFollow" key.
     */
    private var isFollow: Boolean = true
    private var followList: RecyclerView? = null
    private var followFollowerAdapter: FollowFollowerAdapter? = null;
    /**
     * This instance is handed to the adapter, so adding to it and then notifying the adapter is
     * how new rows appear.
     */
    private var followfollowerInfos: MutableList<FollowfollowerInfo>? = null
    private var noBody: TextView? = null
    /**
     * One-based page number sent as the page query parameter; it is raised before a next-page
     * request and lowered again if that request fails.
     */
    private var page = 1
    private var progressBar: ProgressBar? = null
    /**
     * Set when a next page is requested and cleared on failure or shortly after success, so
     * repeated scroll positions do not start parallel requests.
     */
    var isLoading: Boolean = false
    /**
     * Set once the server has no more rows; sendPos then ignores every position until initView
     * resets it.
     */
    private var isEnd : Boolean = false

    companion object {

        private val followListData: FollowfollowerInfo? = null
        /**
         * Raw body of the latest response, written by onPostExecute and read by
         * createFollowfollowerInfos; being in the companion, it is shared by every instance.
         */
        var json_string: String? = null

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_follow_follow, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Views are looked up through the activity rather than the fragment's own view, so these
        // ids must exist in the activity's hierarchy.
        progressBar = activity!!.findViewById<View>(R.id.progress_bar) as ProgressBar
        progressBar!!.visibility = View.GONE
        progressBar!!.bringToFront()

        noBody = activity!!.findViewById(R.id.no_body_follow) as TextView

        // The tab is restored before the first reload so the initial request asks for the right
        // list.
        if (savedInstanceState != null) {
            isFollow = savedInstanceState.getBoolean("isFollow")
        }

        initView()
        reload()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isFollow", isFollow)
    }

    override fun callbackClick(id: String?, userType: String?) {
        // The non-null assertions make a null id or user type from the adapter throw here.
        GoProfileTask(this.activity!!, userType!!, id!!).execute()

    }

    override fun sendPos(pos: Int) {
        if (this.isLoading || isEnd) {
            return
        }
        // Fires when the last row of the pages loaded so far is reached. With a page size of 10,
        // page 1 triggers at position 9 and page 2 at position 19.
        if (pos == Paging.FOLLOW * this.page - 1) {
            this.isLoading = true
            this.page++
            reload()
        }
    }

    /**
     * Resets paging and builds a fresh empty list and adapter, so rows from the previous tab are
     * dropped before the reload.
     */
    private fun initView() {
        page = 1
        isEnd = false
        isLoading = false

        setFollowList()
    }

    private fun setFollowList() {
        followList = activity!!.findViewById(R.id.follow_list) as RecyclerView

        followfollowerInfos = ArrayList()
        followFollowerAdapter = FollowFollowerAdapter(followfollowerInfos!!)
        followFollowerAdapter!!.setListener(this)
        followList!!.adapter = followFollowerAdapter


        val layoutManager = LinearLayoutManager(context)
        followList!!.setHasFixedSize(false)
        followList!!.layoutManager = layoutManager
    }

    private fun reload() {
        progressBar!!.visibility = View.VISIBLE
        val task = FollowListGet()
        task.execute()
    }

    /**
     * Index 0 selects following and any other index selects followers, then the list restarts from
     * page 1.
     */
    fun changeTab(idx: Int) {
        isFollow = idx == 0
        initView()
        reload()
    }

    /**
     * Only a response with status 100 is applied; any other status leaves the list and empty-state
     * views unchanged.
     */
    private fun createFollowfollowerInfos() {
        try {
            if (json_string == null) {
                AlertView("通信エラー", "運営チームに問い合わせください。", null, arrayOf("確認"), null, context, AlertView.Style.Alert, this).show()
            } else {

                val jsonObject = JSONObject(json_string)
                if (jsonObject.getInt("status") == 100) {
                    val jsonArray = jsonObject.getJSONArray("result")
                    val vlp = activity!!.findViewById(R.id.view_lp) as ScrollView
                    vlp.visibility = View.GONE


                    if (jsonArray.length() == 0 && followfollowerInfos!!.isNotEmpty()) {
                        // A later page came back empty, so the rows already shown stay and paging ends.
                        isEnd = true
                    } else if (jsonArray.length() == 0) {
                        // On an empty first page, the following tab hides the text and shows
                        // view_lp unless castFlag is "1", while the follower tab shows the
                        // "nobody" text.
                        if(isFollow){
                            noBody!!.visibility = View.INVISIBLE
                            if(!UserDetailInfo.castFlag.equals("1")){
                                vlp.visibility = View.VISIBLE
                            }
                        }else{
                            noBody!!.visibility = View.VISIBLE
                            noBody!!.text = "誰もいません。"
                        }
                    } else {
                        noBody!!.visibility = View.INVISIBLE

                        for (i in 0 until jsonArray.length()) {
                            val followfollowerInfo = FollowfollowerInfo()
                            val user = jsonArray.getJSONObject(i)

                            // The user id key follows the tab: "following" for the follow list and
                            // "followers" otherwise.
                            followfollowerInfo.userId = user.getString(if (isFollow) "following" else "followers")
                            followfollowerInfo.userName = user.getString("user_name")
                            followfollowerInfo.imgUrl = user.getString("user_icon")
                            followfollowerInfo.imgType = user.getString("icon_type")
                            followfollowerInfo.userState = user.getString("user_login_status")
                            followfollowerInfo.followState = user.getBoolean("follow_flag")
                            followfollowerInfo.userType = user.getString("user_type")
                            followfollowerInfo.isPurchased = user.getString("is_purchased")
                            val coinCnt = user.getString("coin_cnt")
                            // A coin_cnt given as the string "null" becomes 0; any other value is
                            // parsed as an Int.
                            followfollowerInfo.coinCnt = if (coinCnt == "null") 0 else user.getString("coin_cnt").toInt()
                            followfollowerInfos!!.add(followfollowerInfo)

                        }
                        // A short page marks the end; with a page size of 10, a page of 7 rows
                        // sets isEnd so no further request is made.
                        if (jsonArray.length() < Paging.FOLLOW) {
                            isEnd = true;
                        }
                    }
                }
            }
        } catch (e: JSONException) {
            // Rows parsed before a malformed element remain in the list.
            e.printStackTrace()
        }
    }

    override fun onItemClick(o: Any, position: Int) {

    }

    /**
     * Each instance runs once, so reload creates a new one per request.
     */
    inner class FollowListGet : AsyncTask<Void, Void, String>(), OnItemClickListener {

        internal var json_url: String

        init {
            this.json_url = ""
        }

        /**
         * Returns the body, or null on a malformed URL or I/O error, which sends onPostExecute
         * down its error path.
         */
        override fun doInBackground(vararg voids: Void): String? {
            try {
                val json_url = URL(json_url)
                val connection = json_url.openConnection() as HttpURLConnection
                val inputStream = connection.inputStream
                val result = Utils.convertInputStreamToString(inputStream)
                // 通信を切断
                connection.disconnect()

                return result
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return null
        }

        override fun onPreExecute() {
            // Built on the UI thread just before the background work, so it captures page and
            // isFollow as they are at request time.
            this.json_url = (if (isFollow) ServerConfig.FOLLOW_LIST_URL else ServerConfig.FOLLOWER_LIST_URL) +
                    "id=" + UserDetailInfo.userId +
                    "&page=" + page.toString() +
                    "&blockList=" + UserDetailInfo.blockList
        }

        override fun onPostExecute(result: String?) {
            // The body is stored even when the fragment has lost its activity, but parsing is
            // skipped then.
            json_string = result
            if (activity == null) {
                return
            }
            if (json_string == null) {
                // Undoing the increment lets the same position retry the same page; a failed page
                // 2 returns to page 1, so position 9 triggers it again.
                if (page > 1) page--
                isLoading = false
                progressBar!!.visibility = View.GONE
                AlertView("通信エラー", "運営チームに問い合わせください。", null, arrayOf("確認"), null, context, AlertView.Style.Alert, this).show()
            } else {
                createFollowfollowerInfos()
                followFollowerAdapter!!.notifyDataSetChanged()
                // Clearing the flag after 200 ms keeps positions reported while the new rows bind
                // from starting another page request at once.
                Handler().postDelayed({ isLoading = false }, 200)
                progressBar!!.visibility = View.GONE
                // Re-enables the footer through MainActivity's shared instance once a response has
                // been applied.
                MainActivity.shared.setFooterEnable(true)
            }
        }

        override fun onItemClick(o: Any, position: Int) {

        }
    }
}

/*
 * Shows a paged list of users for one diary, fetched from a server in the background and appended
 * to a list adapter. onActivityCreated reads the "diaryId" argument, builds the adapter, wires the
 * views and listeners, then starts the first fetch. Each GetUserList task builds its URL from
 * diaryId and the current page, downloads the response off the main thread and stores it in the
 * shared userListResult field. That response is then parsed into UserListInfo rows and appended to
 * the adapter. Scrolling to the end of the loaded rows increments page and starts the next fetch,
 * with isLoading and preTotalItemCount guarding against repeated requests.
 */
package jp.ne.telronor.voice.ui.fragment

import android.app.Activity
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bigkoo.alertview.OnItemClickListener
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.LikeUserAdapter
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.UserListInfo
import jp.ne.telronor.voice.task.GoProfileTask
import jp.ne.telronor.voice.utils.Utils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LikeUserFragment: Fragment(), SwipeRefreshLayout.OnRefreshListener, OnItemClickListener {
    private var userList: ListView? = null
    private var progressBar: ProgressBar? = null
    private var userListAdapter: LikeUserAdapter? = null
    /**
     * Pages start at 1, and the scroll check assumes 10 rows per page, so page * 10 is the row
     * count at which the next page is requested.
     */
    private var page = 1
    private var isLoading: Boolean = false
    /**
     * Starts at -1 before any scroll-triggered load; a load records totalItemCount here so that a
     * later change in the total shows the new page has arrived.
     */
    private var preTotalItemCount = -1
    private var diaryId: String? = null

    companion object{
        /**
         * Kept in the companion object, so every instance shares it; onPostExecute writes it and
         * createUserListInfos reads it straight after, both on the main thread.
         */
        var userListResult = ""
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The fragment must be given arguments containing "diaryId" before this runs, or the !!
        // throws.
        diaryId = this.arguments!!.getString("diaryId")
        userListAdapter = LikeUserAdapter(context!!)
        initView()
        initListen()
        // The order matters: the adapter must exist before initView attaches it, and initView must
        // set progressBar before any fetch reaches onPostExecute.
        reload()
    }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_like_user, null)
    }


    override fun onRefresh() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {}

    private fun reload() {
        GetUserList().execute()
    }

    /**
     * Rows are built only when status is 100; any other status, or a body that is not valid JSON
     * (including the empty string left by a failed request), ends in an empty list, so nothing is
     * appended.
     */
    private fun createUserListInfos(): ArrayList<UserListInfo> {
        val list = java.util.ArrayList<UserListInfo>()
        try {
            val json = JSONObject(userListResult)
            //正常に読み込まれたかチェック
            if (json.getInt("status") == 100) {
                val jsonArray: JSONArray = json.getJSONArray("result")
                for (i in 0 until jsonArray.length()) {
                    val item:JSONObject = jsonArray.getJSONObject(i)
                    val userListInfo =
                        UserListInfo()
                    userListInfo.lastSenderImgUrl = item.getString("profile_img")
                    userListInfo.imgType = item.getString("icon_type")
                    userListInfo.lastSender = item.getString("profile_name")
                    userListInfo.timeElapsed = item.getString("last_login")
                    userListInfo.userId = item.getString("user_id")
                    userListInfo.userType = item.getString("user_type")
                    // A "null" string is mapped to 0, so "null" gives 0 and "15" gives 15.
                    userListInfo.coinCnt = (if ("null" == item.getString("coin_cnt")) "0" else item.getString("coin_cnt")).toInt()
                    userListInfo.isPurchased = item.getBoolean("is_purchased")
                    list.add(userListInfo)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return list
    }

    private fun createUserListAdapter() {
        // addAll appends, so each new page lands below the rows already shown instead of replacing
        // them.
        userListAdapter!!.addAll(createUserListInfos())
        userListAdapter!!.notifyDataSetChanged()
    }



    /**
     * onResumeメソッド
     */
    override fun onResume() {
        super.onResume()
    }

    /**
     * onPauseメソッド
     */
    override fun onPause() {
        super.onPause()
    }



    /**
     * 画面構成を初期化する
     */
    private fun initView() {
        // onActivityCreated runs after onCreateView, so the activity's hierarchy already contains
        // this fragment's inflated layout and these ids can be found through it.
        progressBar = activity!!.findViewById(R.id.progress_bar)
        progressBar!!.bringToFront()
        progressBar!!.visibility = View.GONE
        userList = activity!!.findViewById(R.id.user_list)
        if( activity != null ) {
            userList!!.setAdapter(userListAdapter)
        }

        userList!!.setOnScrollListener(object: AbsListView.OnScrollListener{
            override fun onScroll(
                absListView: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
                // While a load is pending, a change in the total row count means the page arrived,
                // so loading is cleared; if the total never changes, isLoading stays true.
                if (isLoading && preTotalItemCount != totalItemCount) {
                    isLoading = false
                }
                if (totalItemCount != 0 && !isLoading) {
                    // Example: with page 1 holding 10 rows, firstVisibleItem 3 plus
                    // visibleItemCount 7 equals 10, so page becomes 2 and reload fetches it; a
                    // page shorter than 10 rows means this sum never matches again.
                    if (firstVisibleItem + visibleItemCount == page * 10) {
                        progressBar!!.visibility = View.VISIBLE
                        isLoading = true
                        preTotalItemCount = totalItemCount
                        page ++
                        reload()
                    }
                }
            }

            override fun onScrollStateChanged(absListView: AbsListView, i: Int) {
            }
        })
    }

    /**
     * リスナーを初期化する
     */
    private fun initListen() {
        // リストのクリックイベント
        userList!!.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {

                // Only taps whose view id is lastSenderImg act; the UserListInfo is read from that
                // view's tag under the same id.
                when (view.id) {
                    R.id.lastSenderImg -> {
                        // アイコンがクリック
                        var info = view.getTag(R.id.lastSenderImg) as UserListInfo
                        GoProfileTask(activity as Activity, info.userType!!, info.userId!!).execute()
                    }
                }
            }
        })
    }

    override fun onItemClick(o: Any, position: Int) {

    }

    private inner class GetUserList: AsyncTask<Void, Void, String>(){
        internal var json_url: String = ""
        /**
         * Returns null when the URL is malformed or the connection or read fails.
         */
        override fun doInBackground(vararg voids: Void): String? {
            try {
                //apiを叩いて、Jsonをとる
                val connection = URL(this.json_url).openConnection() as HttpURLConnection
                val inputStream = connection.inputStream
                val s = Utils.convertInputStreamToString(inputStream)
                connection.disconnect()
                return s
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return null
        }

        override fun onPreExecute() {
            // onPreExecute runs on the main thread when execute is called, so the URL carries the
            // page value already incremented by the scroll listener.
            json_url = ServerConfig.GET_LIKE_USER + "diaryId=" + diaryId +
                    "&page=" + page
        }

        override fun onProgressUpdate(vararg values: Void?) {
            super.onProgressUpdate(*values)
        }

        override fun onPostExecute(result: String?) {
            // A failed request yields no result; treat it as an empty response
            userListResult = result ?: ""
            //adapterを作る
            createUserListAdapter()
            // Runs after every fetch, failed ones included, hiding the bar the scroll listener
            // showed.
            progressBar!!.visibility = View.INVISIBLE
        }
    }
}

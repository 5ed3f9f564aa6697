/*
 * Shows a paged list of reviews for the id passed in the intent, fetching further pages from the
 * server as the user scrolls. initView reads the intent extras and wires the list, adapter and
 * listeners, and then reload makes the first request. Each reload builds a URL from from, castId
 * and page, runs GetReviewTask, turns the reply into entries with createReviewInfos and appends
 * them to the adapter. The scroll listener uses isLoading and preTotalItemCount to request one
 * page at a time, and the next one only after the item count has grown.
 */
package jp.ne.telronor.voice.ui.activity

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AbsListView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.ligl.android.widget.iosdialog.IOSDialog
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.ReviewAdapter
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.ReviewInfo
import jp.ne.telronor.voice.task.GetReviewTask
import org.json.JSONException
import org.json.JSONObject

class ReviewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_review)

        // initView must run before reload, because reload's callback dereferences reviewAdapter
        // and progressBar with !!.
        initView()
        reload()
    }

    private var reviewCommentList: ListView? = null
    private var noData: TextView? = null
    private var toolbar: Toolbar? = null

    private var castId: String? = null
    private var from: String? = null

    private var reviewAdapter: ReviewAdapter? = null
    private var progressBar: ProgressBar? = null
    private var reviewInfo: ReviewInfo? = null
    private var isLoading: Boolean = false
    /**
     * One-based page number sent to the server; the scroll listener increments it before each
     * further reload.
     */
    private var page = 1
    /**
     * Item count recorded when the last page was requested; -1 means no page has been requested by
     * scrolling yet.
     */
    private var preTotalItemCount = -1

    private fun initView() {
        val intent = intent
        castId = intent.getStringExtra("id")
        from = intent.getStringExtra("from")
        reviewCommentList = findViewById(R.id.cast_review_list)
        progressBar = findViewById(R.id.progress_bar)
        noData = findViewById(R.id.no_review_data)

        reviewAdapter = ReviewAdapter(this)
        reviewCommentList!!.adapter = reviewAdapter

        initListen()
    }

    private fun reload() {
        // By Kotlin string concatenation, a missing extra appears as the text "null" in the query.
        val url = ServerConfig.GET_REVIEW_INFO + "from=" + from +
                "&uid=" + castId + "&page=" + page.toString()
        val task = GetReviewTask(url)
        task.setOnCallBack(object : GetReviewTask.CallBackTask() {
            override fun CallBack(result: String) {
                super.CallBack(result)
                val reviewInfos = createReviewInfos(result)
                // Entries are appended rather than replaced, so pages accumulate in order; an
                // empty or failed reply adds nothing.
                reviewAdapter!!.addAll(reviewInfos)
                reviewAdapter!!.notifyDataSetChanged()
                progressBar!!.visibility = View.INVISIBLE
            }
        })
        task.execute()
    }

    private fun initListen() {
        toolbar = findViewById(R.id.cast_review_toolbar)
        toolbar!!.setNavigationIcon(R.drawable.ic_btn_arrow_w)
        toolbar!!.setNavigationOnClickListener {
            finish()
        }
        reviewCommentList!!.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(absListView: AbsListView, i: Int) {

            }

            override fun onScroll(absListView: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                Log.i("scrolling", firstVisibleItem.toString())
                // A changed item count means the requested page has arrived, so the lock is
                // released; if a reply adds no items, isLoading stays true and no further page is
                // requested.
                if (isLoading && preTotalItemCount != totalItemCount) {
                    isLoading = false
                }
                // Load the next page once the end of the current page (10 items each) is visible
                if (totalItemCount != 0 && !isLoading && visibleItemCount + firstVisibleItem == page * 10) {
                    Log.i("scrolling", firstVisibleItem.toString())
                    // Example: on page 1 with items 3 to 9 visible, 3 + 7 equals 10, so page
                    // becomes 2 and reload fetches it; because the test is equality, a page
                    // shorter than 10 items keeps the sum below page * 10 and loading stops.
                    progressBar!!.visibility = View.VISIBLE
                    isLoading = true
                    preTotalItemCount = totalItemCount
                    page++
                    reload()
                }
            }
        })
    }

    /**
     * Status 100 with a non-empty result hides the no-data text and yields one entry per element;
     * status 60 or a null reply shows an alert; status 95 shows the no-data text only while the
     * adapter is empty, so already loaded reviews stay visible; any other status or a
     * JSONException returns an empty list.
     */
    private fun createReviewInfos(getReviewJson: String?): List<ReviewInfo> {
        val reviewInfos = ArrayList<ReviewInfo>()
        if (getReviewJson == null) {
            IOSDialog.Builder(this).run {
                setTitle(R.string.alert_title)
                setMessage(R.string.json_null)
                setPositiveButton(R.string.server_alert_confirm) { _, _ -> }
                show()
            }
        } else {
            try {
                Log.i("レビュー画面JSON", getReviewJson)
                val review = JSONObject(getReviewJson)
                val status = review.getInt("status")
                if (status == 100) {
                    val result = review.getJSONArray("result")
                    if (result.length() != 0) {
                        noData!!.visibility = View.INVISIBLE
                        for (i in 0 until result.length()) {
                            val mark = result.getJSONObject(i)
                            val evaluate = mark.getString("mark")
                            val reviewComments = mark.getString("review_text")
                            Log.i("evaluate", evaluate)
                            Log.i("reviewComments", reviewComments)
                            // The field is reassigned on each pass, so every list element is a
                            // distinct ReviewInfo.
                            reviewInfo = ReviewInfo()
                            reviewInfo!!.evaluate = evaluate
                            reviewInfo!!.reviewComments = reviewComments
                            reviewInfos.add(reviewInfo!!)
                        }
                    }
                } else if (status == 60) {
                    IOSDialog.Builder(this).run {
                        setTitle(R.string.alert_title)
                        setMessage(R.string.json_null)
                        setPositiveButton(R.string.server_alert_confirm) { _, _ -> }
                        show()
                    }
                } else if (status == 95 && reviewAdapter!!.count == 0) {
                    noData!!.visibility = View.VISIBLE
                    reviewCommentList!!.visibility = View.GONE
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return reviewInfos
    }
}

/*
 * Loads one cast's reviews page by page from the server and shows them in a StretchedListView.
 * onActivityCreated starts GetReviewTask and attaches a ReviewAdapter to the activity's
 * review_list. The task builds its URL from castId and page on the main thread and fetches the
 * body in the background. In onPostExecute it stores the body in getReviewJson and calls reload,
 * which parses it into reviewInfos and passes them to the adapter. incPage starts another fetch
 * using whatever value page holds at that moment.
 */
package jp.ne.telronor.voice.ui.fragment.castprofile

import android.annotation.SuppressLint
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.ligl.android.widget.iosdialog.IOSDialog
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.ReviewAdapter
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.ReviewInfo
import jp.ne.telronor.voice.ui.activity.ReviewActivity
import jp.ne.telronor.voice.ui.view.StretchedListView
import jp.ne.telronor.voice.utils.Utils
import org.json.JSONException
import org.json.JSONObject

@SuppressLint("ValidFragment")
class ReviewFragment(castId: String) : Fragment() {

    /**
     * Raw body of the last response; null when the request failed, and createReviewInfos then
     * shows a dialog instead of parsing.
     */
    private var getReviewJson: String? = null
    private var json_url: String? = null
    private var reviewInfo: ReviewInfo? = null
    private var reviewAdapter: ReviewAdapter? = null

    var reviewCommentList: StretchedListView? = null
    /**
     * @return the castId
     */
    /**
     * @param castId the castId to set
     */
    var castId: String

    /**
     * @return the page
     */
    /**
     * @param page the page to set
     */
    var page: Int = 1

    /**
     * @return the isEnd
     */
    /**
     * @param isEnd the isEnd to set
     */
    var isEnd: Boolean = false
    /**
     * True until the first response is parsed, so the placeholder entry for no reviews can appear
     * at most once.
     */
    private var isNone: Boolean = true

    /**
     * Cleared and refilled for each response, so it holds only the latest page's entries.
     */
    private val reviewInfos = ArrayList<ReviewInfo>()


    init {
        this.castId = castId
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_review, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The task starts before initView, but onPostExecute is posted to the main thread and
        // cannot run until this method returns, so reviewAdapter is set by then.
        GetReviewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

        initView()
    }

    private fun initView() {
        reviewCommentList = activity!!.findViewById(R.id.review_list)

        if(activity!=null) {
            // The cast requires the host to be a ReviewActivity; any other host throws
            // ClassCastException.
            reviewAdapter = ReviewAdapter(activity as ReviewActivity)
            reviewCommentList!!.adapter = reviewAdapter
        }
    }

    private fun reload() {
        // Runs on the main thread once the response has arrived and getReviewJson is set.
        reviewAdapter = createReviewAdapter()
    }

    /**
     * Reuses the adapter created in initView and returns it, so reload leaves reviewAdapter
     * pointing at the same object.
     */
    private fun createReviewAdapter(): ReviewAdapter {
        reviewInfos.clear()
        reviewAdapter!!.addAll(createReviewInfos())

        return reviewAdapter as ReviewAdapter
    }

    /**
     * 创建评论的data
     *
     * @return 评论data列表
     */
    private fun createReviewInfos(): List<ReviewInfo> {

        if (getReviewJson == null) {
            IOSDialog.Builder(context).setTitle(R.string.alert_title).setMessage(R.string.json_null)
                    .setPositiveButton(R.string.server_alert_confirm) { dialog, which -> }
                    .show()
        } else {
            try {
                val reviewJsonObj = JSONObject(getReviewJson!!)
                // The result array is read only when status equals 100; any other status returns
                // the list empty.
                if (reviewJsonObj.getInt("status") == 100) {
                    val resultObj = reviewJsonObj.getJSONArray("result")
                    val resultLen = resultObj.length()
                    // Example: if the first response has an empty result, one entry with evaluate
                    // "-1" and text "レビューなし" is added. If a later page is empty, isNone is already
                    // false, so nothing is added.
                    if (resultLen == 0 && isNone) {
                        val info = ReviewInfo()
                        info.evaluate = "-1"
                        info.reviewComments = "レビューなし"
                        reviewInfos.add(info)

                        isNone = false
                    } else {
                        isNone = false
                        // Each element must have mark and review_text. A missing key throws
                        // JSONException, which is caught below, and the entries added before it
                        // are kept.
                        for (i in 0 until resultObj.length()) {
                            val jsonObject = resultObj.getJSONObject(i)
                            val mark = jsonObject.getString("mark")
                            val reviewTextJudged = jsonObject.getString("review_text")

                            reviewInfo = ReviewInfo()
                            reviewInfo!!.evaluate = mark
                            reviewInfo!!.reviewComments = reviewTextJudged
                            reviewInfos.add(reviewInfo!!)
                        }
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
        return reviewInfos
    }

    /**
     * 获取评论并重新加载
     */
    fun incPage() {
        // Unlike the first fetch, this one runs on AsyncTask's default executor.
        GetReviewTask().execute()
    }

    private inner class GetReviewTask : AsyncTask<Void, Void, String>() {

        override fun doInBackground(vararg params: Void?): String? {
            try {
                // json_url was set in onPreExecute on the main thread before this runs.
                val url = URL(json_url)
                val con = url.openConnection() as HttpURLConnection

                //InputStreamを取得
                val `is` = con.inputStream
                // The body is read in full before disconnect is called.
                val result: String = Utils.convertInputStreamToString(`is`)

                con.disconnect()

                return result
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return null
        }

        override fun onPreExecute() {
            // Example: castId "12" and page 2 give GET_REVIEW_INFO followed by "uid=12&page=2", so
            // the base string must already end where a query can begin.
            json_url = ServerConfig.GET_REVIEW_INFO + "uid=" + castId + "&page=" + page.toString()
        }

        override fun onProgressUpdate(vararg values: Void?) {
            super.onProgressUpdate(*values)
        }

        override fun onPostExecute(result: String?) {
            // A null result from a failed request is stored too, which makes createReviewInfos
            // show the dialog.
            getReviewJson = result
            reload()
        }
    }

}

/*
 * Shows the signed-in user's coin history, either earned or spent depending on the boolean "isGet"
 * extra, and lets the user review the call partner behind a spent entry. onCreate sets the mode,
 * wires the views and starts GetCoinHisTask. The task's onPreExecute builds the URL,
 * doInBackground downloads the JSON and onPostExecute parses it into coinHisInfos and swaps in a
 * freshly filled adapter. Tapping a tagged row stores its position, callsid and partner id in
 * fields and opens ReviewDialogFragment, whose positive button calls onPositiveButtonClick, which
 * reads those same fields to post the review.
 */
package jp.ne.telronor.voice.ui.activity

import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.bigkoo.alertview.OnItemClickListener
import com.ligl.android.widget.iosdialog.IOSDialog

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.CoinHisAdapter
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.CoinHisInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.ReviewAddTask
import jp.ne.telronor.voice.ui.fragment.dialog.ReviewDialogFragment
import jp.ne.telronor.voice.utils.LogUtils
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONException
import org.json.JSONObject

class CoinHisActivity : BaseActivity(), ReviewDialogFragment.PositiveButtonListener {
    private var coinHisAdapter: CoinHisAdapter? = null
    private var coinHisList: ListView? = null
    private var coinHisCloseButton: ImageView? = null
    private var isGet: Boolean = false
    /**
     * Filled by createCoinHisInfos, which appends to it; onPositiveButtonClick indexes it by the
     * tapped row position.
     */
    private val coinHisInfos = ArrayList<CoinHisInfo>()
    private var callsid: String? = null
    private var yourId: String? = null
    private var json_string: String? = null
    private var json_url: String? = null
    private var noData: TextView? = null
    /**
     * Set on every row tap; onPositiveButtonClick dereferences it with !!, so it expects a prior
     * tap.
     */
    private var selectedReviewPos: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coin_his)
        // Read before initView, which picks the empty-state text from it.
        isGet = intent.getBooleanExtra("isGet", false)

        if (isGet) {
            val titleTextView = findViewById<TextView>(R.id.title)
            titleTextView.text = "コイン獲得履歴"
        }

        initView()
        initListen()

        // Until onPostExecute replaces it, the list shows the empty adapter created in initView.
        GetCoinHisTask().execute()
    }

    /**
     * Posts the review for the partner stored by showReviewPopup: sid is the current user, rid the
     * partner, tx the comment, m the star count as text. Status 100 is treated as success, which
     * sets the tapped entry's isReviewed to "1" and redraws the list; any other status shows the
     * server error alert.
     */
    override fun onPositiveButtonClick(dialogFragment: ReviewDialogFragment, starEvaluate: Int, comment: String) {
        val params = HashMap<String, String?>().apply {
            put("sid", UserDetailInfo.userId)
            put("rid", yourId)
            put("tx", comment)
            put("m", starEvaluate.toString())
            put("callsid", callsid)
        }

        val reviewAddTask = ReviewAddTask(params as HashMap<String, String>).apply {
            setOnCallBack(object : ReviewAddTask.CallBackTask() {
                override fun CallBack(status: Int) {
                    if (status == 100) {
                        IOSDialog.Builder(this@CoinHisActivity)
                                .setTitle(R.string.alert_title)
                                .setMessage(R.string.alert_review_completed)
                                .setPositiveButton(R.string.server_alert_confirm) { _, _ -> }
                                .show()
                        val coinHisInfo = coinHisInfos[selectedReviewPos!!]
                        coinHisInfo.isReviewed = "1"
                        coinHisAdapter!!.notifyDataSetChanged()
                    } else {
                        IOSDialog.Builder(this@CoinHisActivity)
                                .setTitle(R.string.alert_title)
                                .setMessage(R.string.server_error)
                                .setPositiveButton(R.string.server_alert_confirm) { _, _ -> }
                                .show()
                    }
                }
            })
        }
        reviewAddTask.execute(ServerConfig.SEND_REVIEW)
    }

    /**
     * Stores the ids before showing the dialog because the positive callback reads them from these
     * fields, not from the dialog.
     */
    fun showReviewPopup(callsid: String, yourId: String) {
        this.callsid = callsid
        this.yourId = yourId

        val reviewDialogFragment = ReviewDialogFragment.newInstance(null, 5, null)
        reviewDialogFragment.show(supportFragmentManager, ReviewDialogFragment::class.java.name)
    }

    private fun initView() {
        noData = findViewById(R.id.no_data)
        noData!!.visibility = View.GONE
        noData!!.text = if (isGet) "獲得履歴がありません。" else "利用履歴がありません。"
        coinHisCloseButton = findViewById(R.id.coin_his_toolbar_close_button)
        coinHisList = findViewById(R.id.coin_his_list)
        coinHisAdapter = CoinHisAdapter(this)
        coinHisList!!.adapter = coinHisAdapter

        // Only rows whose view carries a CoinHisInfo under the R.id.reviewing tag open the dialog,
        // and the ids come from that tagged object.
        coinHisList!!.setOnItemClickListener { _, view, position, _ ->
            selectedReviewPos = position
            if (view.getTag(R.id.reviewing) != null) {
                val coinHisInfo = view.getTag(R.id.reviewing) as CoinHisInfo

                callsid = coinHisInfo.callsid
                yourId = coinHisInfo.yourId

                showReviewPopup(callsid!!, yourId!!)
            }
        }
    }

    private fun initListen() {
        coinHisCloseButton!!.setOnClickListener { finish() }
    }

    /**
     * A new adapter is built for each load instead of reusing the one from initView.
     */
    private fun createCoinHisAdapter(): CoinHisAdapter {
        return CoinHisAdapter(this).apply {
            addAll(createCoinHisInfos())
        }
    }

    /**
     * Parses json_string into coinHisInfos and returns that same list. Any JSONException hides the
     * list and shows the no-data text, including the one thrown for the empty string
     * doInBackground returns on failure; entries parsed before the bad one remain. A status other
     * than 100 adds nothing.
     */
    private fun createCoinHisInfos(): ArrayList<CoinHisInfo> {
        try {
            val root = JSONObject(json_string)
            val status = root.getInt("status")
            LogUtils.d("ステタス$status")
            if (status == 100) {
                LogUtils.d("実行")
                val results = root.getJSONArray("result")
                LogUtils.d("結果$results")
                for (i in 0 until results.length()) {
                    val c = results.getJSONObject(i)
                    val coinHisInfo = CoinHisInfo().apply {
                        this.isGet = this@CoinHisActivity.isGet
                        this.coinUsedTime = c.getString("created_at")
                        this.coinUsedType = c.getString("event_type")
                        this.usedCoin = c.getInt("used_coin")
                        // used_point may be absent: getInt then throws, and usedPoint keeps
                        // CoinHisInfo's starting value instead of aborting the whole parse.
                        try {
                            this.usedPoint = c.getInt("used_point")
                        } catch (e: JSONException) {
                            /*ignore*/
                        }

                    }
                    // Earned entries carry only a reason text; spent entries carry the partner and
                    // call data the review flow needs, and a missing key here falls through to the
                    // outer catch.
                    if (isGet) {
                        coinHisInfo.reason = c.getString("text")
                    } else {
                        coinHisInfo.coinUsedUserName = c.getString("user_name")
                        coinHisInfo.isReviewed = c.getString("is_reviewed")
                        coinHisInfo.callsid = c.getString("callsid")
                        coinHisInfo.yourId = c.getString("target_user_id")
                    }
                    coinHisInfos.add(coinHisInfo)
                }
            }
        } catch (e: JSONException) {
            coinHisList!!.visibility = View.GONE
            noData!!.visibility = View.VISIBLE
        }
        return coinHisInfos
    }

    private inner class GetCoinHisTask : AsyncTask<Void, Void, String>(), OnItemClickListener {

        override fun onPreExecute() {
            // Example: with userId "42" in earned mode the query suffix is "id=42&is_get=1"; spent
            // mode sends is_get=0.
            json_url = "${ServerConfig.COIN_USED_INFO}id=${UserDetailInfo.userId}&is_get=${if (isGet) "1" else "0"}"
        }

        /**
         * Returns an empty string when the URL is malformed or the request fails.
         */
        override fun doInBackground(vararg voids: Void): String? {
            try {
                val url = URL(json_url)
                val conn = url.openConnection() as HttpURLConnection
                val inputStream = conn.inputStream
                val json_string = Utils.convertInputStreamToString(inputStream)
                conn.disconnect()
                return json_string

            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return ""
        }

        override fun onPostExecute(result: String) {
            json_string = result
            coinHisAdapter = createCoinHisAdapter()
            coinHisList!!.adapter = coinHisAdapter
        }

        override fun onItemClick(o: Any, position: Int) {}
    }

}

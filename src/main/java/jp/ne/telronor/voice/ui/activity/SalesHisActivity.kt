/*
 * Loads the sales history for the stored user id once, when the screen opens, and shows it in a
 * list. onCreate starts GetCastEarnHis, whose onPostExecute stores the reply and calls reload,
 * which swaps in a new SalesHisAdapter filled by createSalesHisInfos. Starting the task before
 * initView works because onPostExecute runs on the main thread after onCreate has returned, so the
 * views exist by then.
 */
package jp.ne.telronor.voice.ui.activity

import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.ligl.android.widget.iosdialog.IOSDialog
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.SalesHisAdapter
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.SalesHisInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.utils.Utils
import org.json.JSONException
import org.json.JSONObject

class SalesHisActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_his)

        GetCastEarnHis().execute()

        initView()
        initListen()
    }

    private var salesNoData: TextView? = null
    private var salesHisList: ListView? = null
    private var toolbar: Toolbar? = null

    private var json_url: String? = null
    private var getCastEarnHisJson: String? = null

    private var salesHisInfo: SalesHisInfo? = null
    /**
     * Shared list that createSalesHisInfos appends to and returns; it is never cleared, and this
     * same list object is what each new adapter receives.
     */
    private val salesHisInfos = ArrayList<SalesHisInfo>()
    private var salesHisAdapter: SalesHisAdapter? = null

    private inner class GetCastEarnHis : AsyncTask<Void, Void, String>() {
        override fun onPreExecute() {
            // Runs on the main thread before the background work, reading the user id from
            // UserDetailInfo.
            json_url = ServerConfig.GET_CAST_EARN_HIS +
                    "id=" + UserDetailInfo.userId
        }

        /**
         * Returns the response body as text; on a malformed URL or an I/O error it prints the
         * trace and returns null, which createSalesHisInfos then reports with an alert.
         */
        override fun doInBackground(vararg voids: Void): String? {
            try {
                val url = URL(json_url)
                val con = url.openConnection() as HttpURLConnection
                val stream = con.inputStream
                val strajson = Utils.convertInputStreamToString(stream)
                con.disconnect()
                return strajson
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return null
        }

        override fun onProgressUpdate(vararg values: Void) {
            super.onProgressUpdate(*values)
        }

        override fun onPostExecute(s: String?) {
            getCastEarnHisJson = s
            // reload replaces the adapter installed in initView with one built from this reply.
            reload()
        }
    }

    private fun initView() {
        salesNoData = findViewById(R.id.sales_no_data)
        salesNoData!!.visibility = View.GONE
        salesHisList = findViewById(R.id.sales_his_list)
        toolbar = findViewById(R.id.sales_his_toolbar)
        toolbar!!.setNavigationIcon(R.drawable.ic_btn_arrow_w)

        // Gives the list an empty adapter until the reply arrives.
        salesHisAdapter = SalesHisAdapter(this)
        salesHisList!!.adapter = salesHisAdapter
    }

    private fun initListen() {
        toolbar!!.setNavigationOnClickListener { finish() }
    }

    private fun reload() {
        salesHisAdapter = createSalesHisAdapter()
        salesHisList!!.adapter = salesHisAdapter
        salesHisList!!.visibility = View.VISIBLE
    }

    private fun createSalesHisAdapter(): SalesHisAdapter {
        val adapter = SalesHisAdapter(this)
        adapter.addAll(createSalesHisInfos())
        return adapter
    }

    /**
     * Status 100 adds one entry per element, passing user_name, used_coin, used_point, event_type
     * and created_at to SalesHisInfo in that order; status 60 or a null reply shows an alert;
     * status 95 hides the list and shows the no-data text; any other status or a JSONException
     * leaves the list as it was.
     */
    private fun createSalesHisInfos(): List<SalesHisInfo> {
        if (getCastEarnHisJson == null) {
            IOSDialog.Builder(this).run {
                setTitle(R.string.alert_title)
                setMessage(R.string.json_null)
                setPositiveButton(R.string.server_alert_confirm) { _, _ -> }
                show()
            }
        } else {
            try {
                val getCastEarnHis = JSONObject(getCastEarnHisJson!!)
                val status = getCastEarnHis.getInt("status")
                if (status == 100) {
                    val result = getCastEarnHis.getJSONArray("result")
                    for (i in 0 until result.length()) {
                        val group = result.getJSONObject(i)
                        val times = group.getString("created_at")
                        val user = group.getString("user_name")
                        val type = group.getString("event_type")
                        val profit = group.getString("used_coin")
                        val point = group.getString("used_point")
                        salesHisInfo = SalesHisInfo(user, profit, point, type, times)
                        salesHisInfos.add(salesHisInfo!!)
                    }
                } else if (status == 60) {
                    IOSDialog.Builder(this).run {
                        setTitle(R.string.alert_title)
                        setMessage(R.string.json_null)
                        setPositiveButton(R.string.server_alert_confirm) { _, _ -> }
                        show()
                    }
                } else if (status == 95) {
                    salesHisList!!.visibility = View.GONE
                    salesNoData!!.visibility = View.VISIBLE
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return salesHisInfos
    }
}

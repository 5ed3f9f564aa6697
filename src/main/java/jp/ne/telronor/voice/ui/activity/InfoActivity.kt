/*
 * Shows a list of notice titles and links fetched from the server for the current user. onCreate
 * builds the views and registers the list rebuild through reload, then starts GetNewsTask. The
 * task builds the request URL on the main thread, downloads the body in the background and stores
 * it in info_json_string. The rebuild then parses that JSON into NoticeInfo entries and swaps in a
 * fresh InfoAdapter. A null body, as after a network failure, shows an error dialog instead of
 * entries.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.ligl.android.widget.iosdialog.IOSDialog
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.InfoAdapter
import jp.ne.telronor.voice.config.AppConfig
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.NoticeInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.utils.Utils
import jp.ne.telronor.voice.utils.afterFinished
import org.json.JSONException
import org.json.JSONObject

class InfoActivity : BaseActivity() {
    private val noticeInfos = ArrayList<NoticeInfo>()
    private var newsList: ListView? = null
    private var infoAdapter: InfoAdapter? = null
    private var info_json_url: String? = null
    private var info_json_string: String? = null
    private var infoText: TextView? = null
    private var toolbar: Toolbar? = null
    /**
     * The task is created along with the activity. An AsyncTask can be executed only once, so each
     * InfoActivity instance fetches only once.
     */
    private val newsTask = GetNewsTask()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)

        initView()
        initListen()
        // The fetch starts after the rebuild is scheduled, and the rebuild waits for it.
        reload()
        newsTask.execute()
    }

    private fun initView() {
        infoText = findViewById<View>(R.id.info) as TextView?
        toolbar = findViewById<View>(R.id.info_toolbar) as Toolbar?
        toolbar!!.setNavigationIcon(R.drawable.ic_btn_arrow_w)

        // This first adapter stays empty, and reload hides the list until an adapter built from
        // the fetched data replaces it.
        newsList = findViewById<View>(R.id.news_list) as ListView?
        infoAdapter = InfoAdapter(this)
        newsList!!.adapter = infoAdapter
    }

    private fun initListen() {
        toolbar!!.setNavigationOnClickListener { finish() }
    }

    private fun reload() {
        newsList!!.visibility = View.GONE
        // The list stays hidden until the fetch has finished, then is rebuilt from what
        // info_json_string holds.
        newsTask.afterFinished {
            infoAdapter = createInfoAdapter()
            newsList!!.adapter = infoAdapter
            newsList!!.visibility = View.VISIBLE
        }
    }

    private fun createInfoAdapter(): InfoAdapter {
        val adapter = InfoAdapter(this)
        adapter.addAll(createNoticeInfos())
        return adapter
    }

    /**
     * Only a status of 100 fills the list, and any other status gives no entries and no dialog.
     * Each element of "result" needs string keys "title" and "url". A missing key throws
     * JSONException, which is logged, and the entries added before it are kept. Entries are
     * appended to the noticeInfos field, and that same list is returned.
     */
    private fun createNoticeInfos(): ArrayList<NoticeInfo> {
        try {
            if (info_json_string != null) {
                val jsonObject = JSONObject(info_json_string!!)
                val statusCode = jsonObject.getInt("status")
                if (statusCode == 100) {
                    val result = jsonObject.getJSONArray("result")
                    val count = result.length()
                    for (i in 0 until count) {
                        val object_w = result.getJSONObject(i)
                        val w_title = object_w.getString("title")
                        val w_url = object_w.getString("url")
                        val info = NoticeInfo(w_title, w_url)
                        noticeInfos.add(info)
                    }
                }
            } else {
                IOSDialog.Builder(this)
                    .setTitle(R.string.AlertTitleError)
                    .setMessage(R.string.AlertMsgError)
                    .setPositiveButton(R.string.server_alert_confirm) { dialog: DialogInterface?, which: Int -> }
                    .show()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return noticeInfos
    }

    private inner class GetNewsTask : AsyncTask<Void?, Void?, String?>() {
        override fun onProgressUpdate(vararg values: Void?) {
            super.onProgressUpdate(*values)
        }

        override fun onPreExecute() {
            // Runs on the main thread before doInBackground reads info_json_url. For example, with
            // userId 12 the appended query begins "id=12&os_type=", followed by the OS type and
            // "&cast_flg=" with the cast flag.
            val request: String = ServerConfig.GET_INFO + "id=" + UserDetailInfo.userId +
                    "&os_type=" + AppConfig.os_type +
                    "&cast_flg=" + UserDetailInfo.castFlag
            info_json_url = request
        }

        /**
         * Returns the whole response body as one string, or null when the URL is malformed or the
         * connection or read fails. A failure includes an HTTP error status, for which
         * getInputStream throws an IOException. A null result later makes createNoticeInfos show
         * the error dialog.
         */
        override fun doInBackground(vararg params: Void?): String? {
            try {
                // Creating an object of java.net.URL class by passing
                // the url in parameter.
                val httpConnection: HttpURLConnection =
                    URL(info_json_url).openConnection() as HttpURLConnection
                val `in`: InputStream = httpConnection.getInputStream()
                val data: String? = Utils.convertInputStreamToString(`in`)
                httpConnection.disconnect()
                return data
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return null
        }

        override fun onPostExecute(data: String?) {
            // Read by the rebuild in reload, which runs after this.
            info_json_string = data
        }
    }
}

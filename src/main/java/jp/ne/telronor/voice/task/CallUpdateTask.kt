/*
 * Fetches a call-update result for one call id with a GET and reports it through companion fields
 * rather than a return value. Callers set cid before execute. onPreExecute builds the URL from it
 * on the UI thread. doInBackground returns the raw body or null, and onPostExecute turns that into
 * status and isNoNetWork, which other code reads afterwards.
 */
package jp.ne.telronor.voice.task

import android.os.AsyncTask

import com.bigkoo.alertview.OnItemClickListener

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONException
import org.json.JSONObject

class CallUpdateTask : AsyncTask<Void, Void, String>(), OnItemClickListener {
    private var json_string: String? = null
    /**
     * lateinit: it is assigned only in onPreExecute, so doInBackground relies on AsyncTask running
     * that step first.
     */
    private lateinit var json_url: String

    override fun doInBackground(vararg params: Void?): String? {
        try {
            val url = URL(json_url)
            val huc = url.openConnection() as HttpURLConnection
            val respCode = huc.getResponseCode()
            if (respCode == 200) {
                val `is` = huc.inputStream
                val `object` = Utils.convertInputStreamToString(`is`)
                huc.disconnect()
                return `object`
            } else {
                isNoNetWork = true
            }
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }

    override fun onPreExecute() {
        // When cid is null, string concatenation inserts the text "null" instead of failing.
        json_url = ServerConfig.CALL_UPDATE+ "callid=" + cid
    }

    override fun onProgressUpdate(vararg values: Void?) {
        super.onProgressUpdate(*values)
    }

    override fun onPostExecute(result: String?) {
        this.json_string = result
        val json_string = this.json_string
        if (json_string == null) {
            // 101 marks that no body arrived: a non-200 reply, a bad URL and an I/O error all
            // reach this point as null.
            CallUpdateTask.status = 101
        } else {
            try {
                val jsonObject = JSONObject(json_string)
                // Only a body status of 100 sets status; any other value keeps the previous run's
                // status and sets isNoNetWork. A body that isn't JSON or lacks "status" changes
                // neither field.
                if (jsonObject.getInt("status") == 100) {
                    CallUpdateTask.status = 100
                    isNoNetWork = false
                } else {
                    isNoNetWork = true
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    override fun onItemClick(o: Any, position: Int) {}

    companion object {
        /**
         * These fields are shared across all instances, so a later run overwrites earlier results.
         */
        var isNoNetWork = false
        var status = 0
        var cid: String? = null
    }
}

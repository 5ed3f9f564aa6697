/*
 * Posts an optional JSON body to the fixed cast stand-by endpoint and, on success, copies the
 * returned stand_by value into CastManageInfo.castStatus. onPreExecute sets the URL on the main
 * thread before doInBackground reads it, so the caller cannot choose the URL and execute takes no
 * arguments. doInBackground returns the body only on HTTP 200 and null otherwise. onPostExecute
 * applies the value only when the body's status is 100. The raw response and the stand_by value
 * are also kept in companion fields shared by all instances.
 */
package jp.ne.telronor.voice.task

import android.os.AsyncTask
import com.bigkoo.alertview.OnItemClickListener
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.CastManageInfo
import jp.ne.telronor.voice.utils.Utils
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

class SetCastStandBy(_postData: Map<String, String>?) : AsyncTask<Void, Void, String>(), OnItemClickListener {
    private var json_url: String? = null
    internal var postData: JSONObject? = null

    init {
        if (_postData != null) {
            this.postData = JSONObject(_postData)
        }
    }

    /**
     * With a null postData, the POST is sent without writing a body.
     */
    override fun doInBackground(vararg voids: Void): String? {
        try {
            val url = URL(json_url)
            val con = url.openConnection() as HttpURLConnection
            con.doOutput = true
            con.requestMethod = "POST"
            if (postData != null) {
                val outputStream = con.outputStream
                val out = OutputStreamWriter(outputStream)
                out.write(postData!!.toString())
                out.flush()
            }
            val responseCode = con.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val stream = BufferedInputStream(con.inputStream)
                return Utils.convertInputStreamToString(stream)
            }

        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }

    override fun onPreExecute() {
        json_url = ServerConfig.CHANGE_CAST_STAND_BY //ネットワーク接続設定
    }

    override fun onProgressUpdate(vararg values: Void) {
        super.onProgressUpdate(*values)
    }

    override fun onPostExecute(result: String?) {
        json_string = result
        if (json_string != null) {
            try {
                val jsonObject = JSONObject(json_string)
                val status = jsonObject.getInt("status")
                // For example, {"status":100,"result":{"stand_by":1}} sets castStatus to 1. Any
                // other status, or a missing field that throws JSONException, leaves castStatus
                // unchanged.
                if (status == 100) {
                    val result_json = jsonObject.getJSONObject("result")
                    standBy = result_json.getInt("stand_by")
                    CastManageInfo.castStatus = standBy
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

    }

    /**
     * Required by OnItemClickListener; it does nothing.
     */
    override fun onItemClick(o: Any, position: Int) {}

    companion object {
        private var json_string: String? = null
        private var standBy: Int = 0
    }

}

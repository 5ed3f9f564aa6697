/*
 * Adds an entry to a blacklist by posting the given map as JSON to the URL passed to execute, then
 * confirms success to the user. doInBackground stores the integer "status" of a 200 JSON reply in
 * state. onPostExecute reads that field on the main thread once the background work has finished.
 * The task is also the listener for the alert it shows, and its click handler does nothing.
 */
package jp.ne.telronor.voice.task

import android.content.Context
import android.os.AsyncTask

import com.bigkoo.alertview.AlertView
import com.bigkoo.alertview.OnItemClickListener

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL

import jp.ne.telronor.voice.utils.Utils

import org.json.JSONException
import org.json.JSONObject

class BlackListAddTask(postData: Map<String, String>, private val context: Context?) : AsyncTask<String, Void, Void>(), OnItemClickListener {
    private var postData: JSONObject?
    private var state: Int = 0

    init {
        this.postData = JSONObject(postData)
    }

    override fun doInBackground(vararg strings: String): Void? {
        var url: URL? = null
        var con: HttpURLConnection? = null
        var writer: OutputStreamWriter? = null
        val body: InputStream

        try {
            try {
                url = URL(strings[0])
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }

            con = url!!.openConnection() as HttpURLConnection
            con.doInput = true
            con.doOutput = true
            con.requestMethod = "POST" // HTTPメソッド

            if (postData != null) {
                writer = OutputStreamWriter(con.outputStream)
                writer!!.write(postData!!.toString())
                writer.flush()
            }
            val responseCode = con.responseCode
            // A non-200 code or a caught exception leaves state at 0, so no alert is shown.
            if (responseCode == 200) {

                body = BufferedInputStream(con.inputStream)
                val result = Utils.convertInputStreamToString(body)
                // The reply must be a JSON object with an integer "status"; a parse failure is
                // caught and leaves state unchanged.
                var tmp = JSONObject(result)
                this.state = tmp.getInt("status")
            }
        } catch (e: ProtocolException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return null
    }

    // Only status 1 shows the confirmation alert, on the main thread. Any other value is kept in
    // state with no further action.
    override fun onPostExecute(result: Void?) {
        if (state == 1) {

            AlertView("警告", "ブラックリストに追加しました。", null, arrayOf("確認"), null, context, AlertView.Style.Alert, this).show()
        }
    }

    override fun onItemClick(o: Any, position: Int) {
    }
}

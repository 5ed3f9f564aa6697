/*
 * Sends a JSON-encoded string map by POST to the URL passed to execute and records the outcome
 * only in the shared companion status field, with no callback and no result value. doInBackground
 * zeroes status first. It then sets status from the body's "status" field on HTTP 200, or to the
 * HTTP code itself for 500, 502 and 503. Callers must read status after the task has finished,
 * since nothing here signals completion.
 */
package jp.ne.telronor.voice.task

import android.os.AsyncTask
import jp.ne.telronor.voice.utils.Utils
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL

class ReportAddTask(_postData: Map<String, String>) : AsyncTask<String, Void, Void>() {
    private var postData: JSONObject

    init {
        this.postData = JSONObject(_postData)
    }

    override fun doInBackground(vararg params: String): Void? {
        ReportAddTask.status = 0
        try {
            var url: URL? = null
            try {
                url = URL(params[0])
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }

            val con = url!!.openConnection() as HttpURLConnection
            con.doInput = true
            con.doOutput = true
            con.requestMethod = "POST"

            if (postData != null) {
                val outputStream = con.outputStream
                val out = OutputStreamWriter(outputStream)
                out.write(postData.toString())
                out.flush()
            }

            val statusCode = con.responseCode
            // For example, a 200 reply of {"status":100} sets status to 100 and a 503 sets 503,
            // while a 404 or an IOException leaves 0.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                val stream = BufferedInputStream(con.inputStream)
                val data = Utils.convertInputStreamToString(stream)
                // A 200 body without an integer "status" throws JSONException, which is caught
                // below, so status stays 0.
                ReportAddTask.status = JSONObject(data).getInt("status")
            } else if (statusCode == 500) {
                ReportAddTask.status = 500
            } else if (statusCode == 502) {
                ReportAddTask.status = 502
            } else if (statusCode == 503) {
                ReportAddTask.status = 503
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

    companion object {

        /**
         * Shared by every instance and reset to 0 when each request starts, so the last task to finish
         * decides what callers read.
         */
        var status: Int = 0
    }
}

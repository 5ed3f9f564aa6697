/*
 * Posts a map of edit fields as JSON to the URL given to execute and leaves the outcome in the
 * companion status. doInBackground resets status to 0 and writes the body. It then stores either
 * the body's "status" on HTTP 200 or the HTTP code itself. The task returns nothing, so callers
 * read status once it has finished.
 */
package jp.ne.telronor.voice.task

import android.os.AsyncTask

import java.io.BufferedInputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL

import jp.ne.telronor.voice.utils.Utils

import org.json.JSONException
import org.json.JSONObject

class CastInfoEditTask(postData: Map<String, String>) : AsyncTask<String, Void, Void>() {
    private var postData: JSONObject? = null

    companion object {
        var status = 0
    }

    init {

        // The map becomes a JSON object of string values; postData is therefore always non-null
        // after construction, and the body is always written.
        this.postData = JSONObject(postData)
    }

    override fun doInBackground(vararg params: String): Void? {
        // Reset first so that a run which throws before any status is known reports 0, for example
        // after an I/O error or a 200 body without "status".
        CastInfoEditTask.status = 0
        try {

            //接続 定義
            var url: URL? = null
            try {
                url = URL(params[0])
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }

            val conn = url!!.openConnection() as HttpURLConnection
            conn.doInput = true
            conn.doOutput = true
            conn.requestMethod = "POST"

            //POST_DATA書き込み
            if (postData != null) {
                val out = OutputStreamWriter(conn.outputStream)
                out.write(postData!!.toString())
                out.flush()
            }
            // Reading responseCode sends the request and blocks until the server replies.
            val httpStatusCode = conn.responseCode
            if (httpStatusCode == 200) {
                //入力処理
                val `in` = conn.inputStream
                val bis = BufferedInputStream(`in`)
                val response = Utils.convertInputStreamToString(bis)
                val jsonObject = JSONObject(response)
                // On 200 the body's "status" is used; 500, 502 and 503 are stored as-is; any other
                // code is stored as-is too.
                CastInfoEditTask.status = jsonObject.getInt("status")
            } else if (httpStatusCode == 500) {
                CastInfoEditTask.status = 500
            } else if (httpStatusCode == 502) {
                CastInfoEditTask.status = 502
            } else if (httpStatusCode == 503) {
                CastInfoEditTask.status = 503
            } else {
                CastInfoEditTask.status = httpStatusCode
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
}

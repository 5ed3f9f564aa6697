/*
 * Posts a JSON-encoded string map to the URL passed to execute and records an outcome code in the
 * shared companion status. On success it hands the parsed reply to a registered callback.
 * doInBackground returns the body only when the reply is HTTP 200 and its "status" field is an
 * integer; every other path returns an empty string. onPostExecute parses a non-empty result and
 * calls CallBack, so a callback set before completion sees only successful replies, while status
 * also records 500, 502 and 503.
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

class TagUpdataTask(_postData: Map<String, String>) : AsyncTask<String, Void, String>() {

    private var callbacktask: CallBackTask? = null
    private var postData: JSONObject

    init {
        this.postData = JSONObject(_postData)
    }

    override fun doInBackground(vararg params: String): String {
        // Reset first so that a failed or unlisted response never shows the previous request's
        // value.
        TagUpdataTask.status = 0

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
                val out = OutputStreamWriter(con.outputStream)
                out.write(postData.toString())
                out.flush()
            }
            val statusCode = con.responseCode

            if (statusCode == HttpURLConnection.HTTP_OK) {
                val stream = BufferedInputStream(con.inputStream)
                val data = Utils.convertInputStreamToString(stream)
                // On HTTP 200, status takes the body's "status" field.
                TagUpdataTask.status = JSONObject(data).getInt("status")
                // A body without an integer "status" throws before this return, so the caller gets
                // an empty string and status stays 0.
                return data
            } else if (statusCode == 500) {
                TagUpdataTask.status = 500
            } else if (statusCode == 502) {
                TagUpdataTask.status = 502
            } else if (statusCode == 503) {
                TagUpdataTask.status = 503
            }
        } catch (e: ProtocolException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // An empty result makes onPostExecute return before the callback, so failures never reach
        // it. Codes not listed above leave status at 0.
        return ""
    }

    override fun onPostExecute(result: String?) {
        try {
            // A non-JSON body is logged and does not reach the callback.
            if (result == null || result == "") {
                return
            }

            if (callbacktask == null) return
            // Parsing has its own try so that a malformed body is printed and the method returns.
            // The outer try has an empty finally and catches nothing.
            val jsonObject = try {
                JSONObject(result)
            } catch (e: JSONException) {
                e.printStackTrace()
                return
            }
            callbacktask!!.CallBack(jsonObject)
        } finally {
        }
    }

    //called back
    fun setOnCallBack(_cbj: CallBackTask) {
        callbacktask = _cbj
    }

    /**
     * Override CallBack to receive the parsed reply; the base version ignores it.
     */
    open class CallBackTask {

        @Throws(JSONException::class)
        open fun CallBack(result: JSONObject) {
        }
    }

    companion object {
        /**
         * Shared by all instances and reset at the start of each request.
         */
        var status: Int = 0
    }
}

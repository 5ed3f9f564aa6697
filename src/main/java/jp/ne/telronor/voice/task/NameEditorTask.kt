/*
 * Sends a JSON-encoded map by POST and exposes the outcome two ways: the shared status field and,
 * on success, a parsed JSONObject delivered to a callback. doInBackground first resets status to
 * 0, then returns the body on HTTP 200 and an empty string on every other path. onPostExecute
 * treats null and empty alike and parses the body again before calling CallBack on the UI thread.
 * status is written on the background thread before the result reaches onPostExecute.
 */
package jp.ne.telronor.voice.task

import android.os.AsyncTask
import android.util.Log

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

class NameEditorTask(postData: Map<String, String>) : AsyncTask<String, Void, String>() {


    open class CallBackTask {
        @Throws(JSONException::class)
        open fun CallBack(result: JSONObject) {} // need to override this
    }

    /**
     * Internal, so code in the same module can read or replace the body before execute.
     */
    internal var postData: JSONObject? = null

    init {
        this.postData = JSONObject(postData)
    }

    override fun doInBackground(vararg page: String): String? {
        // The reset makes a failed run read as 0 rather than as the previous run's value.
        NameEditorTask.status = 0

        try {

            var url:URL? = null
            try {
                url = URL(page[0])
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }

            val urlConnection = url!!.openConnection() as HttpURLConnection

            urlConnection.setDoInput(true)
            urlConnection.setDoOutput(true)
            urlConnection.requestMethod = "POST"

            if (postData != null) {
                val writer = OutputStreamWriter(urlConnection.getOutputStream())
                writer.write(postData!!.toString())
                writer.flush()
            }

            val statusCode = urlConnection.responseCode

            // The body's status on 200, and 500, 502 and 503, are recorded in the shared status;
            // other non-200 codes leave it at 0.
            if (statusCode == 200) {
                val inputStream = BufferedInputStream(urlConnection.inputStream)
                val result = Utils.convertInputStreamToString(inputStream)
                Log.i("キャスト名前変更", "" + "キャスト名前変更レスボンス" + result)
                // If the body has no integer "status", getInt throws, status stays 0, and the
                // method returns "" so no callback runs.
                NameEditorTask.status = JSONObject(result).getInt("status")
                return result
            } else if (statusCode == 500) {
                NameEditorTask.status = 500
            } else if (statusCode == 502) {
                NameEditorTask.status = 502
            } else if (statusCode == 503) {
                NameEditorTask.status = 503

            }
        } catch (e: ProtocolException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // An empty string, not null, marks failure here; onPostExecute checks for both.
        return ""
    }


    @Throws(JSONException::class)
    override fun onPostExecute(result: String?) {
        if (result != null && result != "") {
            // With no callback set, the result is dropped before any parsing.
            if (callbacktask == null) {
                return
            }

            val r: JSONObject
            try {
                // Parsed a second time because doInBackground returns only text; a parse failure
                // here drops the result without calling CallBack.
                r = JSONObject(result)
            } catch (e: JSONException) {
                e.printStackTrace()
                return
            }
            callbacktask!!.CallBack(r)
        }
    }

    private var callbacktask: CallBackTask? = null

    fun setOnCallBack(_cbj: CallBackTask) {
        callbacktask = _cbj
    }

    companion object {

        /**
         * Shared by every instance; it holds the outcome of the last run.
         */
        var status: Int = 0
    }
}

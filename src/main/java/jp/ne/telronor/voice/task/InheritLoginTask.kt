/*
 * Posts a JSON body to the URL passed to execute and exposes the server's reply both as the task
 * result and through the companion fields status, message and result, which all instances share.
 * On HTTP 200 those fields take the response's "status", "message" and "result" values, and the
 * "result" object is returned. On any other code, status becomes 10 and message becomes empty.
 * onPostExecute passes the returned object to the callback registered with setOnCallBack, or null
 * after a non-200 reply or an exception.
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
import jp.ne.telronor.voice.utils.LogUtils
import jp.ne.telronor.voice.utils.Utils
import org.json.JSONException
import org.json.JSONObject

class InheritLoginTask(postData: Map<String, String>) : AsyncTask<String, String, JSONObject>() {

    private var callbacktask: CallBackTask? = null

    private var postData: JSONObject? = null

    init {
        this.postData = JSONObject(postData)
        LogUtils.outd(TAG, "InheritLoginTask-Api", "引き継ぎ-----PostData", "${this.postData}")
    }

    /**
     * status is not reset at the start, so after an exception the companion fields keep whatever
     * an earlier run or a partial parse left in them.
     */
    override fun doInBackground(vararg params: String): JSONObject? {
        try {
            var url: URL? = null
            try {
                url = URL(params[0])
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }

            LogUtils.outd(TAG, "InheritLoginTask-Api", "引き継ぎ-----Request", "" + params[0])

            val urlConnection = url!!.openConnection() as HttpURLConnection
            urlConnection.doInput = true
            urlConnection.doOutput = true
            urlConnection.requestMethod = "POST"

            if (this.postData != null) {
                val wr = OutputStreamWriter(urlConnection.outputStream)
                wr.write(this.postData!!.toString())
                wr.flush()
            }

            val responseCode = urlConnection.responseCode
            LogUtils.outd(TAG, "InheritLoginTask-Api", "引き継ぎ-----HttpStatusCode", "" + responseCode)

            if (responseCode == 200) {
                val data = urlConnection.inputStream
                val bis = BufferedInputStream(data)
                val json = Utils.convertInputStreamToString(bis)
                val resultJson = JSONObject(json)

                // The fields are set in order, so a reply missing "message" updates status, keeps
                // the earlier message and result, and the JSONException makes the task return
                // null.
                InheritLoginTask.status = resultJson.getInt("status")
                message = resultJson.getString("message")
                result = resultJson.getJSONObject("result")
                return result
            } else {
                // Any non-200 code, such as 404 or 500, is collapsed to status 10, and the HTTP
                // code itself is only logged; result is left untouched.
                InheritLoginTask.status = 10
                message = ""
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

    /**
     * This parameter shadows the companion result; null here means a non-200 reply or an
     * exception.
     */
    override fun onPostExecute(result: JSONObject?) {
        callbacktask!!.CallBack(result)
    }

    fun setOnCallBack(_cbj: CallBackTask) {
        callbacktask = _cbj
    }

    open class CallBackTask {
        open fun CallBack(result: JSONObject?) {}
    }

    companion object {
        private var TAG = "InheritLoginTask"

        var status: Int = 0

        var message: String? = null

        var result: JSONObject? = null
    }
}

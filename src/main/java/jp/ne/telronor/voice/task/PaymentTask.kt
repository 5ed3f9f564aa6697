/*
 * Posts a map of string fields as a JSON body to the URL given as the first execute argument on a
 * background thread. It then hands the parsed JSON reply to a registered callback on the main
 * thread. doInBackground returns either the raw response body or a fixed fallback object with
 * purchase_status -1, and onPostExecute parses that string and calls CallBackTask.CallBack.
 * setOnCallBack must be called before the task finishes, because onPostExecute reads the callback
 * only at that moment and drops the result if none is set.
 */
package jp.ne.telronor.voice.task

import android.os.AsyncTask
import jp.ne.telronor.voice.utils.LogUtils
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

class PaymentTask(_postData: Map<String, String>) : AsyncTask<String, String, String>() {
    private var callbacktask: CallBackTask? = null
    internal var postData: JSONObject? = null

    init {
        this.postData = JSONObject(_postData)
        LogUtils.outd(TAG, "PaymentTask-Api", "課金登録-----PostData", "" + this.postData!!)
    }

    override fun doInBackground(vararg params: String): String {
        try {
            var ret = ""
            var url: URL? = null
            try {
                url = URL(params[0])
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }
            LogUtils.outd(TAG, "PaymentTask-Api", "課金登録-----Request", params[0] + "")
            val con = url!!.openConnection() as HttpURLConnection
            con.doInput = true
            con.doOutput = true
            con.requestMethod = "POST"

            if (postData != null) {
                val outputStream = con.outputStream
                val out = OutputStreamWriter(outputStream)
                out.write(postData!!.toString())
                out.flush()
            }

            val statusCode = con.responseCode
            LogUtils.outd(TAG, "PaymentTask-Api", "課金登録-----statusCode", statusCode.toString() + "")
            // Both branches read the body the same way. For codes of 400 and above,
            // HttpURLConnection's inputStream throws IOException, so those replies end in the
            // catch below and produce the fallback JSON.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                val stream = BufferedInputStream(con.inputStream)
                ret = Utils.convertInputStreamToString(stream)
            } else {
                val stream = BufferedInputStream(con.inputStream)
                ret = Utils.convertInputStreamToString(stream)
            }

            return ret
        } catch (e: ProtocolException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // Reached only after a ProtocolException or IOException. The fallback is valid JSON, so
        // the callback still runs and receives purchase_status -1.
        return "{\"purchase_status\":-1}"
    }

    override fun onPostExecute(result: String?) {
        try {
            // An empty string skips the callback. A body that is not JSON throws JSONException,
            // which is printed, so the callback is not called.
            if (result != null && result != "") {
                if (callbacktask == null) return
                val jsonObject = JSONObject(result)
                callbacktask!!.CallBack(jsonObject)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } finally {
        }
    }

    //called back
    fun setOnCallBack(_cbj: CallBackTask) {
        callbacktask = _cbj
    }

    /**
     * Callers subclass this and override CallBack; the base version ignores the reply.
     */
    open class CallBackTask {

        @Throws(JSONException::class)
        open fun CallBack(result: JSONObject) {
        }
    }

    companion object {

        private var TAG = "PaymentTask"
    }
}

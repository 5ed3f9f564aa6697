/*
 * Fetches the given API URL with a default GET and hands the "result" object to the registered
 * callback on the main thread, but only when the response's "status" is 100. doInBackground
 * returns the raw body text, or null on any network failure. onPostExecute does the parsing, so
 * JSON errors surface there and are logged under "log_tag". Any other status produces no callback
 * at all.
 */
package jp.ne.telronor.voice.task

import android.os.AsyncTask
import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import jp.ne.telronor.voice.utils.Utils
import org.json.JSONException
import org.json.JSONObject

class IncomingInfoGetTask(
                                                                                             internal var api: String) : AsyncTask<Void, Void, String>() {
    private var callbacktask: CallBackTask? = null
    @Override
    override fun onPreExecute() {}

    @Override
    override fun doInBackground(vararg voids: Void?): String? {
        var data: String? = null
        try {
            val url = URL(api)
            val con = url.openConnection() as HttpURLConnection
            // getInputStream throws an IOException for HTTP error codes of 400 and above, so those
            // also end in a null result.
            val stream: InputStream = con.getInputStream()
            data = Utils.convertInputStreamToString(stream)
            con.disconnect()
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return data
    }

    @Override
    override fun onPostExecute(result: String?) {
        // No response body when the request failed
        if (result == null) return
        try {
            val json = JSONObject(result)
            val status = json.getInt("status")
            if (status == 100) {
                val jo: JSONObject = json.getJSONObject("result")
                callbacktask!!.CallBack(jo)
            }
        } catch (e: Exception) {
            Log.e("log_tag", "the Error parsing data " + e.toString())
        }
    }

    fun setOnCallBack(_cbj: CallBackTask) {
        callbacktask = _cbj
    }

    open class CallBackTask {
        @Throws(JSONException::class)
        open fun CallBack(result: JSONObject) {}
    }
}

/*
 * Posts a JSON-encoded string map to the URL passed to execute and reports one integer to a
 * registered callback on the main thread. doInBackground stores the HTTP code in the per-instance
 * state field and, when the code is 200, replaces it with the body's "status" value. onPostExecute
 * then passes state to CallBack. The companion status field is never written here, so results
 * arrive only through the callback, which must be set before the task finishes.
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

class ReviewAddTask(postData: HashMap<String, String>) : AsyncTask<String, Void, Void>() {
    private var postData: JSONObject
    private var state: Int = 0
    private var callbacktask: CallBackTask? = null

    init {
        this.postData = JSONObject(postData)
    }


    override fun doInBackground(vararg params: String): Void? {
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
            // state keeps the raw HTTP code for replies other than 200, so a 500 reaches the
            // callback as 500. If the request fails before this line, state stays 0.
            state = con.responseCode
            if (state == HttpURLConnection.HTTP_OK) {
                val stream = BufferedInputStream(con.inputStream)
                val data = Utils.convertInputStreamToString(stream)
                // A 200 body without an integer "status" throws JSONException, and the callback
                // then gets 200.
                state = JSONObject(data).getInt("status")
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

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)

        if (callbacktask == null) return
        callbacktask!!.CallBack(state)
    }

    fun setOnCallBack(_cbj: CallBackTask) {
        callbacktask = _cbj
    }

    open class CallBackTask {

        open fun CallBack(result: Int) {}
    }

    companion object {
        var status: Int = 0
    }
}

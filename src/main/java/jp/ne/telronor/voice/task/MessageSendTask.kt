/*
 * Posts a JSON-encoded map to the URL given to execute and hands the raw response body to a
 * callback on the UI thread. doInBackground returns the body only for HTTP 200 and null otherwise.
 * onPostExecute passes on only non-null results, so a failure never reaches the callback.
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

import org.json.JSONObject

class MessageSendTask(postData: Map<String, String>) : AsyncTask<String, Void, String>() {


    open class CallBackTask {
        open fun CallBack(result: String) {} // need to override this
    }

    private var postData: JSONObject? = null


    init {
        // The map is converted once here, so later changes to the caller's map are not sent.
        this.postData = JSONObject(postData)
    }

    override fun doInBackground(vararg page: String): String? {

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

            if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream = BufferedInputStream(urlConnection.inputStream)
                return Utils.convertInputStreamToString(inputStream)
            }

        } catch (e: ProtocolException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }


    override fun onPostExecute(result: String?) {
        // The callback is dereferenced with !!, so setOnCallBack must be called before execute
        // whenever a 200 reply can arrive.
        if (result != null) callbacktask!!.CallBack(result)
    }

    // variable for callback
    private var callbacktask: CallBackTask? = null

    fun setOnCallBack(_cbj: CallBackTask) {
        callbacktask = _cbj
    }

    companion object {
        var status: Int = 0
    }

}

/*
 * Posts a map of fields as one JSON object to the URL passed to execute, on a background thread.
 * It only logs the HTTP status and hands nothing back to the caller.
 */
package jp.ne.telronor.voice.task

import android.os.AsyncTask
import jp.ne.telronor.voice.utils.LogUtils
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

class AddActionHistoryTask(postData: Map<String, String?>) : AsyncTask<String, Void, Void>() {
    private var postData: JSONObject? = null

    /**
     * コンストラクタ
     *
     * @param postData
     */
    init {
        // The map is turned into JSON once, at construction, so later changes to the caller's map
        // are not sent.
        this.postData = JSONObject(postData)
        LogUtils.outd(TAG, "AddActionHistoryTask-Api", "-----PostData", "" + this.postData!!)
    }

    override fun doInBackground(vararg params: String): Void? {
        try {

            var url: URL? = null
            try {
                // Only the first execute argument is read, and it is used as the endpoint URL.
                url = URL(params[0])
            } catch (e1: MalformedURLException) {
                e1.printStackTrace()
            }
            LogUtils.outd(TAG, "AddActionHistoryTask-Api", "-----Request", "" + params[0])
            val urlConnection = url!!.openConnection() as HttpURLConnection
            urlConnection.setDoInput(true)
            urlConnection.setDoOutput(true)
            urlConnection.setRequestMethod("POST")
            if (postData != null) {
                // The body is the JSON text written with the platform default charset. Reading
                // responseCode below is what sends the request and waits for the reply.
                val out = OutputStreamWriter(urlConnection.outputStream)
                out.write(postData!!.toString())
                out.flush()
            }
            val httpStatusCode = urlConnection.responseCode

            LogUtils.outd(TAG, "AddActionHistoryTask-Api", "-----HttpStatusCode", "" + httpStatusCode)

        } catch (e2: Exception) {
            e2.printStackTrace()
        }

        // The result type is Void, so onPostExecute gets null whatever happened and callers cannot
        // learn the outcome.
        return null
    }

    companion object {
        var result: JSONObject? = null
        var status: Int = 0
        var message: String? = null
        private var TAG = "AddActionHistoryTask"
    }
}

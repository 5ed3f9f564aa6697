/*
 * Sends a JSON-encoded map to the URL given to execute by POST, with no result and no callback.
 * The response code is logged, and a 200 body is read and then discarded, so the caller cannot
 * learn the outcome. Any exception while building or sending the request is caught by the single
 * Exception handler and printed.
 */
package jp.ne.telronor.voice.task

import android.os.AsyncTask

import java.io.BufferedInputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import jp.ne.telronor.voice.utils.LogUtils
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONObject

class NotifyFollowersTask(postData: Map<String, String>?) : AsyncTask<String, Void, Void>() {
    internal var postData: JSONObject? = null

    init {
        if (postData != null) {
            this.postData = JSONObject(postData)
            // The body is logged only when a map was given; with a null map the POST is sent
            // without a body.
            LogUtils.outd(TAG, "NotifyFollowersTask-Api", "通知-----PostData", "" + this.postData!!)
        }
    }

    override fun doInBackground(vararg urls: String): Void? {

        try {

            var url:URL? = null
            try {
                url = URL(urls[0])
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }

            LogUtils.outd(TAG, "NotifyFollowersTask-Api", "通知-----Request", "" + urls[0])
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

            LogUtils.outd(TAG, "NotifyFollowersTask-Api", "通知-----statusCode", "" + statusCode)
            if (statusCode == 200) {
                val inputStream = BufferedInputStream(urlConnection.inputStream)
                // The returned text is discarded; only the read itself takes place.
                Utils.convertInputStreamToString(inputStream)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    companion object {
        private var TAG = "NotifyFollowersTask"
    }

}

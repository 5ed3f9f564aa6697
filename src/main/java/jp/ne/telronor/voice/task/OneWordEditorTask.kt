/*
 * Posts a JSON-encoded map and records the result only in the shared companion status, with no
 * callback or return value. On HTTP 200 the body's integer "status" is stored, and 500, 502 and
 * 503 are stored as those codes. Every other code leaves status as it was. status is not reset at
 * the start, so reading it after a failed run can show the previous run's value.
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

class OneWordEditorTask(postData: Map<String, String>) : AsyncTask<String, Void, Void>() {
    /**
     * Internal, so same-module code can replace the body before execute.
     */
    internal var postData: JSONObject? = null


    init {
        this.postData = JSONObject(postData)
    }

    override fun doInBackground(vararg page: String): Void? {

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

            if (statusCode == HttpURLConnection.HTTP_OK) {
                val inputStream = BufferedInputStream(urlConnection.inputStream)
                val result = Utils.convertInputStreamToString(inputStream)
                val res = JSONObject(result)
                // A body without an integer "status" throws JSONException, which the catch below
                // handles, leaving status unchanged.
                OneWordEditorTask.status = res.getInt("status")
            } else if (statusCode == 500) {
                OneWordEditorTask.status = 500
            } else if (statusCode == 502) {
                OneWordEditorTask.status = 502
            } else if (statusCode == 503) {
                OneWordEditorTask.status = 503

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

    companion object {
        /**
         * Shared by every instance, starts at 0, and is written from the background thread.
         */
        var status: Int = 0
    }
}

/*
 * Posts a JSON body to the URL passed to execute and records the outcome only in the shared
 * companion status, with no callback and no result. On HTTP 200, status takes the response's
 * "status" value. HTTP 500, 502 and 503 are copied into status directly, so this one field holds
 * either an API status or one of those HTTP codes. status is never reset at the start of a run, so
 * any other HTTP code or an exception leaves the value from the previous run.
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

class IntroEditorTask(postData: Map<String, String>) : AsyncTask<String, Void, Void>() {

    /**
     * Unlike the private bodies of the other tasks, this one is internal, so code in the same
     * module can replace it before execute.
     */
    internal var postData: JSONObject? = null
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

            val urlConnection = url!!.openConnection() as HttpURLConnection
            urlConnection.doInput = true
            urlConnection.doOutput = true
            urlConnection.requestMethod = "POST"

            if (this.postData != null) {
                val writer = OutputStreamWriter(urlConnection.outputStream)
                writer.write(this.postData!!.toString())
                writer.flush()
            }
            val status = urlConnection.responseCode
            if (status == 200) {
                val data = urlConnection.inputStream
                val bis = BufferedInputStream(data)
                val json = Utils.convertInputStreamToString(bis)
                val resultJson = JSONObject(json)

                IntroEditorTask.status = resultJson.getInt("status")
            } else {
                // For example, 502 sets status to 502, while 404 or 401 matches no branch and
                // leaves status unchanged.
                when (status) {
                    500 -> {
                        IntroEditorTask.status = 500
                    }
                    502 -> {
                        IntroEditorTask.status = 502
                    }
                    503 -> {
                        IntroEditorTask.status = 503
                    }
                }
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
        var status: Int = 0
    }
}

/*
 * Posts a JSON body to a URL on a background thread and hands a filename taken from the JSON reply
 * to a registered callback. The constructor turns the map into a JSON object, doInBackground sends
 * it and returns the raw response body, and onPostExecute parses that body on the UI thread.
 * Callers must call setOnCallBack before execute. The status and filename values live in the
 * companion object, so every instance shares them.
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

import org.json.JSONObject

class VoiceSendTask(postData: Map<String, String>) : AsyncTask<String, Void?, String>() {
    /**
     * Override CallBack to receive the extracted filename, or "" when the reply's status is not
     * 100.
     */
    open class CallBackTask {
        open fun CallBack(result: String) {
            // Overridden by callers to receive the filename
        }
    }

    fun setOnCallBack(_cbj: CallBackTask) {
        callbacktask = _cbj
    }

    private var callbacktask: CallBackTask? = null
    private var postData: JSONObject? = null
    override fun doInBackground(vararg params: String): String {
        // Resets the shared status, which later holds the HTTP code and then the JSON status.
        VoiceSendTask.status = 0
        var temp = ""
        return try {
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
            if (postData != null) {
                val writer = OutputStreamWriter(urlConnection.outputStream)
                writer.write(postData.toString())
                writer.flush()
            }
            val statusCode = urlConnection.responseCode
            VoiceSendTask.status = statusCode
            // Any code other than 200 returns "", which later fails to parse as JSON, so the
            // callback is not reached.
            if (statusCode == 200) {
                // Create an InputStream in order to extract the response object
                val `in` = BufferedInputStream(urlConnection.inputStream)
                temp = Utils.convertInputStreamToString(`in`)
            } else {
                temp = ""
            }
            temp
        } catch (e: ProtocolException) {
            e.printStackTrace()
            ""
        } catch (e: IOException) {
            e.printStackTrace()
            ""
        }
    }

    override fun onPostExecute(result: String) {
        try {
            val json_data = JSONObject(result)
            VoiceSendTask.status = json_data.getInt("status")
            // For example, {"status":100,"filename":"a.wav"} gives "a.wav",
            // {"status":100,"result":"x"} gives "x", and any other status gives "".
            if (json_data.getInt("status") == 100) {
                if (json_data.has("filename")) {
                    filename = json_data.getString("filename")
                } else {
                    filename = json_data.getString("result")
                }
            } else {
                filename = ""
            }
            // Throws if setOnCallBack was never called, and the catch below only logs that.
            callbacktask!!.CallBack(filename)
        } catch (e: Exception) {
            Log.e("log_tag", "the Error parsing data $e")
        }
    }

    companion object {
        var status = 0
        var filename = ""
    }

    init {
        this.postData = JSONObject(postData)
    }
}

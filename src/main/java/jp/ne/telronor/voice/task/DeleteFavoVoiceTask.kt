/*
 * Asks the server to delete one voice by appending "voice_id=" and the constructor's voiceId to
 * ServerConfig.DELETE_VOICE. On success it notifies the callback and shows an alert in the given
 * context. The request runs in doInBackground and the JSON is judged in onPostExecute on the UI
 * thread. Any arguments passed to execute are ignored.
 */
package jp.ne.telronor.voice.task

import android.content.Context
import android.os.AsyncTask
import android.util.Log

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.utils.AlertUtil
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONObject

class DeleteFavoVoiceTask(internal var context: Context, internal var voiceId: String) : AsyncTask<String, Void, String>() {
    private var callbacktask: CallBackTask? = null
    override fun onPreExecute() {

    }
    open class CallBackTask {
        open fun CallBack(result: String) {}
    }

    /**
     * The URL is built from fields only, so params is unused.
     */
    override fun doInBackground(vararg params: String): String {
        var stringJSON: String = ""
        var url: URL
        var inputStream: InputStream

        try {
            val targeURL = ServerConfig.DELETE_VOICE + "voice_id=" + voiceId
            url = URL(targeURL)
            val httpUrlConnection = url.openConnection() as HttpURLConnection
            inputStream = httpUrlConnection.inputStream
            stringJSON = Utils.convertInputStreamToString(inputStream)
            httpUrlConnection.disconnect()

        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // On any failure this is an empty string, which JSONObject in onPostExecute rejects.
        return stringJSON
    }

    override fun onPostExecute(result: String) {
        try {
            val jsonObj = JSONObject(result)
            val statusCode = jsonObj.getInt("status")

            // The callback fires before the alert, so setOnCallBack must be called first. If it
            // was not, the !! throws before the alert is built, and the catch only logs it.
            if (statusCode == 100) {
                callbacktask!!.CallBack("success")
                val builder = AlertUtil.showAlert(context, "", "ボイスを削除しました。")
                builder.show()
            }

        } catch (e: Exception) {
            // Parse errors and a missing "status" end here with just a log line. Any status other
            // than 100 shows nothing at all.
            Log.e("log_tag", "the Error parsing data " + e.toString())
        }

    }
    fun setOnCallBack(_cbj: CallBackTask) {
        callbacktask = _cbj
    }
}

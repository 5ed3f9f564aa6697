/*
 * Downloads the voice list for UserDetailInfo.userId and passes the body to the CallBackTask
 * registered through setOnCallBack, which must be called before the task finishes. The callback
 * runs on the main thread in onPostExecute.
 */
package jp.ne.telronor.voice.task

import android.os.AsyncTask
import android.util.Log

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.utils.Utils

class GetFavoVoiceTask : AsyncTask<String, Void, String>() {
    private var callbacktask: CallBackTask? = null

    override fun onPreExecute() {

    }

    /**
     * The execute() arguments are ignored; the URL is built here from the user_id parameter
     * instead of in onPreExecute.
     */
    override fun doInBackground(vararg params: String): String {

        // Download Json data from url
        val json = ""
        try {

            val json_url = ServerConfig.GET_VOICE + "user_id=" + UserDetailInfo.userId
            val url = URL(json_url)
            val httpURLConnection = url
                .openConnection() as HttpURLConnection
            val inputStream = httpURLConnection.inputStream
            val json_string = Utils
                .convertInputStreamToString(inputStream)

            httpURLConnection.disconnect()
            return json_string
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // Returned after a caught error, so the callback still runs but receives "" rather than
        // null.
        return json
    }

    override fun onPostExecute(result: String) {

        try {
            // Any exception, including the NullPointerException from a missing setOnCallBack, is
            // caught and logged under "log_tag" instead of crashing.
            callbacktask!!.CallBack(result)

        } catch (e: Exception) {
            Log.e("log_tag", "the Error parsing data " + e.toString())
        }

    }

    fun setOnCallBack(_cbj: CallBackTask) {
        callbacktask = _cbj
    }

    open class CallBackTask {
        open fun CallBack(result: String) {}

    }
}

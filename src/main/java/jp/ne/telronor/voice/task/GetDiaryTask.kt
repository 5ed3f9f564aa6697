/*
 * Fetches diary data from the URL passed to the constructor and delivers the raw body to the
 * registered CallBackTask on the main thread. The background step saves the body in json_string,
 * and onPostExecute forwards that field.
 */
package jp.ne.telronor.voice.task

import android.os.AsyncTask

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import jp.ne.telronor.voice.utils.Utils

class GetDiaryTask(internal var api: String) : AsyncTask<Void, Void, String>() {
    private var callbacktask: CallBackTask? = null
    /**
     * Written by doInBackground and read by onPostExecute, which relies on AsyncTask making
     * background writes visible to the main thread.
     */
    internal var json_string: String? = null

    /**
     * The default CallBack does nothing, so a subclass must override it to use the result.
     */
    open class CallBackTask {

        open fun CallBack(result: String) {

        }
    }

    override fun onPreExecute() {

    }

    override fun doInBackground(vararg arg0: Void): String? {

        try {

            val json_url = api
            val url = URL(json_url)
            val httpURLConnection = url
                .openConnection() as HttpURLConnection
            val inputStream = httpURLConnection.inputStream
            json_string = Utils
                .convertInputStreamToString(inputStream)
            httpURLConnection.disconnect()
            return json_string

        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    override fun onProgressUpdate(vararg values: Void?) {
        super.onProgressUpdate(*values)

    }

    override fun onPostExecute(result: String?) {
        // setOnCallBack must be called first. If the request failed, the callback is not invoked.
        val body = json_string ?: return
        callbacktask!!.CallBack(body)
    }

    fun setOnCallBack(_cbj: CallBackTask) {
        callbacktask = _cbj
    }
}

/*
 * Runs a GET against the URL given in the constructor and hands the response body to a
 * caller-supplied CallBackTask. The body is stored in json_string on the background thread.
 * onPostExecute reads that field rather than its result argument and calls the callback on the
 * main thread.
 */
package jp.ne.telronor.voice.task

import android.os.AsyncTask

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import jp.ne.telronor.voice.utils.Utils

class GetDataTask(internal var api: String) : AsyncTask<Void, Void, String>() {
    private var callbacktask: CallBackTask? = null
    /**
     * Stays null when the download fails, which is how onPostExecute decides to skip the callback.
     */
    internal var json_string: String? = null

    /**
     * Callers subclass this and override CallBack; the base implementation ignores the body.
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
            // An invalid api string throws MalformedURLException here and is caught below.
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
        // Requires setOnCallBack before the task finishes; if it is missing, !! throws
        // NullPointerException on the main thread. A failed request delivers no callback.
        val body = json_string ?: return
        callbacktask!!.CallBack(body)
    }

    fun setOnCallBack(_cbj: CallBackTask) {
        callbacktask = _cbj
    }
}

/*
 * Sends a GET to the URL given at construction and passes the raw reply text to a callback on the
 * UI thread. doInBackground stores the body in json_string and returns it. onPostExecute forwards
 * it to the CallBackTask set through setOnCallBack.
 */
package jp.ne.telronor.voice.task

import android.os.AsyncTask

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import jp.ne.telronor.voice.utils.Utils

class CheckAuthTask(internal var api: String) : AsyncTask<Void, Void, String>() {
    internal var json_string: String? = null
    private var callbacktask: CallBackTask? = null

    override fun doInBackground(vararg params: Void?): String? {
        try {
            val url = URL(api)
            val huc = url.openConnection() as HttpURLConnection
            // The response code is not checked: inputStream throws IOException on an error status,
            // so the body stays null and the callback is skipped.
            val `is` = huc.inputStream
            json_string = Utils.convertInputStreamToString(`is`)
            huc.disconnect()
            return json_string
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }

    override fun onPreExecute() {

    }

    override fun onPostExecute(result: String?) {
        // Reads the field rather than result; setOnCallBack must have been called. Nothing is
        // passed on when the body is null.
        json_string?.let { callbacktask!!.CallBack(it) }
    }

    open class CallBackTask {
        open fun CallBack(result: String) {}
    }

    fun setOnCallBack(_cbj: CallBackTask) {
        callbacktask = _cbj
    }
}

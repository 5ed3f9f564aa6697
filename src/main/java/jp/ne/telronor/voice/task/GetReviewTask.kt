/*
 * Runs a GET on the URL given at construction on a background thread, keeps the response body as
 * text, and hands it to a caller-supplied CallBackTask on the main thread. The caller subclasses
 * CallBackTask, overrides CallBack, registers it with setOnCallBack and then calls execute, after
 * which doInBackground fills json_string and onPostExecute reads it.
 */
package jp.ne.telronor.voice.task

import android.os.AsyncTask

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import jp.ne.telronor.voice.utils.Utils

class GetReviewTask(
        internal var api: String ) :AsyncTask<Void, Void, String>() {

    /**
     * Written on the worker thread and read in onPostExecute; it stays null when the URL is
     * malformed or the read throws, and then the callback never runs.
     */
    internal var json_string: String? = null
    private var callbacktask: CallBackTask? = null

    override fun onPreExecute() {

    }

    override fun doInBackground(vararg params: Void): String? {

        try {
            val url = URL(api)
            var connection = url.openConnection() as HttpURLConnection

            var inputStream = connection .inputStream

            json_string = Utils.convertInputStreamToString(inputStream)

            connection.disconnect()

            return json_string
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }

    override fun onProgressUpdate(vararg values: Void) {
        super.onProgressUpdate(*values)
    }

    override fun onPostExecute(result: String?) {


        // setOnCallBack must be called before execute. The stored json_string is passed on, not
        // the result argument; nothing is passed on when the request failed.
        json_string?.let { callbacktask!!.CallBack(it) }
    }

    open class CallBackTask {
        open fun CallBack(result: String) {

        }
    }

    fun setOnCallBack(_cbj: CallBackTask) {
        callbacktask = _cbj
    }
}

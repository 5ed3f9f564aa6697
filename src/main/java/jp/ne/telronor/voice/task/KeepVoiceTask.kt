/*
 * Issues a GET to the URL given to the constructor, ignoring the execute arguments, then reports
 * "success" to the registered callback whatever the outcome. The body is read but only returned to
 * onPostExecute, which discards it.
 */
package jp.ne.telronor.voice.task

import android.os.AsyncTask
import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import jp.ne.telronor.voice.utils.Utils

class KeepVoiceTask( private val jsonUrl: String) : AsyncTask<String, Void, String>() {
    private var callbacktask: CallBackTask? = null
    @Override
    override fun doInBackground(vararg params: String?): String {

        // Starts empty so that a failed request still returns a non-null string, matching the
        // non-null onPostExecute parameter.
        var data: String = ""
        try {
            val url = URL(jsonUrl)
            val con = url.openConnection() as HttpURLConnection
            val stream: InputStream = con.getInputStream()
            data = Utils.convertInputStreamToString(stream)
            con.disconnect()
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return data
    }

    @Override
    protected override fun onPreExecute() {

    }

    @Override
    override fun onPostExecute(result: String) {
        try {
            // The same literal is passed whether data is empty or not; the callback never receives
            // the body.
            callbacktask!!.CallBack("success")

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

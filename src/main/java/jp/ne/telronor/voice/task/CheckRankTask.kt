/*
 * Fetches JSON from the URL given to the constructor on a background thread, then on the main
 * thread passes the result's "rankup_data" string to the registered CallBackTask. setOnCallBack
 * must be called before execute, because onPostExecute reaches the callback through !!.
 */
package jp.ne.telronor.voice.task

import android.os.AsyncTask

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import jp.ne.telronor.voice.utils.Utils

import org.json.JSONObject

class CheckRankTask(private val jsonUrl: String) : AsyncTask<Void, Void, String>() {
    private var callbacktask: CallBackTask? = null

    override fun onPreExecute() {

    }
    open class CallBackTask {
        open fun CallBack(result: String) {}
    }

    /**
     * A malformed URL or an I/O failure is only logged, so the result is an empty string rather
     * than null.
     */
    override fun doInBackground(vararg params: Void): String {
        var stringJSON: String = ""
        try {
            val url = URL(jsonUrl)
            val httpUrlConnection = url.openConnection() as HttpURLConnection
            val inputStream = httpUrlConnection.inputStream
            stringJSON = Utils.convertInputStreamToString(inputStream)
            httpUrlConnection.disconnect()
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return stringJSON
    }

    override fun onPostExecute(result: String) {
        try {
            // An empty or non-JSON body makes JSONObject throw. So does a missing key. The catch
            // below swallows these, and a status other than 100 also skips the callback, so the
            // caller is never told about a failure.
            val json = JSONObject(result)
            if (json.getInt("status") == 100) {
                val jsonObject = json.getJSONObject("result")
                val rankUp = jsonObject.getString("rankup_data")
                callbacktask!!.CallBack(rankUp)
            }
        } catch (e: Exception) {
        }

    }

    fun setOnCallBack(_cbj: CallBackTask) {
        callbacktask = _cbj
    }

}

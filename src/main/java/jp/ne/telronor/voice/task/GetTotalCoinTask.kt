/*
 * Fetches the signed-in user's coin total from the server and hands the reply's result object to a
 * registered CallBackTask. onPreExecute builds the URL from ServerConfig.GET_COIN_TOTAL and
 * UserDetailInfo.userId, doInBackground reads the body as text, and onPostExecute parses it as
 * JSON on the main thread. The callback must be set with setOnCallBack before execute.
 */
package jp.ne.telronor.voice.task

import android.os.AsyncTask

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONException
import org.json.JSONObject

class GetTotalCoinTask : AsyncTask<Void, JSONObject, String>() {
    private var callbacktask: CallBackTask? = null
    /**
     * Assigned in onPreExecute, which AsyncTask runs before doInBackground, so it is set by the
     * time it is read.
     */
    private lateinit var json_url: String
    override fun doInBackground(vararg voids: Void): String? {
        try {
            val url = URL(json_url)
            val connection = url.openConnection() as HttpURLConnection
            val inputStream = connection.inputStream
            val json_string = Utils.convertInputStreamToString(inputStream)
            connection.disconnect()
            return json_string
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    override fun onPreExecute() {
        json_url = ServerConfig.GET_COIN_TOTAL + "id=" + UserDetailInfo.userId
    }

    override fun onPostExecute(result: String?) {
        if (result != null) {
            try {
                val json = JSONObject(result)
                val nowStatus = json.getInt("status")
                // Only status 100 reaches the callback; any other status, a null body or a JSON
                // parse failure ends silently with no call.
                if (nowStatus == 100) {
                    val info = json.getJSONObject("result")
                    callbacktask!!.CallBack(info)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    open class CallBackTask {

        @Throws(JSONException::class)
        open fun CallBack(result: JSONObject) {

        }
    }

    fun setOnCallBack(_cbj: CallBackTask) {
        callbacktask = _cbj
    }
}

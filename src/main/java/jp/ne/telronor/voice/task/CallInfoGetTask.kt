/*
 * Retrieves call information for the current user with a GET and delivers the "result" object of
 * the response to a registered callback. The URL is built in onPreExecute from
 * ServerConfig.CALL_INFO and UserDetailInfo.userId. doInBackground then reads the body of a 200
 * response and returns null for other codes or caught exceptions. The connection is kept in a
 * field so that the finally block can disconnect it after the read.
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

class CallInfoGetTask : AsyncTask<Void, JSONObject, String>() {
    private var json_url: String? = null
    private var httpURLConnection: HttpURLConnection? = null
    private var callbacktask: CallBackTask? = null

    open class CallBackTask {
        @Throws(JSONException::class)
        open fun CallBack(result: JSONObject) {}
    }

    override fun doInBackground(vararg voids: Void): String? {
        try {
            val url = URL(json_url)
            httpURLConnection = url.openConnection() as HttpURLConnection

            if (httpURLConnection!!.responseCode == 200) {
                val `is` = httpURLConnection!!.inputStream
                return Utils.convertInputStreamToString(`is`)

            } else {
                return null
            }
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            httpURLConnection!!.disconnect()//通信終了
        }
        return null
    }

    override fun onPreExecute() {

        json_url = ServerConfig.CALL_INFO + "id=" + UserDetailInfo.userId
    }

    override fun onPostExecute(result: String?) {
        // doInBackground returns null when the request fails
        if (result == null) {
            return
        }
        try {

            val json = JSONObject(result)
            val state = json.getInt("status")
            // Only status 100 passes the nested "result" object on, and any other status is
            // dropped without a call. A missing "result" throws JSONException, which is caught.
            if (state == 100) {
                val category = json.getJSONObject("result")
                callbacktask!!.CallBack(category)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun setOnCallBack(_cbj: CallBackTask) {
        callbacktask = _cbj
    }

}

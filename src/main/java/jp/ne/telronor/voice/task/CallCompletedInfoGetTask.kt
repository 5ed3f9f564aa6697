/*
 * Fetches call-result details for the call id cid with a GET and passes the parsed JSON object to
 * a registered callback. onPreExecute builds the query URL on the main thread from
 * ServerConfig.CALL_RESULT_INFO, cid and UserDetailInfo.castFlag. The flag is therefore read when
 * execute is called, not when the task is constructed. doInBackground returns the raw body, or an
 * empty string after a caught exception.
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

class CallCompletedInfoGetTask(internal val cid: String) : AsyncTask<Void, JSONObject, String>() {
    private var json_url: String? = null
    private var callbacktask: CallBackTask? = null

    open class CallBackTask {
        @Throws(JSONException::class)
        open fun CallBack(result: JSONObject) {}
    }

    override fun doInBackground(vararg voids: Void): String {
        var res: String = ""
        try {
            val url = URL(json_url)
            val con = url.openConnection() as HttpURLConnection

            val `in` = con.inputStream
            res = Utils.convertInputStreamToString(`in`)
            con.disconnect()
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return res

    }

    override fun onPreExecute() {

        json_url = ServerConfig.CALL_RESULT_INFO + "cid=" + cid + "&cast_flg=" + UserDetailInfo.castFlag

    }

    override fun onPostExecute(result: String) {
        try {

            // An empty or non-JSON result raises JSONException here; it is caught, so the callback
            // is not called.
            val json = JSONObject(result)
            callbacktask!!.CallBack(json)

        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun setOnCallBack(_cbj: CallBackTask) {
        callbacktask = _cbj
    }

}

/*
 * Queries the login status of the user id given at construction and routes the parsed reply to one
 * of two callbacks. The URL is built in onPreExecute from ServerConfig.LOGIN_STATUS, the body is
 * fetched in doInBackground, and onPostExecute decides: status 100 sends the whole reply object to
 * the success callback, and anything else goes to the failed callback. Both callbacks are optional
 * and are set through setOnCallBack and setFailedCallback before execute.
 */
package jp.ne.telronor.voice.task

import android.os.AsyncTask

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONException
import org.json.JSONObject

class GetUserStatusTask(userID:String?): AsyncTask<Void, Void, String>() {
    private var callbacktask: CallBackTask? = null
    private var callbackFailed:CallBackTask?=null
    private var getStatusResult: String? = null
    private lateinit var getStatusUrl: String
    private var userId: String? = userID
    override fun doInBackground(vararg voids: Void): String?{
        try {
            val url = URL(getStatusUrl)
            val connection = url.openConnection() as HttpURLConnection
            val inputStream = connection.inputStream
            val result = Utils.convertInputStreamToString(inputStream)
            connection.disconnect()

            return result
        }catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    override fun onPreExecute() {
        getStatusUrl = ServerConfig.LOGIN_STATUS + "id=" + userId
    }

    override fun onPostExecute(result: String?) {
        this.getStatusResult = result
        var info: JSONObject
        if (this.getStatusResult != null) {
            try {
                info = JSONObject(this.getStatusResult)
                val nowStatus = info.getInt("status")
                if (nowStatus == 100) {
                    if(this.callbacktask!=null){
                        callbacktask!!.CallBack(info)
                    }
                } else{
                    if(this.callbackFailed!=null){
                        callbackFailed?.CallBack(info)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                if(this.callbackFailed!=null){
                    // For example, a body that is plain HTML, or one without a status key, fails
                    // in JSONObject or getInt and ends up here.
                    callbackFailed?.CallBack(JSONObject().put("error",true))
                }
            }
        }else{
            if(this.callbackFailed!=null){
                callbackFailed?.CallBack(JSONObject().put("error",true))
            }
        }
    }

    open class CallBackTask {
        @Throws(JSONException::class)
        open fun CallBack(result: JSONObject){

        }
    }

    fun setOnCallBack(_cbj: CallBackTask) {
        callbacktask = _cbj
    }

    fun setFailedCallback(_cbj: CallBackTask){
        callbackFailed = _cbj
    }
}

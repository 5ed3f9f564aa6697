/*
 * Posts a JSON-encoded map to the URL passed to execute and reports through an optional callback
 * whether the server accepted it. The constructor converts the map to a JSONObject once.
 * doInBackground writes it as the request body and, on HTTP 200, reads the body and stores its
 * "status" in a companion field that all instances share. It calls CallBack(true) only when that
 * value is 100. A non-200 reply, or a protocol, IO or JSON exception, each calls CallBack(false).
 * setOnCallBack must be called before execute for the callback to fire.
 */
package jp.ne.telronor.voice.task

import android.os.AsyncTask

import java.io.BufferedInputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL

import jp.ne.telronor.voice.utils.LogUtils
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONException
import org.json.JSONObject

class LoginFlgUpdateTask(postData: Map<String, String>?) : AsyncTask<String, Void, String>() {

    /**
     * Null when the constructor got a null map; then the POST goes out with no body.
     */
    private var postData: JSONObject? = null

    init {
        if (postData != null) {
            this.postData = JSONObject(postData)
            LogUtils.outd(TAG, "LoginFlgUpdateTask-Api", "LoginFlag更新-----PostData", "" + this.postData!!)
        } else {
            LogUtils.outd(TAG, "LoginFlgUpdateTask-Api", "LoginFlag更新-----PostData = null", "" + this.postData)
        }
    }

    /**
     * Has a no-op CallBack, so a caller overrides only what it needs. It is invoked from
     * doInBackground, so overrides run on the background thread, not the UI thread.
     */
    open class CallBackTask {
        open fun CallBack(result: Boolean) {} // need to override this
    }

    override fun doInBackground(vararg page: String): String? {
        try {
            var url:URL? = null
            try {
                // Only page[0] is used as the endpoint; any further arguments are ignored.
                url = URL(page[0])
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }

            LogUtils.outd(TAG, "LoginFlgUpdateTask-Api", "LoginFlag更新-----Request", "" + page[0])
            val urlConnection = url!!.openConnection() as HttpURLConnection

            urlConnection.setDoInput(true)
            urlConnection.setDoOutput(true)
            urlConnection.requestMethod = "POST"

            if (postData != null) {
                val writer = OutputStreamWriter(urlConnection.getOutputStream())
                writer.write(postData!!.toString())
                writer.flush()
            }

            // Reading responseCode sends the request and waits for the reply; only 200 goes on to
            // parsing.
            if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream = BufferedInputStream(urlConnection.inputStream)
                val result = Utils.convertInputStreamToString(inputStream)
                // getInt throws JSONException if the body lacks an integer "status"; the JSON
                // catch below then reports false.
                LoginFlgUpdateTask.status = JSONObject(result).getInt("status")
                if (LoginFlgUpdateTask.status == 100) {
                    LogUtils.outd(TAG, "LoginFlgUpdateTask-Api", "LoginFlag更新（成功）-----ApiStatus: ", "" + LoginFlgUpdateTask.status)
                    if (callbacktask != null) {
                        callbacktask!!.CallBack(true)
                    }
                } else {
                    LogUtils.outd(TAG, "LoginFlgUpdateTask-Api", "LoginFlag更新（失敗）-----ApiStatus: ", "" + LoginFlgUpdateTask.status)
                    if (callbacktask != null) {
                        callbacktask!!.CallBack(false)
                    }
                }
                LogUtils.outd(TAG, "LoginFlgUpdateTask-Api", "LoginFlag更新-----Response: ", "" + result)

                return result

            } else {
                LogUtils.outd(TAG, "LoginFlgUpdateTask-Api", "LoginFlag更新（失敗）-----HttpStatusCode: ", "" + LoginFlgUpdateTask.status)
                if (callbacktask != null) {
                    callbacktask!!.CallBack(false)
                }
            }

        } catch (e: ProtocolException) {
            e.printStackTrace()
            if (callbacktask != null) {
                callbacktask!!.CallBack(false)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            if (callbacktask != null) {
                callbacktask!!.CallBack(false)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            if (callbacktask != null) {
                callbacktask!!.CallBack(false)
            }
        }

        return null
    }

    /**
     * Read inside doInBackground, so it must be set before execute to take effect.
     */
    private var callbacktask: CallBackTask? = null

    fun setOnCallBack(_cbj: CallBackTask) {
        callbacktask = _cbj
    }

    companion object {
        private var TAG = "LoginFlgUpdateTask"

        /**
         * Starts at 1000000 and keeps that value until a 200 reply is parsed. It is not reset per
         * run, so it reflects the latest parsed reply from any instance.
         */
        var status = 1000000
    }
}

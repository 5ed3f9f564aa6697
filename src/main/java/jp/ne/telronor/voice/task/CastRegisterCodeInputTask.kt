/*
 * Posts a cast code as JSON to the URL given to execute and hands a successful reply to a
 * registered callback on the UI thread. doInBackground returns the raw body on HTTP 200 and an
 * empty string otherwise. It also stores 500, 502 and 503 in the companion status. onPostExecute
 * parses a non-empty result and calls CallBack. setOnCallBack must be called before the task
 * finishes, or the reply is dropped.
 */
package jp.ne.telronor.voice.task

import android.os.AsyncTask
import android.util.Log

import java.io.BufferedInputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL

import jp.ne.telronor.voice.utils.Utils

import org.json.JSONException
import org.json.JSONObject

class CastRegisterCodeInputTask(postData: Map<String, String>) : AsyncTask<String, Void, String>() {
    private var callbacktask: CallBackTask? = null
    private var postData: JSONObject? = null

    companion object {
        /**
         * This task never resets status, so a value from an earlier failed run remains after a
         * later success.
         */
        var status = 0
    }

    init {
        this.postData = JSONObject(postData)
    }


    override fun doInBackground(vararg params: String): String? {
        try {
            //接続 定義
            var url: URL? = null
            try {
                url = URL(params[0])
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }

            val conn = url!!.openConnection() as HttpURLConnection
            conn.doInput = true
            conn.doOutput = true
            conn.requestMethod = "POST"

            //POST_DATA書き込み
            if (postData != null) {
                val out = OutputStreamWriter(conn.outputStream)
                out.write(postData!!.toString())
                out.flush()
            }
            val httpStatusCode = conn.responseCode
            if (httpStatusCode == 200) {
                //入力処理
                val `in` = conn.inputStream
                val bis = BufferedInputStream(`in`)
                val response = Utils.convertInputStreamToString(bis)

                // The whole body is logged before it is returned.
                Log.i("キャストコード入力する", "キャストコード入力した結果" + response)
                return response

            } else if (httpStatusCode == 500) {
                CastRegisterCodeInputTask.status = 500
            } else if (httpStatusCode == 502) {
                CastRegisterCodeInputTask.status = 502
            } else if (httpStatusCode == 503) {
                CastRegisterCodeInputTask.status = 503
            } else {
                Log.i("キャストコード入力する", "キャストコード入力した結果" + "" + httpStatusCode)
            }
        } catch (e: ProtocolException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Every failure path returns "" rather than null, and onPostExecute handles "" the same
        // way it handles null.
        return ""
    }

    override fun onPostExecute(result: String?) {
        if (result != null && result != "") {
            if (callbacktask == null) return
            try {
                // A body that isn't a JSON object throws JSONException here and is only printed. A
                // JSONException thrown by the callback itself is caught the same way.
                val jsonElement = JSONObject(result)
                callbacktask!!.CallBack(jsonElement)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Callers subclass this and override CallBack; the default does nothing.
     */
    open class CallBackTask {
        @Throws(JSONException::class)
        open fun CallBack(result: JSONObject) {}
    }

    fun setOnCallBack(_cbj: CallBackTask) {
        callbacktask = _cbj
    }


}

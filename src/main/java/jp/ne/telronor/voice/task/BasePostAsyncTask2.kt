/*
 * Posts postData as JSON to api in the background and routes the reply to one of two callbacks by
 * the numeric "status" field of the response. A failed request yields null. Null, non-JSON text or
 * a missing "status" all reach the failure callback with a null argument. A status equal to
 * Flags.Status.Success.value goes to the success callback, and any other status goes to the
 * failure callback with the full JSON. setCallBack registers both callbacks and should run before
 * execute.
 */
package jp.ne.telronor.voice.task

import android.content.Context
import android.os.AsyncTask

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL

import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONException
import org.json.JSONObject

class BasePostAsyncTask2(var context: Context, postData: Map<String, Any>?, internal var api: String?) : AsyncTask<String, String, String>() {
    var postData: Map<String, Any>?
    private var successCallBack: CallBackTask? = null
    private var failureCallBack: CallBackTask? = null

    open class CallBackTask {
        /**
         * result is null when the request or the parsing failed, so implementations, above all the
         * failure callback, must handle null.
         */
        open fun CallBack(result: JSONObject?) {}
    }

    init {
        this.postData = postData
    }

    override fun doInBackground(vararg strings: String): String? {
        var url: URL? = null
        var con: HttpURLConnection? = null
        var writer: OutputStreamWriter? = null
        val `is`: InputStream

        try {
            url = URL(api)
            con = url.openConnection() as HttpURLConnection
            con.doInput = true
            con.doOutput = true
            con.requestMethod = "POST" // HTTPメソッド

            if (postData != null) {

                // RequestBodyに書き込む内容
                val jsonObject = JSONObject(postData)
                writer = OutputStreamWriter(con.outputStream)
                writer!!.write(jsonObject.toString())
                writer.flush()
            }
            val responseCode = con.responseCode
            if (responseCode == 200) {

                `is` = BufferedInputStream(con.inputStream)
                val result = Utils.convertInputStreamToString(`is`)
                return result
            }
        } catch (e: ProtocolException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Null marks a non-200 response or a caught exception, and onPostExecute treats it as
        // failure.
        return null
    }

    override fun onPostExecute(s: String?) {
        if (s == null) {
            if (failureCallBack == null)
                return
            failureCallBack!!.CallBack(null)
            return
        }
        val json: JSONObject
        val status: Int
        try {
            json = JSONObject(s)
            status = json.getInt("status")
        } catch (e: JSONException) {
            e.printStackTrace()
            // Re-entering with null sends parse errors and a missing "status" down the same
            // failure path as a network failure.
            onPostExecute(null)
            return
        }
        if (status == Flags.Status.Success.value) {
            successCallBack!!.CallBack(json)
        } else {
            failureCallBack!!.CallBack(json)
        }
    }

    fun setCallBack(success: CallBackTask, failure: CallBackTask) {
        successCallBack = success
        failureCallBack = failure
    }

}

/*
 * Sends a POST to the api URL on a background thread and hands the parsed reply to a registered
 * callback on the main thread. When postData is set, it is sent as a JSON body. doInBackground
 * returns the body text for a 200 response, and an empty string for any other status or caught
 * exception. onPostExecute skips empty text, returns early when no callback was set or when the
 * text is not a JSON object, and otherwise calls CallBack. setOnCallBack should be called before
 * execute so the callback is in place when the result arrives.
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

import jp.ne.telronor.voice.utils.Utils

import org.json.JSONException
import org.json.JSONObject

class BasePostAsyncTask(var context: Context, postData: Map<String, Any>?, internal var api: String?) : AsyncTask<String, String, String>() {
    var postData: Map<String, Any>?
    private var callbacktask: CallBackTask? = null

    /**
     * Subclasses override CallBack, and the default does nothing; an override may throw
     * JSONException while reading fields of the result.
     */
    open class CallBackTask {
        @Throws(JSONException::class)
        open fun CallBack(result: JSONObject) {}
    }

    init {
        this.postData = postData
    }

    override fun doInBackground(vararg strings: String): String {
        val stringBuffer = ""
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
            // Only an exact 200 reads the body, so codes such as 201 or 204 fall through to the
            // empty string and no callback runs.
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

        return stringBuffer
    }

    override fun onPostExecute(s: String?) {
        if (s != null && !s.equals("")) {
            if (callbacktask == null)
                return
            val json = try { JSONObject(s) } catch (e: JSONException) { e.printStackTrace(); return }
            callbacktask!!.CallBack(json)
        }
    }

    fun setOnCallBack(_cbj: CallBackTask) {
        callbacktask = _cbj
    }

}

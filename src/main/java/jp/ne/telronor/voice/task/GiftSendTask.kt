/*
 * Posts a map of fields as a JSON body to the URL passed as the first execute argument and returns
 * the parsed JSON reply to a registered callback. The map is turned into a JSONObject once at
 * construction; doInBackground writes it and reads the reply only on HTTP 200, and onPostExecute
 * forwards a non-null result.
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

import jp.ne.telronor.voice.utils.Utils

import org.json.JSONException
import org.json.JSONObject

class GiftSendTask(
        postData: Map<String,String>
) : AsyncTask<String, Void, JSONObject>() {
    private var callbacktask: CallBackTask? = null
    private val postData:JSONObject?

    open class CallBackTask {
        open fun CallBack(result: JSONObject) {

        }
    }

    /**
     * Each map entry becomes one string field, so mapOf("id" to "5") is sent as {"id":"5"}.
     */
    init {
        this.postData = JSONObject(postData)
    }

    override fun doInBackground(vararg params: String): JSONObject? {
        try {
            val url: URL? = try {
                URL(params[0])
            } catch (e: MalformedURLException) {
                e.printStackTrace()
                null
            }

            val con = url!!.openConnection() as HttpURLConnection
            con.doInput = true
            con.doOutput = true
            con.requestMethod = "POST"
            if(this.postData!=null){
            val os = OutputStreamWriter(con.outputStream)
                os.write(this.postData.toString())
                os.flush()
            }

            // Any status other than 200, an I/O failure or a reply that is not a JSON object
            // yields null, and then no callback runs.
            if(con.responseCode == HttpURLConnection.HTTP_OK) {
                val input = BufferedInputStream(con.inputStream)
                val result = Utils.convertInputStreamToString(input)

                return JSONObject(result)
            }
        } catch (e: ProtocolException){
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e:JSONException){
            e.printStackTrace()
        }

        return null
    }

    override fun onPostExecute(result: JSONObject?) {
        if(result==null){
            return
        }
        // A missing callback is skipped rather than dereferenced.
        if(callbacktask == null){
            return
        }
        callbacktask!!.CallBack(result)
    }

    fun setOnCallBack(_cbj:CallBackTask) {
        callbacktask = _cbj
    }
}

/*
 * Posts a JSON body built from the given map to the URL passed to execute, off the main thread,
 * and records the outcome in shared static state instead of returning it. doInBackground resets
 * the companion status, sends the POST, and on an HTTP 200 reads the body's "status" field into
 * it. It sets CastRegisterImgFlg.isIsIconImgUpload to true only when that value is 100.
 * onPostExecute then runs the registered callback on the main thread, and that callback must read
 * the status or the flag to learn the result, so setOnCallBack has to be called before the task
 * finishes.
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
import jp.ne.telronor.voice.info.CastRegisterImgFlg
import jp.ne.telronor.voice.utils.LogUtils
import jp.ne.telronor.voice.utils.Utils
import org.json.JSONException
import org.json.JSONObject

class IconUpdateTask(postData: Map<String, String>) : AsyncTask<String, Void, Void>() {

    private var callbacktask: CallBackTask? = null

    private var postData: JSONObject? = null

    init {
        // Each map entry becomes a string-valued JSON member, so a map {id=5} is sent as the text
        // {"id":"5"}.
        this.postData = JSONObject(postData)
        LogUtils.outd(TAG, "IconUpdateTask-Api", "アイコン更新-----PostData", "${this.postData}")
    }

    override fun doInBackground(vararg params: String): Void? {
        IconUpdateTask.status = 0
        try {
            var url: URL? = null
            try {
                url = URL(params[0])
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }

            LogUtils.outd(TAG, "IconUpdateTask-Api", "アイコン更新-----Request", "" + params[0])

            val urlConnection = url!!.openConnection() as HttpURLConnection
            urlConnection.doInput = true
            urlConnection.doOutput = true
            urlConnection.requestMethod = "POST"

            if (this.postData != null) {
                // Flushing pushes the buffered JSON text into the connection stream before
                // responseCode sends the request and blocks for the reply.
                val wr = OutputStreamWriter(urlConnection.outputStream)
                wr.write(this.postData!!.toString())
                wr.flush()
            }

            val httpStatusCode = urlConnection.responseCode
            // Only a 200 is parsed; any other code leaves status at 0 and the upload flag as it
            // was.
            if (httpStatusCode == 200) {
                val data = urlConnection.inputStream
                val bis = BufferedInputStream(data)
                val json = Utils.convertInputStreamToString(bis)
                val resultJson = JSONObject(json)
                // status is a companion field, so every instance shares it. Each run resets it
                // to 0, and only a parsed 200 response sets it.
                IconUpdateTask.status = resultJson.getInt("status")
                // For example, {"status":100} sets the flag to true, while {"status":200} sets it
                // to false.
                if (IconUpdateTask.status == 100) {
                    CastRegisterImgFlg.isIsIconImgUpload = true
                    LogUtils.outd(TAG, "IconUpdateTask-Api", "アイコン更新（成功）-----ApiStatus: ", "${IconUpdateTask.status}")
                } else {
                    CastRegisterImgFlg.isIsIconImgUpload = false
                    LogUtils.outd(TAG, "IconUpdateTask-Api", "アイコン更新（失敗）-----ApiStatus: ", "${IconUpdateTask.status}")
                }
                LogUtils.outd(TAG, "IconUpdateTask-Api", "アイコン更新-----Response: ", "" + json)
            } else {
                LogUtils.outd(TAG, "IconUpdateTask-Api", "アイコン更新（失敗）-----HttpStatusCode: ", "" + IconUpdateTask.status)
            }
        } catch (e: ProtocolException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return null
    }

    override fun onPostExecute(result: Void?) {
        // With no callback registered, the outcome is visible only through the static status and
        // flag.
        if (callbacktask == null) return

        callbacktask!!.CallBack()
    }

    fun setOnCallBack(_cbj: CallBackTask) {
        callbacktask = _cbj
    }

    /**
     * Callers subclass this and override CallBack; the default does nothing.
     */
    open class CallBackTask {
        open fun CallBack() {}
    }

    companion object {
        private var TAG = "IconUpdateTask"

        /**
         * Holds 1000000 only until some instance runs doInBackground, which resets it to 0.
         */
        var status = 1000000
    }
}

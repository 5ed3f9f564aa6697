/*
 * Posts a JSON body built from a string map to the URL passed to execute. On server status 100 it
 * stores the returned "result" string in the shared companion filename and hands it to the
 * registered callback. All network and parsing work runs inside doInBackground, including the
 * callback call, so the callback runs on the background thread rather than the UI thread. A null
 * map sends no body. Nothing is returned to onPostExecute.
 */
package jp.ne.telronor.voice.task

import android.os.AsyncTask

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL

import jp.ne.telronor.voice.utils.LogUtils
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONException
import org.json.JSONObject

class DiaryImgSendTask(postData: Map<String, String?>?) : AsyncTask<String, Void, Void>() {
    private val TAG = "DiaryImgUpdateTask"
    private var postData : JSONObject? = null
    private var callbacktask: CallBackTask? = null

    init {
        if (postData != null) {
            // The map is converted once here, so doInBackground only has to serialize it, e.g. a
            // map of "k" to "v" becomes {"k":"v"}.
            this.postData = JSONObject(postData)
            LogUtils.outd(TAG, "IconUpdateTask-Api", "アイコン更新-----PostData", "${this.postData!!}")
        }
    }

    open class CallBackTask {
        open fun CallBack(result: String) {}
    }

    companion object {
        /**
         * This is shared by every instance, so each successful upload overwrites the name left by
         * the one before.
         */
        var filename: String? = null
    }

    override fun doInBackground(vararg params: String): Void? {
        try {
            var url: URL? = null
            try {
                // params[0] must be the target URL, so execute needs at least one argument.
                url = URL(params[0])
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }

            LogUtils.outd(TAG, "IconUpdateTask-Api", "アイコン更新-----Request", "" + params[0])

            val c: HttpURLConnection = url!!.openConnection() as HttpURLConnection
            c.setDoInput(true)
            c.setDoOutput(true)
            c.setRequestMethod("POST")

            if (postData != null) {
                val wr = OutputStreamWriter(c.getOutputStream())
                wr.write(this.postData!!.toString())
                wr.flush()
            }

            var `in`: InputStream? = null

            // getResponseCode waits for the server's reply. Any code other than 200 is only
            // logged, and the callback is not called.
            val HttpStatusCode = c.getResponseCode()

            if (HttpStatusCode == 200) {
                `in` = BufferedInputStream(c.getInputStream())
                val resultStringJSON = Utils.convertInputStreamToString(`in`)
                val json = JSONObject(resultStringJSON)
                val statusCode = json.getInt("status")

                if (statusCode == 100) { //成功
                    filename = json.getString("result")

                    // setOnCallBack must be called before execute, since the callback is reached
                    // through !!.
                    callbacktask!!.CallBack(filename!!)
                }
            } else {
                LogUtils.outd(TAG, "IconUpdateTask-Api", "アイコン更新（失敗）-----HttpStatusCode: ", "$HttpStatusCode")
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


    fun setOnCallBack(_cbj: CallBackTask) {
        callbacktask = _cbj
    }
}

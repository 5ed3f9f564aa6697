/*
 * Sends a POST to the URL passed to execute and stores the outcome only in the companion fields
 * status and result, which all instances share. There is no callback, so callers must read those
 * fields after the task ends. A null map means no body is written. Each run resets status to 0;
 * status then takes the response's "status" on HTTP 200 or becomes 10 for other HTTP codes, and
 * result is replaced only when a 200 response parses.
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

class InheritPwdRegisterTask(postData: Map<String, String>?) : AsyncTask<String, Void, Void>() {

    private var postData: JSONObject? = null

    init {
        // With a null map, postData stays null and the later write step is skipped, so the POST
        // goes out with an empty body.
        if (postData != null) {
            this.postData = JSONObject(postData)
            LogUtils.outd(TAG, "InheritPwdRegisterTask-Api", "引き継ぎコードパスワード-----PostData", "${this.postData}")
        }
    }

    override fun doInBackground(vararg params: String): Void? {
        // After a run, a status of 0 means an exception occurred before any status was set.
        InheritPwdRegisterTask.status = 0
        try {
            var url: URL? = null
            try {
                url = URL(params[0])
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }

            LogUtils.outd(TAG, "InheritPwdRegisterTask-Api", "引き継ぎコードパスワード-----Request", "" + params[0])

            val urlConnection = url!!.openConnection() as HttpURLConnection
            urlConnection.doInput = true
            urlConnection.doOutput = true
            urlConnection.requestMethod = "POST"

            if (this.postData != null) {
                val wr = OutputStreamWriter(urlConnection.outputStream)
                wr.write(this.postData!!.toString())
                wr.flush()
            }

            val responseCode = urlConnection.responseCode
            LogUtils.outd(TAG, "InheritPwdRegisterTask-Api", "引き継ぎコードパスワード-----HttpStatusCode", "" + responseCode)

            if (responseCode == 200) {
                val data = urlConnection.inputStream
                val bis = BufferedInputStream(data)
                val json = Utils.convertInputStreamToString(bis)
                val resultJson = JSONObject(json)

                InheritPwdRegisterTask.status = resultJson.getInt("status")
                // If "result" is missing, status is already updated while result keeps the earlier
                // object.
                result = resultJson.getJSONObject("result")
            } else {
                // result is not cleared here, so it can still hold data from a previous successful
                // run.
                InheritPwdRegisterTask.status = 10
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

    companion object {
        private var TAG = "InheritPwdRegisterTask"

        var status: Int = 0

        var result: JSONObject? = null
    }
}

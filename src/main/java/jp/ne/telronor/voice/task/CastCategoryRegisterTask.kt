/*
 * Posts a map of fields as one JSON object to a URL passed to execute and records the server's
 * reply code in the companion status. The constructor converts and logs the map. doInBackground
 * resets status to 0, writes the JSON body, and on HTTP 200 parses the reply. The task returns
 * nothing, so callers read status after it finishes.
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

class CastCategoryRegisterTask
    (postData: Map<String, String>) : AsyncTask<String, Void, Void>() {
    private var postData: JSONObject? = null

    companion object {
        private var TAG = CastCategoryRegisterTask::class.java.simpleName
        /**
         * Shared by all instances, so concurrent runs overwrite each other's result.
         */
        var status = 0
    }

    init {
        // JSONObject(Map) turns the entries into JSON with string values, e.g. mapOf("a" to "1")
        // becomes {"a":"1"}.
        this.postData = JSONObject(postData)
        LogUtils.outd(TAG, "CastCategoryRegisterTask-Api", "キャストカテゴリー登録-----PostData", "" +
                this.postData)
    }

    override fun doInBackground(vararg params: String): Void? {
        CastCategoryRegisterTask.status = 0
        try {

            //接続 定義
            var url: URL? = null
            try {
                // params[0] is the request URL; an empty vararg throws
                // ArrayIndexOutOfBoundsException, which none of the catches handle.
                url = URL(params[0])
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }
            LogUtils.outd(TAG, "CastCategoryRegisterTask-Api", "キャストカテゴリー登録-----Request", "" + params[0])

            val conn = url!!.openConnection() as HttpURLConnection
            // doOutput must be set before outputStream is requested; it is also what makes the
            // connection send a request body.
            conn.doInput = true
            conn.doOutput = true
            conn.requestMethod = "POST"

            //POST_DATA書き込み
            if (postData != null) {
                val out = OutputStreamWriter(conn.outputStream)
                out.write(postData!!.toString())
                out.flush()
            }
            // Reading responseCode sends the request, so the body must be flushed before this
            // point.
            val httpStatusCode = conn.responseCode
            if (httpStatusCode == 200) {

                //入力処理
                val `in` = conn.inputStream
                val bis = BufferedInputStream(`in`)
                val response = Utils.convertInputStreamToString(bis)

                val jsonObject = JSONObject(response)
                // Set only on a 200 reply whose body parses as JSON with a "status" field; any
                // other outcome leaves the initial value 0 set at the start of this run.
                CastCategoryRegisterTask.status = jsonObject.getInt("status")
                LogUtils.outd(TAG, "CastCategoryRegisterTask-Api", "キャストカテゴリー登録-----response", "" + response)
            } else {
                // Non-200 codes are only logged here, and status stays at 0.
                LogUtils.outd(TAG, "CastCategoryRegisterTask-Api", "キャストカテゴリー登録-----HttpStatusCode",
                        "" + httpStatusCode)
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
}

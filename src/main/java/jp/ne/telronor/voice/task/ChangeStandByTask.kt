/*
 * Posts a stand-by change to the URL given to execute. When the server reports success, it toggles
 * the shared CastManageInfo.castStatus. doInBackground resets status to 0 and writes the body. On
 * HTTP 200 it stores the body's "status" and the whole parsed reply in companion fields for
 * callers to read once it finishes.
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

import jp.ne.telronor.voice.info.CastManageInfo
import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.utils.LogUtils
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONException
import org.json.JSONObject

/**
 * postData may be null; in that case no body is written and the POST goes out empty.
 */
class ChangeStandByTask(postData: Map<String, String>?) : AsyncTask<String, Void, Void>() {
    private var postData: JSONObject? = null
    private var st: String? = null

    companion object {
        var status = 0
        /**
         * Holds the last 200 reply and is not cleared on later failures, so it can be older than
         * status.
         */
        var result_json_data: JSONObject? = null
    }

    init {
        if (postData != null) {
            this.postData = JSONObject(postData)
            // st takes the map's "st" entry, or null if the entry is absent.
            st = postData.get("st")
        }
    }

    override fun doInBackground(vararg params: String): Void? {
        // Reset first so that non-200 replies, I/O errors and unparsable bodies all leave 0.
        ChangeStandByTask.status = 0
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
                LogUtils.outd("StandBy変更", "ChangeStandByTask-Api", "Response", response)

                val jsonObject = JSONObject(response)
                // A 200 body without "status" throws here, so castStatus and result_json_data stay
                // unchanged.
                ChangeStandByTask.status = jsonObject.getInt("status")
                // Flips castStatus between 0 and 1: abs(0 - 1) = 1, abs(1 - 1) = 0. Only a reply
                // whose status is Success flips it.
                if (ChangeStandByTask.status == Flags.Status.Success.value) CastManageInfo.castStatus = Math.abs(CastManageInfo.castStatus - 1)

                result_json_data = jsonObject
            } else {
                LogUtils.outd("StandBy変更", "RegTask-Api", "失敗", "" + httpStatusCode)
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

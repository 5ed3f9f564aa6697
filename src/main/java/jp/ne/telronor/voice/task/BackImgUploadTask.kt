/*
 * Sends the background image data as a JSON POST on a background thread and reads the API's status
 * from the reply. It records the outcome in the shared CastRegisterImgFlg.isIsBackImgUpload flag
 * and the companion status field. After the background work, onPostExecute on the main thread
 * calls the CallBackTask registered with setOnCallBack, which can then read those shared values.
 * The callback has to be set before the task finishes, and it runs whether the upload succeeded or
 * failed.
 */
package jp.ne.telronor.voice.task

import android.os.AsyncTask
import jp.ne.telronor.voice.info.CastRegisterImgFlg
import jp.ne.telronor.voice.utils.LogUtils
import jp.ne.telronor.voice.utils.Utils
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL

class BackImgUploadTask(postData: Map<String, String>) : AsyncTask<String, Void, Void>() {

    private var postData: JSONObject? = null
    private var callbacktask: CallBackTask? = null

    /**
     * コンストラクタ
     *
     * @param postData
     */
    init {
        this.postData = JSONObject(postData)
        LogUtils.outd(TAG, "BackImgUploadTask-Api", "背景更新-----PostData", ""+this.postData!!)
    }

    override fun doInBackground(vararg params: String): Void? {
        try {

            var url: URL? = null
            try {
                url = URL(params[0])
            } catch (e1: MalformedURLException) {
                e1.printStackTrace()
            }
            LogUtils.outd(TAG, "BackImgUploadTask-Api", "背景更新-----Request: ", "" + params[0])
            val urlConnection = url!!.openConnection() as HttpURLConnection
            urlConnection.setDoInput(true)
            urlConnection.setDoOutput(true)
            urlConnection.setRequestMethod("POST")
            if (postData != null) {
                val out = OutputStreamWriter(urlConnection.outputStream)
                out.write(postData!!.toString())
                out.flush()
            }
            val httpStatusCode = urlConnection.responseCode

            // Only an HTTP 200 reply is parsed; any other code leaves the flag and status as they
            // were from an earlier run.
            if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                val inputStream = BufferedInputStream(urlConnection.inputStream)
                val resultJsonSrt = Utils.convertInputStreamToString(inputStream)
                val result = JSONObject(resultJsonSrt)
                // getInt throws JSONException if status is missing or not numeric, which skips the
                // flag update and falls to the catch below.
                BackImgUploadTask.status = result.getInt("status")
                // A status of 100 counts as success; any other value clears the flag.
                if(BackImgUploadTask.status == 100) {
                    //成功
                    CastRegisterImgFlg.isIsBackImgUpload = true;
                    LogUtils.outd(TAG, "BackImgUploadTask-Api", "背景更新（成功）-----ApiStatus: ", "" + BackImgUploadTask.status)
                } else {
                    //失敗
                    CastRegisterImgFlg.isIsBackImgUpload = false;
                    LogUtils.outd(TAG, "BackImgUploadTask-Api", "背景更新（失敗）-----ApiStatus: ", "" + BackImgUploadTask.status)
                }
                LogUtils.outd(TAG, "BackImgUploadTask-Api", "背景更新-----Response: ", "" + resultJsonSrt)
            } else {
                LogUtils.outd(TAG, "BackImgUploadTask-Api", "背景更新（失敗）-----HttpStatusCode: ", "" + httpStatusCode)
            }

        } catch (e2: ProtocolException) {
            e2.printStackTrace()
        } catch (e2: IOException) {
            e2.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return null
    }

    open class CallBackTask {
        open fun CallBack() {
        }
    }

    fun setOnCallBack(_cbj: CallBackTask) {
        callbacktask = _cbj
    }

    /**
     * Runs on the main thread after doInBackground, even when the upload failed, so the callback
     * must check status or the flag itself.
     */
    override fun onPostExecute(result: Void?) {
        if (callbacktask != null) {
            callbacktask!!.CallBack()
        }
    }

    companion object {
        private var TAG = "IconUpdateTask"
        var status: Int = 1000000
    }
}

/*
 * Performs the same GET-and-read as BaseAsyncTask but splits result handling between a success
 * callback and a failure callback, both set by setCallBack. A null body or unparsable JSON goes to
 * the failure callback with null, or to a default alert on the context when none is set. Any
 * response that parses and has a numeric status goes to the success callback with the full object,
 * so that callback must inspect status itself.
 */
package jp.ne.telronor.voice.task

import android.content.Context
import android.os.AsyncTask
import jp.ne.telronor.voice.utils.AlertUtil
import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.utils.Utils
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

/**
 * 非同期処理（URL接続）
 */
class BaseAsyncTask2(
        val context: Context?,
        internal var api: String?
) : AsyncTask<Void, Void, String>() {
    private var successCallBack: CallBackTask? = null
    private var failureCallBack: CallBackTask? = null

    override fun onPreExecute() {
    }

    override fun doInBackground(vararg voids: Void): String? {

        try {
            // URLの作成
            val url = URL(api)
            // 接続先URLへの接続を開始
            val httpsUrlConnection = url.openConnection() as HttpURLConnection
            // レスポンスボディの取得を開始
            val inputStream = httpsUrlConnection.inputStream
            // レスポンスデータの取り出し
            // InputStream型で返ってきたレスポンスデータを、JSONデータ型の文字列に変換する [convertInputStreamToString]
            val jsonStr = Utils.convertInputStreamToString(inputStream)
            // 接続を解除
            httpsUrlConnection.disconnect()
            return jsonStr
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }

    override fun onPostExecute(result: String?) {
        if (result == null) {
            if (failureCallBack != null) {
                failureCallBack!!.CallBack(null)
            }
            else {  //failureCallBackが設定されていない場合はデフォルトのエラー表示
                AlertUtil.showAlert(context!!, "通信エラーです。", "電波のいいところで再度お試しください。").show()
            }
            return
        } else {
            val jsonObj: JSONObject
            val status: Int
            try {
                jsonObj = JSONObject(result)
                status = jsonObj.getInt("status")
            } catch (e: JSONException) {
                e.printStackTrace()
                // Parse failures are sent through the null branch above by calling this method
                // again, so they take the same failure callback or alert path.
                onPostExecute(null)
                return
            }
            when (status) {
                Flags.Status.Success.value -> {
                    successCallBack!!.CallBack(jsonObj)
                }
                else -> {
                    successCallBack!!.CallBack(jsonObj)
                }
            }
        }
    }

    open class CallBackTask {
        open fun CallBack(result: JSONObject?) {
        }
    }

    /**
     * Must be called before the task finishes. Both callbacks are non-null, so once they are set
     * the default alert is never shown.
     */
    fun setCallBack(success: CallBackTask, failure: CallBackTask) {
        successCallBack = success
        failureCallBack = failure
    }
}

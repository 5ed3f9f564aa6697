/*
 * Fetches a URL with a plain GET on a background thread and returns the body text, then on the
 * main thread parses it as JSON for the registered CallBackTask. The callback gets the JSON object
 * only when its status member equals Flags.Status.Success.value. It gets null for unparsable JSON
 * or any other status. A network failure instead shows an alert dialog on the given context
 * without calling the callback. setOnCallBack must be called before the task finishes, since the
 * callback is dereferenced with !!.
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
import java.text.ParseException

/**
 * 非同期処理（URL接続）
 */
class BaseAsyncTask(
        val context: Context?,
        internal var api: String?
        ) : AsyncTask<Void, Void, String>() {
    private var callbacktask: CallBackTask? = null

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

        // A null return marks a malformed URL or an I/O failure, which onPostExecute turns into an
        // alert.
        return null
    }

    override fun onPostExecute(result: String?) {
        if (result != null) {
            val jsonObj: JSONObject
            val status: Int
            try {
                jsonObj = JSONObject(result)
                status = jsonObj.getInt("status")
            } catch (e: JSONException) {
                e.printStackTrace()
                callbacktask!!.CallBack(null)
                return
            }
            if(status == Flags.Status.Success.value){

                callbacktask!!.CallBack(jsonObj)

            } else{

                callbacktask!!.CallBack(null)

            }

        } else {

            // The context is needed only on this failure path; a null context throws here.
            val context: Context = context!!

            val alert = AlertUtil.showAlert(context, "通信エラーです。", "電波のいいところで再度お試しください。")
            alert.show()

        }
    }

    open class CallBackTask {
        @Throws(ParseException::class, JSONException::class)
        open fun CallBack(result: JSONObject?) {
        }
    }

    fun setOnCallBack(_cbj: CallBackTask) {
        callbacktask = _cbj
    }

}

/*
 * Loader that GETs the given URI on the loader's background thread and returns the body as one
 * string. It relies on AbstractAsyncTaskLoader to cache and redeliver that string.
 */
package jp.ne.telronor.voice.task

import android.content.Context
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class BaseAsyncTaskLoader
/**
 * コンストラクタ
 * @param context Context
 * @param uri URI
 */
internal constructor(internal val context: Context, internal var uri: String) : AbstractAsyncTaskLoader<String>(context) {
    // バックグランド処理
    override fun loadInBackground(): String {
        // Network and I/O exceptions are not caught here and propagate out of loadInBackground.
        val urlConnection = URL(uri).openConnection() as HttpURLConnection
        // リクエストメソッドをGETに指定
        urlConnection.requestMethod = "GET"
        // 接続
        urlConnection.connect()
        // レスポンスデータの取り出し
        val inputStream: InputStream
        val bufferStream: BufferedReader
        inputStream = urlConnection.inputStream
        bufferStream = BufferedReader(InputStreamReader(inputStream))

        // 読み込んだデータをリストに保存
        val sb = StringBuilder()
        // readLines drops the line breaks and the lines are joined without separators, so a
        // multi-line body comes back as a single line.
        for (str in bufferStream.readLines()) {
            sb.append(str)
        }

        bufferStream.close()

        return sb.toString()
    }

    open class CallBackTask {
        open fun CallBack(result: String) {
        }
    }

    private var callbacktask: CallBackTask? = null

    fun setOnCallBack(_cbj: CallBackTask) {
        callbacktask = _cbj
    }
}

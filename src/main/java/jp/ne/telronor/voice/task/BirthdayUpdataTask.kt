/*
 * Posts a birthday update as a JSON body to the URL given as the first execute argument and logs
 * the server reply. The map is turned into a JSONObject once in the constructor, and a null map
 * means no body is written. For a 200 reply, the integer "status" field of the JSON is stored in
 * state. Any other response code is only logged.
 */
package jp.ne.telronor.voice.task

import android.os.AsyncTask
import android.util.Log

import com.bigkoo.alertview.OnItemClickListener

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL

import jp.ne.telronor.voice.utils.Utils

import org.json.JSONException
import org.json.JSONObject

class BirthdayUpdataTask(postData: Map<String, String>?) : AsyncTask<String, Void, Void>(), OnItemClickListener {
    private var postData: JSONObject? = null
    private var state: Int = 0

    init {
        if (postData != null) {
            this.postData = JSONObject(postData)
        }
    }

    /**
     * strings[0] must hold the URL; calling execute with no arguments makes the index access throw
     * ArrayIndexOutOfBoundsException, which none of the catch clauses below handle.
     */
    override fun doInBackground(vararg strings: String): Void? {
        var url: URL? = null
        var con: HttpURLConnection? = null
        var writer: OutputStreamWriter? = null
        val INPUT: InputStream

        try {
            try {
                url = URL(strings[0])
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }

            con = url!!.openConnection() as HttpURLConnection
            con.doInput = true
            con.doOutput = true
            con.requestMethod = "POST" // HTTPメソッド
            if (postData != null) {
                writer = OutputStreamWriter(con.outputStream)
                writer!!.write(postData!!.toString())
                writer.flush()
            }

            val responseCode = con.responseCode
            if (responseCode == 200) {

                INPUT = BufferedInputStream(con.inputStream)
                val result = Utils.convertInputStreamToString(INPUT)
                Log.i("誕生日更新", "登録レスボンス" + result)
                // The body must be a JSON object with an integer "status"; otherwise JSONException
                // is caught and state keeps its previous value, 0 on a fresh task.
                var tmp = JSONObject(result)
                this.state = tmp.getInt("status")
                if ((state == 1) || (state == 0)) {

                } else if ((state == -1)) {
                } else {
                }
            } else {
                Log.i("誕生日更新200以外", "status登録レスボンス" + responseCode)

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

    override fun onItemClick(o: Any, position: Int) {
    }

}

/*
 * Posts a JSON-encoded map to the URL passed to execute to remove a follow. When an HTTP 200 reply
 * carries status 100, it clears CastProfileActivity.followFlg. The task returns nothing and has no
 * callback, so that shared flag is its only visible effect, and it is written from the background
 * thread. Any other reply or failure leaves the flag as it was.
 */
package jp.ne.telronor.voice.task

import android.os.AsyncTask
import jp.ne.telronor.voice.ui.activity.CastProfileActivity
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

class UnFollowTask(_postData: Map<String, String?>) : AsyncTask<String, Void, Void>() {

    private var postData: JSONObject
    /**
     * Private to each instance, so the server's status cannot be read after the task ends; only
     * the followFlg change is visible outside.
     */
    private var status: Int = 0

    init {
        this.postData = JSONObject(_postData)
    }

    override fun doInBackground(vararg params: String): Void? {
        try {
            var url: URL? = null
            try {
                url = URL(params[0])
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }


            val con = url!!.openConnection() as HttpURLConnection
            con.doInput = true
            con.doOutput = true
            con.requestMethod = "POST"
            if (postData != null) {
                val out = OutputStreamWriter(con.outputStream)
                out.write(postData.toString())
                out.flush()
            }
            val statusCode = con.responseCode
            if (statusCode == HttpURLConnection.HTTP_OK) {
                val stream = BufferedInputStream(con.inputStream)
                val data = Utils.convertInputStreamToString(stream)
                // A missing or non-integer "status" throws JSONException, which is caught below,
                // so followFlg is untouched.
                status = JSONObject(data).getInt("status")
                if (status == 100) {
                    //success
                    CastProfileActivity.followFlg = false
                }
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

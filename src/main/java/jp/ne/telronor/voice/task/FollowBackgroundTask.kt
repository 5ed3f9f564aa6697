/*
 * Posts the JSON form of the given map to the URL passed to execute. When the server answers HTTP
 * 200 with status 100, it sets the static CastProfileActivity.followFlg to true. There is no
 * callback, so callers learn the outcome only by reading that flag after the task has run.
 * Failures leave the flag unchanged, because this task never sets it to false.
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

import jp.ne.telronor.voice.ui.activity.CastProfileActivity
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONException
import org.json.JSONObject

class FollowBackgroundTask(postData: Map<String, String?>) : AsyncTask<String, Void, Void>() {
    private var postData: JSONObject? = null
    /**
     * This holds the server's status only for the success check below.
     */
    private var status: Int = 0

    init {

        // The constructor takes a non-null map, so postData is always set. The body is therefore
        // always written in doInBackground.
        this.postData = JSONObject(postData)
    }



    override fun doInBackground(vararg params: String): Void? {
        try {
            var url: URL? = null
            try {
                // params[0] must be the endpoint URL.
                url = URL(params[0])
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }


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

            val HttpStatusCode = c.getResponseCode()

            // Responses other than 200 fall through with no log and no change to the flag.
            if (HttpStatusCode == 200) {
                `in` = BufferedInputStream(c.getInputStream())
                val resultStringJSON = Utils.convertInputStreamToString(`in`)
                val json = JSONObject(resultStringJSON)
                status = json.getInt("status")

                if (status == 100) { //成功
                    // The flag is set here on the background thread, not in onPostExecute.
                    CastProfileActivity.followFlg = true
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

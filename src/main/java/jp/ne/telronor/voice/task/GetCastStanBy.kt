/*
 * Fetches the stand-by value for UserDetailInfo.userId and stores it both in the public companion
 * field stanBy and in CastManageInfo.castStatus. The URL is built in onPreExecute, the body is
 * downloaded in doInBackground, and the JSON is parsed on the main thread in onPostExecute.
 */
package jp.ne.telronor.voice.task

import android.os.AsyncTask

import com.bigkoo.alertview.OnItemClickListener

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.CastManageInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONException
import org.json.JSONObject

class GetCastStanBy : AsyncTask<Void, Void, String>(), OnItemClickListener {

    private lateinit var json_url: String

    override fun doInBackground(vararg arg0: Void?): String? {
        try {
            val url = URL(json_url)
            val httpURLConnection = url
                .openConnection() as HttpURLConnection
            val inputStream = httpURLConnection.inputStream
            val json_string = Utils
                .convertInputStreamToString(inputStream)

            httpURLConnection.disconnect()
            return json_string
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // Reached after a caught MalformedURLException or IOException; the null result leaves both
        // stored values untouched.
        return null
    }

    override fun onPreExecute() {
        json_url = ServerConfig.GET_CAST_STAN_BY + "id=" + UserDetailInfo.userId
    }

    override fun onProgressUpdate(vararg values: Void?) {
        super.onProgressUpdate(*values)
    }

    override fun onPostExecute(result: String?) {
        json_string = result
        if (json_string != null) {
            try {
                val jsonObj = JSONObject(json_string)
                val statusCode = jsonObj.getInt("status")
                // Only status 100 is accepted; for {"status":100,"result":{"stand_by":1}} both
                // stanBy and castStatus become 1.
                if (statusCode == 100) {
                    stanBy = jsonObj.getJSONObject("result").getInt("stand_by")

                    CastManageInfo.castStatus = stanBy
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    override fun onItemClick(o: Any, position: Int) {}

    companion object {

        private var json_string: String? = null
        /**
         * Shared across instances and readable from outside; it starts at 0 and keeps the last
         * value parsed by any instance.
         */
        var stanBy: Int = 0
    }
}

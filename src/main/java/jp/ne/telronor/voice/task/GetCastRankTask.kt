/*
 * Fetches the cast rank for UserDetailInfo.userId and copies it into CastManageInfo.castRank.
 * execute() runs onPreExecute first to build the URL, then doInBackground downloads the body as a
 * string, then onPostExecute parses it on the main thread, so json_url is set before it is read.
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

class GetCastRankTask : AsyncTask<Void, Void, String>(), OnItemClickListener {

    /**
     * Last rank parsed by this instance; it changes only on a status-100 response.
     */
    private var rank: Int = 0
    private lateinit var json_url: String

    companion object {

        /**
         * Companion field, so all instances share it; it keeps the most recent raw body, or null
         * after a failed download.
         */
        private var json_string: String? = null
    }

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

        // A malformed URL or an I/O error ends here, and onPostExecute then has nothing to parse.
        return null
    }

    override fun onPreExecute() {
        json_url = ServerConfig.GET_CAST_RANK + "id=" + UserDetailInfo.userId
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
                if (statusCode == 100) {
                    // For {"status":100,"result":{"rank_position":3}} the cast rank becomes 3. Any
                    // other status, or a missing key that throws JSONException, keeps the previous
                    // value.
                    rank = jsonObj.getJSONObject("result").getInt("rank_position")

                    CastManageInfo.castRank = rank
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    override fun onItemClick(o: Any, position: Int) {}
}

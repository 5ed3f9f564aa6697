/*
 * Downloads the coin history for UserDetailInfo.userId and passes its total to
 * UserDetailInfo.setCoinCount. The URL is built in onPreExecute before doInBackground fetches the
 * body, and onPostExecute parses it on the main thread.
 */
package jp.ne.telronor.voice.task

import android.os.AsyncTask

import com.bigkoo.alertview.OnItemClickListener

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONException
import org.json.JSONObject

class GetCoinHisTask : AsyncTask<Void, Void, String>(), OnItemClickListener {

    private lateinit var json_url: String

    companion object {

        /**
         * Public and shared by all instances, it holds the latest raw response, or null after a
         * failed download, so other code can read the whole body once the task finishes.
         */
        var json_string: String? = null
    }

    override fun doInBackground(vararg arg0: Void?): String? {
        try {
            val url = URL(json_url)
            val httpURLConnection = url
                .openConnection() as HttpURLConnection
            val inputStream = httpURLConnection.inputStream
            // This local shadows the companion field; the companion is only written in
            // onPostExecute.
            val json_string = Utils
                .convertInputStreamToString(inputStream)

            httpURLConnection.disconnect()
            return json_string
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }

    override fun onPreExecute() {
        json_url = ServerConfig.COIN_USED_INFO + "id=" + UserDetailInfo.userId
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
                    // With {"status":100,"result":{"total":250}} setCoinCount receives 250.
                    // Another status, or a JSONException, skips setCoinCount entirely.
                    val count = jsonObj.getJSONObject("result").getInt("total")
                    UserDetailInfo.setCoinCount(count)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    override fun onItemClick(o: Any, position: Int) {}
}

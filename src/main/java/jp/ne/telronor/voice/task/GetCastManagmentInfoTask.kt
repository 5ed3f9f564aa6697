/*
 * Fetches usage data for the current user from ServerConfig.COIN_USED_INFO and passes the result's
 * "total" to UserDetailInfo.setCoinCount. The URL is built in onPreExecute, the GET runs in
 * doInBackground, which returns null on failure, and onPostExecute parses the body. The raw
 * response is kept in a public companion field shared by every instance.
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

class GetCastManagmentInfoTask : AsyncTask<Void, Void, String>(), OnItemClickListener {


    /**
     * This is set only in onPreExecute, which AsyncTask calls before doInBackground.
     */
    private lateinit var json_url: String
    override fun doInBackground(vararg voids: Void): String? {
        try {
            val url = URL(json_url)
            val httpURLConnection = url.openConnection() as HttpURLConnection
            val inputStream = httpURLConnection.inputStream
            val stringJSON = Utils.convertInputStreamToString(inputStream)
            httpURLConnection.disconnect()
            return stringJSON
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }

    override fun onPreExecute() {
        // For example, a userId of 42 gives COIN_USED_INFO followed by "id=42".
        json_url = ServerConfig.COIN_USED_INFO + "id=" + UserDetailInfo.userId
    }

    override fun onProgressUpdate(vararg values: Void) {
        super.onProgressUpdate(*values)
    }

    override fun onPostExecute(result: String?) {
        json_string = result
        // A null result means the request failed, so the stored coin count stays as it was.
        if (json_string != null) {
            try {
                val js = JSONObject(json_string!!)
                val status = js.getInt("status")
                if (status == 100) {
                    val jsonObject1 = js.getJSONObject("result")
                    // If "total" is missing or not numeric, getInt throws JSONException. The catch
                    // then leaves the count untouched.
                    val totalCoin = jsonObject1.getInt("total")
                    UserDetailInfo.setCoinCount(totalCoin)
                }

            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    override fun onItemClick(o: Any, position: Int) {

    }

    companion object {
        /**
         * This is overwritten on every completion, including with null after a failed request.
         */
        var json_string: String? = null
    }


}

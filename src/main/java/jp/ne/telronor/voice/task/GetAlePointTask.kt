/*
 * Reads the current user's "yeel_point" value from ServerConfig.GET_CAST_ALE and stores it in
 * CastManageInfo.castAle. onPreExecute builds the URL from UserDetailInfo.userId on the UI thread.
 * doInBackground then does the GET and returns the body, or null on failure, and onPostExecute
 * parses it. The last raw response and value are kept in companion fields shared by every
 * instance.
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

class GetAlePointTask : AsyncTask<Void, Void, String>(), OnItemClickListener {


    /**
     * This is lateinit, so it is valid only after onPreExecute. AsyncTask runs onPreExecute before
     * doInBackground, which makes the read there work.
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
        // userId is read when execute is called, so it must be set by then, e.g. an id of 7 gives
        // GET_CAST_ALE followed by "id=7".
        json_url = ServerConfig.GET_CAST_ALE + "id=" + UserDetailInfo.userId
    }

    override fun onProgressUpdate(vararg values: Void) {
        super.onProgressUpdate(*values)
    }

    override fun onPostExecute(result: String?) {
        json_string = result
        // Null means the request failed, and castAle keeps its previous value.
        if (json_string != null) {
            try {
                val js = JSONObject(json_string!!)
                val status = js.getInt("status")
                if (status == 100) {
                    val jsonObject1 = js.getJSONObject("result")
                    alePoint = jsonObject1.getInt("yeel_point")
                    CastManageInfo.castAle = alePoint
                }

            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Clicks are ignored.
     */
    override fun onItemClick(o: Any, position: Int) {

    }

    companion object {
        private var json_string: String? = null
        /**
         * This mirrors the last value written to castAle.
         */
        private var alePoint: Int = 0
    }

}

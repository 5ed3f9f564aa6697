/*
 * Fetches the logout endpoint for the current user and keeps the raw response text in a companion
 * field that all instances share. onPreExecute builds the URL on the main thread before
 * doInBackground reads it, so the lateinit field is set by then. onPostExecute then copies the
 * result, or null, into that field.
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

class LogOutTask : AsyncTask<Void, Void, String>(), OnItemClickListener {

    private lateinit var json_url: String

    override fun doInBackground(vararg p0: Void?): String? {
        try {
            val url = URL(json_url)
            val urlConnection = url.openConnection() as HttpURLConnection
            val inputStream = urlConnection.inputStream
            val jsonlogout = Utils.convertInputStreamToString(inputStream)
            urlConnection.disconnect()

            return jsonlogout
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }


    override fun onPreExecute() {
        // The query is plain concatenation of LOGOUT_URL, "id=" and the user id, with no encoding;
        // a userId of 42 appends "id=42".
        json_url = ServerConfig.LOGOUT_URL + "id=" + UserDetailInfo.userId
    }


    override fun onProgressUpdate(vararg values: Void?) {
        super.onProgressUpdate(*values)
    }

    override fun onPostExecute(string: String?) {
        log_out_json_string = string
        if (log_out_json_string != null) {
        }
    }

    override fun onItemClick(o: Any, position: Int) {
    }

    companion object {
        /**
         * Shared across all instances; it holds the last response body, or null when the request
         * threw.
         */
        var log_out_json_string: String? = null
    }
}

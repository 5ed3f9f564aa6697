/*
 * Looks up the device's public IP in the background. onPreExecute sets the endpoint,
 * doInBackground reads the response body on a worker thread, and onPostExecute parses its ip_addr
 * field on the UI thread. The result goes to the shared companion ipAddress and to UserDetailInfo.
 * Any network or parse failure leaves ipAddress null and passes an empty string on.
 */
package jp.ne.telronor.voice.utils

import android.content.Context
import android.os.AsyncTask

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import jp.ne.telronor.voice.info.savedate.UserDetailInfo

import org.json.JSONException
import org.json.JSONObject

class NetUtil : AsyncTask<Void, Void, String>() {
    private var json_url: String? = null
    private var context: Context? = null

    private var json_string: String? = null

    override fun onPreExecute() {
        json_url = "http://ifconfig.me/all.json"
    }

    /**
     * Returns the body as text, or null on a malformed URL or an I/O error.
     */
    override fun doInBackground(vararg voids: Void): String? {

        var url: URL? = null
        try {
            url = URL(json_url)
            val urlConnection = url.openConnection() as HttpURLConnection
            val `in` = urlConnection.inputStream
            val response = Utils.convertInputStreamToString(`in`)
            urlConnection.disconnect()
            return response
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }

    override fun onProgressUpdate(vararg values: Void) {
        super.onProgressUpdate(*values)
    }

    override fun onPostExecute(result: String?) {
        json_string = result

        if (json_string == null) {
            ipAddress = null
        } else {
            try {
                ipAddress = JSONObject(json_string).getString("ip_addr")
            } catch (e: JSONException) {
                e.printStackTrace()
                ipAddress = null
            }

        }

        LogUtils.outd("NetUtil", "onPostExecute", "Ip Address", if (ipAddress == null) "" else ipAddress!!)
        UserDetailInfo.setIpAddress(if (ipAddress == null) "" else ipAddress!!)
    }

    companion object {
        /**
         * Shared by all instances. It is null until a lookup finishes, then holds the latest
         * result, which is null again after a failure.
         */
        var ipAddress: String? = null
    }
}

/*
 * Fetches the signed-in user's my-page data and stores its ticket count as the user's free time in
 * UserDetailInfo. onPreExecute builds the URL from ServerConfig.MY_PAGE_URL and
 * UserDetailInfo.userId, doInBackground downloads the body, and onPostExecute parses it on the
 * main thread. There is no callback, so results show only through UserDetailInfo.
 */
package jp.ne.telronor.voice.task

import android.os.AsyncTask
import android.util.Log

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONObject

class GetUserTicketTask: AsyncTask<Void, Void, String>() {
    private var json_string: String? = null
    private lateinit var json_url: String

    override fun doInBackground(vararg voids: Void): String? {
        try {
            val url = URL(json_url)
            val connection = url.openConnection() as HttpURLConnection
            val inputStream = connection.inputStream
            val json_string = Utils.convertInputStreamToString(inputStream)
            connection.disconnect()

            // Holds the worker for half a second after the download before the result is
            // delivered; an interrupt during this wait drops the result and returns null.
            Thread.sleep(500)

            return json_string
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        return null
    }

    override fun onPreExecute() {
        json_url = ServerConfig.MY_PAGE_URL + "id=" + UserDetailInfo.userId
        Log.i("プロフィール取得URL", json_url)
    }

    override fun onProgressUpdate(vararg values: Void) {
        super.onProgressUpdate(*values)
    }

    override fun onPostExecute(result: String?) {
        Log.i("execute", "test")
        json_string = result
        Log.i("プロフィール取得JSON", json_string.toString())

        if (json_string != null) {

            try {
                val json = JSONObject(json_string)


                // The ticket value arrives as a string and is converted with toInt, so "30"
                // becomes 30; a missing key or non-numeric text is caught below and leaves the
                // free time unchanged.
                val ticketStr = json.getString("ticket")
                val freeTime = ticketStr.toInt()

                UserDetailInfo.setFreeTime(freeTime)

            } catch (e: Exception) {
                Log.e("log_tag", "the Error parsing data " + e.toString())

            }

        }
    }
}

/*
 * Reads the "next" value for the current user from ServerConfig.GET_CAST_NEXT_RANK and stores it
 * in CastManageInfo.castNextRankPoint. onPreExecute fixes the URL from UserDetailInfo.userId
 * before the background GET runs. onPostExecute parses the body only when the GET returned one and
 * the status is 100. Every other path leaves castNextRankPoint unchanged.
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

class GetCastNextRankTask : AsyncTask<Void, Void, String>(), OnItemClickListener {


    /**
     * This is only valid after onPreExecute has run.
     */
    private lateinit var json_url: String
    /**
     * This is per instance, and it holds only the last parsed value of this task.
     */
    private var nextRank: Int = 0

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
        // userId must already be set when execute is called, since it is read here.
        json_url = ServerConfig.GET_CAST_NEXT_RANK + "id=" + UserDetailInfo.userId
    }

    override fun onProgressUpdate(vararg values: Void) {
        super.onProgressUpdate(*values)
    }

    override fun onPostExecute(result: String?) {
        json_string = result
        if (json_string != null) {
            try {
                val js = JSONObject(json_string!!)
                val status = js.getInt("status")
                if (status == 100) {
                    val jsonObject1 = js.getJSONObject("result")
                    // If "next" is missing or not numeric, getInt throws JSONException. The catch
                    // below handles it, so castNextRankPoint keeps its old value.
                    nextRank = jsonObject1.getInt("next")
                    CastManageInfo.castNextRankPoint = nextRank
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
        /**
         * This is shared by all instances and overwritten with each response, including null.
         */
        private var json_string: String? = null
    }


}

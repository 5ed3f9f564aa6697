/*
 * Checks whether UserDetailInfo.userId has a new follow and stores the answer in the companion
 * field isNewFollow. onPreExecute builds the URL, doInBackground downloads the body, and
 * onPostExecute parses result.new_flag on the main thread. A failed download shows an AlertView
 * whose button handler is this class's empty onItemClick.
 */
package jp.ne.telronor.voice.task

import android.content.Context
import android.os.AsyncTask

import com.bigkoo.alertview.AlertView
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

class GetNewFollowFlgTask(private val context: Context?) : AsyncTask<Void, Void, String>(), OnItemClickListener {
    private lateinit var json_url: String
    private var callbacktask: CallBackTask? = null

    private val TAG = "GetNewFollowFlgTask"

    override fun doInBackground(vararg arg0: Void?): String? {
        try {
            val url = URL(json_url)
            val httpURLConnection = url.openConnection() as HttpURLConnection
            val inputStream = httpURLConnection.inputStream
            val json_string = Utils.convertInputStreamToString(inputStream)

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
        json_url = ServerConfig.NEW_FOLLOW + "id=" + UserDetailInfo.userId
    }

    override fun onProgressUpdate(vararg values: Void?) {
        super.onProgressUpdate(*values)
    }

    override fun onPostExecute(result: String?) {
        get_new_follow_json_string = result
        // The alert is shown before parsing; the method does not return here, so parsing still
        // runs.
        if (get_new_follow_json_string == null) {
            val alertView = AlertView("提示", "運営に通報しました。", null, arrayOf("確認"), null, context, AlertView.Style.Alert, this)
            alertView.show()
        }
        try {
            // On a null body the empty string makes JSONObject throw, so the catch below runs and
            // isNewFollow keeps its previous value.
            val jsonObj = JSONObject(get_new_follow_json_string ?: "")
            val json_result = jsonObj.getJSONObject("result")
            // The status field is not checked here: {"result":{"new_flag":false}} sets isNewFollow
            // to false whatever the status.
            isNewFollow = json_result.getBoolean("new_flag")

        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    fun setOnCallBack(_cb: CallBackTask) {
        callbacktask = _cb
    }

    override fun onItemClick(o: Any, position: Int) {}

    class CallBackTask {
        fun CallBack(result: Boolean) {
        }
    }

    companion object {
        /**
         * Public copy of the latest raw response, or null after a failed download.
         */
        var get_new_follow_json_string: String? = null
        /**
         * Starts true and is shared by all instances, so it reports the last successfully parsed
         * flag.
         */
        var isNewFollow = true
    }
}

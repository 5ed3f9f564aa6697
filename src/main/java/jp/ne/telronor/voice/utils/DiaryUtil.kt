/*
 * Wraps the app's diary server calls as AsyncTasks, plus the confirmation dialogs that start them
 * and a parser that turns a diary list response into DiaryInfo objects. Each task builds its URL
 * from a ServerConfig constant and sends the request in doInBackground, which returns the raw
 * body, or an empty string on failure. onPostExecute then runs on the main thread, reads the JSON
 * "status" field and compares it with Flags.Status.Success.value. Results reach callers as plain
 * strings passed to a CallBackTask subclass, and each callback must be set before the matching
 * task can reach it.
 */
package jp.ne.telronor.voice.utils

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.util.Log

import androidx.appcompat.app.AlertDialog

import java.io.BufferedInputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.ArrayList

import jp.ne.telronor.voice.adapter.DiaryAdapter
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.DiaryInfo

import org.json.JSONException
import org.json.JSONObject

class DiaryUtil {
    /**
     * Listener for the delete flow only; it is handed to DeleteTask when the user confirms and
     * receives "success".
     */
    private var callbacktask: CallBackTask? = null

    fun setOnCallBack(_cbj: CallBackTask) {
        callbacktask = _cbj
    }

    var holder: DiaryAdapter.DiaryViewHolder? = null

    /**
     * The task starts only from the positive button, with diaryId as its single parameter;
     * callbacktask!! is read at click time, so setOnCallBack must have been called by then or the
     * click throws.
     */
    fun showDeleteAlertDialog(context: Context, diaryId: String, holder: DiaryAdapter.DiaryViewHolder) {
        this.holder = holder
        AlertDialog.Builder(context)
                .setTitle("日記を削除しますか？")
                .setMessage("一度削除すると元に戻せません。")
                .setPositiveButton("削除する") { _, _ -> DeleteTask(context, holder, callbacktask!!).execute(diaryId) }
                .setNegativeButton("キャンセル", null)
                .show()
    }

    /**
     * On success the row is hidden by shrinking it to zero height rather than being removed from
     * the adapter, so the item stays in the list data behind it.
     */
    class DeleteTask(internal var context: Context, internal var holder: DiaryAdapter.DiaryViewHolder, internal var callbacktask: CallBackTask) : AsyncTask<String, Void, String>() {

        override fun onPreExecute() {

        }

        override fun doInBackground(vararg params: String): String {
            var result = ""
            var con: HttpURLConnection? = null
            try {
                val diaryId = params[0]
                // The query is built by plain concatenation, so for diaryId 12 the URL is
                // DELETE_DIARY followed by "diaryId=12"; the base constant must already end where
                // a query parameter can begin.
                val DELETE_DIARY = ServerConfig.DELETE_DIARY + "diaryId=" + diaryId
                val url = URL(DELETE_DIARY)
                con = url.openConnection() as HttpURLConnection
                // Reading inputStream sends a default GET; an error response throws IOException,
                // which leaves result as "".
                result = Utils.convertInputStreamToString(con.inputStream)
                con.disconnect()
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // An empty result makes JSONObject("") throw in onPostExecute, where the catch only
            // logs it, so a failed delete shows nothing and never calls back.
            return result
        }

        override fun onPostExecute(result: String) {
            try {
                val jsonObj = JSONObject(result)
                val status = jsonObj.getInt("status")
                // Any other status leaves the row visible and fires no callback.
                if (status == Flags.Status.Success.value) {
                    val param = holder.diaryItem.layoutParams
                    param.height = 0
                    holder.diaryItem.layoutParams = param
                    AlertUtil.showAlert(context, "", "日記を削除しました。").show()
                    // The callback runs only after the row has been collapsed and the alert shown.
                    callbacktask.CallBack("success")
                }
            } catch (e: Exception) {
                Log.e("log_tag", "the Error parsing data $e")
            }

        }
    }

    /**
     * Expects three parameters in order: diaryId, the current liked-by list and the liking userId.
     */
    class SetLikeTask : AsyncTask<String, Void, String>() {
        override fun onPreExecute() {

        }

        override fun doInBackground(vararg params: String): String {
            var result = ""
            var con: HttpURLConnection? = null
            try {
                val diaryId = params[0]
                var likedBy = params[1]
                // The text "null" is what createDiaryInfos stores when liked_by is JSON null,
                // because org.json's getString renders it that way; it is treated as an empty
                // list.
                if (likedBy == "null") {
                    likedBy = ""
                }
                val userId = params[2]
                // Example: likedBy "" with userId "7" becomes ",7", and ",3" becomes ",3,7"; the
                // list always starts with a comma, and an id already present is appended again.
                likedBy = likedBy + "," + userId
                val SET_DIARY_LIKE = ServerConfig.SET_DIARY_LIKE + "diaryId=" + diaryId + "&likedBy=" + likedBy + "&userId=" + userId
                val url = URL(SET_DIARY_LIKE)
                con = url.openConnection() as HttpURLConnection
                result = Utils.convertInputStreamToString(con.inputStream)
                con.disconnect()
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return result
        }

        /**
         * Nothing here reports back, so callers do not learn whether the like was stored.
         */
        override fun onPostExecute(result: String) {
            try {
                val jsonObj = JSONObject(result)
                val status = jsonObj.getInt("status")
            } catch (e: Exception) {
                Log.e("log_tag", "the Error parsing data $e")
            }

        }
    }

    /**
     * A no-op base that callers subclass, overriding CallBack to receive the outcome string.
     */
    open class CallBackTask {
        open fun CallBack(result: String) {

        }
    }

    /**
     * A non-null postData map is serialized as the JSON request body; with a null map the POST is
     * sent without a body.
     */
    class RegisterDiaryTask(internal var context: Context, postData: Map<String, Any>?) : AsyncTask<String, Void, String>() {
        private var callbacktask: CallBackTask? = null
        private var postData: JSONObject? = null

        init {
            if (postData != null) {
                this.postData = JSONObject(postData as Map<String, Any>?)
            }
        }

        fun setOnCallBack(_cbj: CallBackTask) {
            callbacktask = _cbj
        }

        /**
         * Runs on the main thread before the request, so "start" lets the caller show progress;
         * callbacktask!! means setOnCallBack must precede execute.
         */
        override fun onPreExecute() {
            callbacktask!!.CallBack("start")
        }

        override fun doInBackground(vararg params: String): String {
            var resData = ""
            var con: HttpURLConnection? = null
            try {
                val UPLOAD_DIARY = ServerConfig.UPLOAD_DIARY
                val url = URL(UPLOAD_DIARY)
                con = url.openConnection() as HttpURLConnection
                // doOutput must be enabled before outputStream is requested, or writing the body
                // fails.
                con!!.doInput = true
                con.doOutput = true
                con.requestMethod = "POST"
                if (postData != null) {
                    val writer = OutputStreamWriter(con.outputStream)
                    writer.write(postData!!.toString())
                    writer.flush()
                }

                // Only a 200 response has its body read; any other code leaves resData empty,
                // which onPostExecute reports as "error".
                if (con.responseCode == 200) {
                    val inStream = BufferedInputStream(con.inputStream)
                    resData = Utils.convertInputStreamToString(inStream)
                }
                con.disconnect()
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return resData
        }

        /**
         * After "start" the caller always gets exactly one of "end" or "error": "error" covers a
         * non-success status and also an unparseable body, such as "" after a network failure.
         */
        override fun onPostExecute(result: String) {
            try {
                val jsonObj = JSONObject(result)
                val status = jsonObj.getInt("status")
                if (status == Flags.Status.Success.value) {
                    callbacktask!!.CallBack("end")
                } else {
                    callbacktask!!.CallBack("error")
                }
            } catch (e: Exception) {
                Log.e("log_tag", "the Error parsing data $e")
                callbacktask?.CallBack("error")
            }

        }

        /**
         * Inside RegisterDiaryTask this nested class shadows DiaryUtil.CallBackTask, so
         * setOnCallBack here accepts only RegisterDiaryTask.CallBackTask subclasses; the two types
         * are not interchangeable.
         */
        open class CallBackTask {
            open fun CallBack(result: String) {

            }
        }
    }

    /**
     * Same POST-with-JSON pattern as RegisterDiaryTask, sent to NOTIFY_NEW_DIARY, but with no
     * callback, so the outcome never leaves the task.
     */
    class NotifyNewDiaryTask(internal var context: Context, postData: Map<String, String>?) : AsyncTask<String, Void, String>() {
        private var postData: JSONObject? = null

        init {
            if (postData != null) {
                this.postData = JSONObject(postData as Map<String, String>?)
            }
        }

        override fun onPreExecute() {

        }

        override fun doInBackground(vararg params: String): String {
            var resData = ""
            var con: HttpURLConnection? = null
            try {
                val NOTIFY_NEW_DIARY = ServerConfig.NOTIFY_NEW_DIARY
                val url = URL(NOTIFY_NEW_DIARY)
                con = url.openConnection() as HttpURLConnection
                con.doInput = true
                con.doOutput = true
                con.requestMethod = "POST"
                if (postData != null) {
                    val writer = OutputStreamWriter(con.outputStream)
                    writer.write(postData!!.toString())
                    writer.flush()
                }
                if (con.responseCode == 200) {
                    val inStream = BufferedInputStream(con.inputStream)
                    resData = Utils.convertInputStreamToString(inStream)
                }
                con.disconnect()
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return resData
        }

        override fun onPostExecute(result: String) {
            try {
                val jsonObj = JSONObject(result)
                val status = jsonObj.getInt("status")
            } catch (e: Exception) {
                Log.e("log_tag", "the Error parsing data $e")
            }

        }
    }

    companion object {

        fun showNoTextAlertDialog(context: Context) {
            AlertDialog.Builder(context)
                    .setTitle("テキストの入力は必須です")
                    .setMessage("")
                    .setPositiveButton("OK", null)
                    .show()
        }

        /**
         * execute() is called with no parameters because the body comes from the constructor; an
         * AsyncTask can run only once, so confirming a second dialog with the same task throws
         * IllegalStateException.
         */
        fun showRegisterAlertDialog(activity: Activity, task: RegisterDiaryTask) {
            AlertDialog.Builder(activity)
                    .setTitle("投稿しますか？")
                    .setMessage("")
                    .setPositiveButton("OK") { _, _ -> task.execute() }
                    .setNegativeButton("キャンセル", null)
                    .show()
        }

        /**
         * The activity finishes only on confirmation; cancelling keeps the unsaved edit.
         */
        fun showBackAlertDialog(activity: Activity) {
            AlertDialog.Builder(activity)
                    .setTitle("戻りますか？")
                    .setMessage("戻ると編集内容は保存されません。")
                    .setPositiveButton("戻る") { _, _ -> activity.finish() }
                    .setNegativeButton("キャンセル", null)
                    .show()
        }

        /**
         * Null input or a non-success status yields an empty list. The catch sits outside the
         * loop, so a JSONException keeps the items already added: with three results where the
         * second lacks "text", the list holds one item.
         */
        fun createDiaryInfos(json_string: String?): ArrayList<DiaryInfo> {
            val diaryInfos = ArrayList<DiaryInfo>()
            if (json_string != null) {
                try {
                    val jsonRoot = JSONObject(json_string)
                    val status = jsonRoot.getInt("status")
                    if (status == Flags.Status.Success.value) {
                        val results = jsonRoot.getJSONArray("result")
                        val count = results.length()
                        for (i in 0 until count) {
                            val obj = results.getJSONObject(i)
                            val castId = obj.getString("cast_id")
                            val profileName = obj.getString("profile_name")
                            var profileImg = obj.getString("profile_img")
                            val iconType = obj.getString("icon_type")
                            val userType = obj.getString("user_type")
                            val diaryId = obj.getString("diary_id")
                            val likedBy = obj.getString("liked_by")
                            val voiceUrl = obj.getString("voice_url")
                            val imgUrl = obj.getString("img_url")
                            val text = obj.getString("text")
                            val postedDate = obj.getString("posted_date")

                            // Only the two known icon types get a base URL prefix; any other type
                            // keeps the raw profile_img value.
                            if (iconType == Flags.ImgType.Default.value) {
                                profileImg = ServerConfig.DEF_IMG_URL + profileImg
                            } else if (iconType == Flags.ImgType.Upload.value) {
                                profileImg = ServerConfig.UPLOAD_IMG_LINK + profileImg
                            }

                            // The prefix is always added, so an empty img_url or voice_url becomes
                            // the bare base URL rather than an empty string.
                            val imgUrl2 = ServerConfig.DIARY_IMG_LINK + imgUrl
                            val voiceUrl2 = ServerConfig.DIARY_VOICE_URL + voiceUrl
                            val diaryinfo = DiaryInfo()
                            diaryinfo.castId = castId
                            diaryinfo.profileName = profileName
                            diaryinfo.profileImg = profileImg
                            diaryinfo.iconType = iconType
                            diaryinfo.userType = userType
                            diaryinfo.diaryId = diaryId
                            diaryinfo.likedBy = likedBy
                            diaryinfo.voiceUrl = voiceUrl2
                            diaryinfo.imgUrl = imgUrl2
                            diaryinfo.text = text
                            diaryinfo.postedDate = postedDate
                            // Every item built by this parser is tagged "normal".
                            diaryinfo.diaryType = "normal"
                            diaryInfos.add(diaryinfo)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
            return diaryInfos
        }
    }

}

/*
 * Loads another user's profile and opens the matching profile screen. doInBackground requests
 * ServerConfig.USER_PROFILE_URL with yourId and the signed-in UserDetailInfo.userId. onPostExecute
 * parses the reply into a CastProfileBean and starts CastProfileActivity when userType equals the
 * Cast flag value, otherwise UserProfileActivity, passing the bean as an intent extra. The
 * Activity given at construction is the one that starts the next screen.
 */
package jp.ne.telronor.voice.task

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.util.Log

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.CastProfileBean
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.ui.activity.CastProfileActivity
import jp.ne.telronor.voice.ui.activity.UserProfileActivity
import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONObject

class GoProfileTask(
        private val mActivity: Activity,
        private val userType: String,
        private val yourId: String
) : AsyncTask<String, Void, String>() {


    /**
     * Returns an empty string rather than null on failure, so onPostExecute keeps a non-null
     * parameter; parsing that empty text throws and is caught there, so no screen opens.
     */
    override fun doInBackground(vararg params: String): String {
        try {
            val url = URL(ServerConfig.USER_PROFILE_URL + "id=" + yourId + "&myid=" + UserDetailInfo.userId)
            val connection = url.openConnection() as HttpURLConnection
            val inputStream = connection.inputStream
            val json_string = Utils.convertInputStreamToString(inputStream)
            connection.disconnect()

            return json_string
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return ""
    }

    override fun onPreExecute() {
    }

    override fun onProgressUpdate(vararg values: Void) {
        super.onProgressUpdate(*values)
    }

    override fun onPostExecute(result: String) {

        try {
            val json = JSONObject(result)
            val nowStatus = json.getInt("status")
            // Only status 100 opens a screen; any other status does nothing.
            if (nowStatus == 100) {
                val info = json.getJSONObject("result")

                //オブジェクトクラス生成
                val castProfileBean = CastProfileBean()
                //プロフィール情報設定
                castProfileBean.id = yourId
                // getString and getBoolean throw on a missing key, so a reply lacking any field
                // read here aborts the whole screen change through the catch below.
                castProfileBean.name = info.getString("name")
                castProfileBean.introText = info.getString("intro_text")
                castProfileBean.icon = info.getString("icon")
                castProfileBean.iconType = info.getString("icon_type")
                castProfileBean.bgImg = info.getString("bgimage")
                castProfileBean.bgType = info.getString("bg_type")
                castProfileBean.isFollowFlg = info.getBoolean("follow_flg")
                castProfileBean.loginFlg = info.getString("login_flg")
                //キャストプロフィール取得
                if (userType == Flags.UserType.Cast.value) {
                    castProfileBean.userType = info.getString("user_type")
                    castProfileBean.onelineText = info.getString("oneline_text")
                    castProfileBean.tag1 = info.getString("tag1")
                    castProfileBean.tag2 = info.getString("tag2")
                    castProfileBean.tag3 = info.getString("tag3")
                    castProfileBean.spclSituation = info.getString("spcl_situation")
                    castProfileBean.voice = info.getString("voice")
                    castProfileBean.pointFlg = info.getString("point_flg")
                    // review_point is read as a double and review_count as an int; org.json also
                    // accepts numeric strings here, so "12" gives 12.
                    castProfileBean.reviewPoint = info.getDouble("review_point")
                    castProfileBean.reviewCount = info.getInt("review_count")
                    castProfileBean.loginTime = info.getString("login_time")

                    var mIntent = Intent(mActivity, CastProfileActivity::class.java)
                    // The bean goes under the key castInfo, while the user branch uses userInfo,
                    // so each screen must read its own key.
                    mIntent.putExtra("castInfo", castProfileBean)

                    mActivity.startActivity(mIntent)
                } else {
                    castProfileBean.rank = info.getString("rank")

                    var mIntent = Intent(mActivity, UserProfileActivity::class.java)
                    mIntent.putExtra("userInfo", castProfileBean)

                    mActivity.startActivity(mIntent)
                }
            }
        } catch (e: Exception) {
            // Parse errors and failures while starting the activity are both logged here and
            // swallowed.
            Log.e("log_tag", "the Error parsing data " + e.toString())
        }
    }
}

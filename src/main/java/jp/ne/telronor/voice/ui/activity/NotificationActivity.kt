/*
 * Splash screen that loads the category list and then logs the user in before routing to the next
 * screen. A main-thread Handler waits one second, swaps the logo image, then waits two more
 * seconds before starting CategoryGetTask, whose result handling moves on to
 * shipToNavigationOrFrame whether or not the category load succeeded. That method reads the saved
 * UUID: without one it logs an install event and opens DescripActivity, and with one it runs
 * LoginTask. LoginTask copies the login response into UserDetailInfo and picks
 * CastRegisterActivity, the first tutorial dialog or MainActivity. The companion fields hold URLs,
 * raw responses and the UUID, and uuid must be set before LoginTask builds its URL.
 */
package jp.ne.telronor.voice.ui.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.ImageView

import com.bigkoo.alertview.OnItemClickListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.ligl.android.widget.iosdialog.IOSDialog

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.UUID

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.AppConfig
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.CategoryInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.ui.fragment.dialog.BaseCallbackDialogFragment
import jp.ne.telronor.voice.ui.fragment.dialog.TutorialDialogFragment
import jp.ne.telronor.voice.utils.ActionHistoryUtil
import jp.ne.telronor.voice.utils.FAUtil
import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.utils.LogUtils
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONException
import org.json.JSONObject

class NotificationActivity : BaseActivity() {
    /**
     * Set from the login response's is_new_msg and handed to MainActivity as the is_new_msg extra;
     * it is cleared before moving to cast registration.
     */
    var isNewMsg: Boolean = false
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    private val TAG = "NotificationActivity"

    private var splashImg: ImageView? = null

    /**
     * Created while the activity is constructed on the main thread, so the delayed splash steps
     * run on the UI thread; onDestroy clears it.
     */
    private val splashHandler = Handler()

    /**
     * Companion state is shared by every instance, so a second splash sees the values the last run
     * left behind.
     */
    companion object {
        private var jsonString: String? = null
        private var uuid: String? = null
        private var categoryGetUrl: String? = null
        private var categoryGetJsonString: String? = null
        // Read once, one second after onCreate; when true the splash closes itself instead of
        // starting the load and login sequence.
        var isCallInProgress = false

        // Logs a call-quality issue reported when a call ends
        fun showCallQualityIssueDescription(tag: String, description: String, title: String) {
            Log.w(tag, "$title $description")
        }

        // Used both as the SharedPreferences file name and as the key inside it that holds the
        // saved UUID.
        internal val UUID_KEY = "UUID_KEY"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Obtain the FirebaseAnalytics instance
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        setContentView(R.layout.activity_notification)
        splashImg = findViewById(R.id.logo_img)

        // Step one of the splash timeline: after 1000 ms, either close or move on to chageImage,
        // which waits another 2000 ms before the network work starts.
        splashHandler.postDelayed({
            if (isCallInProgress) {
                finish()
                return@postDelayed
            }

            // A launcher MAIN intent arriving when this activity is not the task root means the
            // app's task already holds other activities, so this extra splash finishes and leaves
            // that task as it was.
            if (!isTaskRoot
                    && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && intent.action != null
                    && intent.action.equals(Intent.ACTION_MAIN, ignoreCase = false)) {
                finish()
                return@postDelayed
            }

            chageImage()
        }, 1000)

    }

    override fun onDestroy() {
        // Drops any pending delayed step so chageImage or initFunc cannot run against a destroyed
        // activity.
        splashHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Shows the second splash image, then schedules the category load for two seconds later.
     */
    private fun chageImage() {
        if (splashImg != null)
            splashImg!!.setImageResource(R.drawable.soundinfo)

        splashHandler.postDelayed({
            //通信かtutorialか判定し、実行する
            initFunc()
        }, 2000)
    }

    /**
     * Only the category fetch starts here; login follows from CategoryGetTask's result handling.
     */
    private fun initFunc() {
        val categoryGetTask = CategoryGetTask()
        categoryGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * The dialog is shown and navigation continues at once without waiting for the button, so the
     * user may see both the dialog and the next step; the button does nothing.
     */
    private fun showCategoryErrorAndContinue() {
        IOSDialog.Builder(this@NotificationActivity)
                .setTitle(R.string.AlertTitleError)
                .setMessage(R.string.AlertMsgError)
                .setPositiveButton(R.string.server_alert_confirm, DialogInterface.OnClickListener { dialog, which -> })
                .show()
        shipToNavigationOrFrame()
    }

    /**
     * Decides between first launch and login by whether a UUID is saved; the companion uuid set
     * here is what LoginTask reads in onPreExecute.
     */
    private fun shipToNavigationOrFrame() {
        //ログイン情報取得
        val uuidPref = getSharedPreferences(UUID_KEY, Context.MODE_PRIVATE)
        uuid = uuidPref.getString(UUID_KEY, null)

        //ログイン情報がない場合（初回起動時など）
        if (uuid == null) {
            // First launch path: record the app start action before leaving for DescripActivity.
            ActionHistoryUtil.addAction(ActionHistoryUtil.ACTION_NAME.app_start_app, "")

            //FirebaseAnalytics分析
            val params = Bundle()
            // A fresh random UUID is sent with the install event only; it is not written to the
            // UUID_KEY preferences here.
            params.putString(FAUtil.EVENT_PARAM.UUID, UUID.randomUUID().toString())

            FAUtil.addFAnalyticsEventLog(mFirebaseAnalytics!!,
                    FAUtil.EVENT_NAME.APP_INSTALL, FAUtil.EVENT_DETAIL.APP_INSTALL, params)

            startActivity(Intent(this, DescripActivity::class.java))
            finish()
            return
        }

        //API------------------------ユーザ認証ログイン----------------------------------------------
        val loginTask = LoginTask()
        loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Runs the login request off the main thread and applies its result on the UI thread in
     * onPostExecute.
     */
    private inner class LoginTask : AsyncTask<Void, Void, String>(), OnItemClickListener {
        private var jsonUrl: String? = null

        /**
         * Holds response fields between parsing and the later UserDetailInfo setters and analytics
         * parameters.
         */
        private var returnResult: String? = null
        private var returnUserType: String? = null
        private var returnUserName: String? = null
        private var returnUserGender: String? = null
        private var returnBlockList: String? = null
        private var returnBlockedList: String? = null

        override fun onPreExecute() {
            // Builds the login GET URL from the saved uuid plus the OS type and version, for
            // example LOGIN_URL + "uid=abc&os_type=..&ver=..".
            jsonUrl = (ServerConfig.LOGIN_URL + "uid=" + uuid + "&os_type="
                    + AppConfig.os_type
                    + "&ver=" + AppConfig.os_ver)

            // Under the same purchased test as the is_purchase read in onPostExecute, so that
            // field is requested and read only in this case.
            if (UserDetailInfo.purchased == "") {
                jsonUrl += "&check_purchase=true"
            }
        }

        /**
         * Returns the response body as text, or null when the URL is malformed or the connection
         * or read fails.
         */
        override fun doInBackground(vararg voids: Void): String? {
            val result: String?
            try {
                val url = URL(jsonUrl)
                val con = url.openConnection() as HttpURLConnection
                // Reading inputStream sends the request; a non-success HTTP code raises an
                // IOException and lands in the null return.
                val inputStream = con.inputStream
                result = Utils.convertInputStreamToString(inputStream)
                con.disconnect()
            } catch (e: MalformedURLException) {
                e.printStackTrace()
                return null
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }

            return result
        }

        override fun onPostExecute(jsonString: String?) {
            // The parameter shadows the companion property of the same name, hence the qualified
            // assignment that keeps the last raw login response.
            NotificationActivity.jsonString = jsonString
            try {
                // Any parse failure from here on, including a missing key, a non-numeric ticket or
                // gender, or a null response, ends in the catch block's generic error dialog with
                // the activity left open.
                val jsonObj = JSONObject(NotificationActivity.jsonString)
                val apiStatus = jsonObj.getInt("status")

                when (apiStatus) {
                    Flags.Status.Success.value -> {
                        //result------------------------------------------------------------------
                        val result = jsonObj.getJSONObject("result")
                        val status = result.getInt("status")
                        // A result status of -1 stops processing: the dialog cannot be cancelled
                        // and its button closes the activity.
                        if (status == -1) {
                            // DBエラー
                            this@NotificationActivity.runOnUiThread {
                                IOSDialog.Builder(this@NotificationActivity)
                                        .setTitle(R.string.AlertTitleError)
                                        .setCancelable(false)
                                        .setMessage(R.string.AlertMsgDbError)
                                        .setPositiveButton(R.string.server_alert_confirm,
                                                DialogInterface.OnClickListener { dialog, which -> finish() })
                                        .show()
                            }
                            return
                        }


                        returnResult = result.getString("id")
                        returnUserType = result.getString("user_type")
                        returnUserName = result.getString("name")
                        returnUserGender = result.getString("gender")
                        // org.json returns a JSON null as the text "null", so that case is mapped
                        // to the Male gender value here as well.
                        if (returnUserGender == null) {
                            returnUserGender = Flags.Gender.Male.value.toString()
                        }
                        if (returnUserGender == "null") {
                            returnUserGender = Flags.Gender.Male.value.toString()
                        }
                        returnBlockList = result.getString("block_list")
                        returnBlockedList = result.getString("blocked_list")
                        val castFlag = result.getString("cast_flag")
                        val availableCount = result.getString("ticket")

                        UserDetailInfo.setUserId(returnResult!!)
                        UserDetailInfo.setUserType(returnUserType!!)
                        UserDetailInfo.setFreeTime(Integer.parseInt(availableCount))
                        UserDetailInfo.setCastFlag(castFlag)
                        // Every successful login resets the cast standby flag to On.
                        UserDetailInfo.setCastStandby(Flags.CastStandBy.On.value)
                        UserDetailInfo.setUserName(returnUserName!!)
                        UserDetailInfo.setUserGender(returnUserGender!!.toInt())
                        UserDetailInfo.blockList = returnBlockList
                        UserDetailInfo.blockedList = returnBlockedList
                        UserDetailInfo.setUserRank(result.getString("user_rank"))
                        UserDetailInfo.setRankName(result.getString("rank_name"))
                        UserDetailInfo.setAddRate(result.getInt("add_rate"))
                        UserDetailInfo.setLimitVoiceCnt(result.getInt("voice_quantity"))

                        if (UserDetailInfo.purchased == "") {
                            val isPurchased = result.getString("is_purchase")
                            UserDetailInfo.setIsPurchased(isPurchased)
                            if (isPurchased == "1") {
                                UserDetailInfo.setIsReadAds(true)
                            }
                        }

                        if (UserDetailInfo.castFlag == Flags.CastFlag.Cast.value) {
                            val pointFlag = result.getString("point_flg")
                            UserDetailInfo.setPointFlg(pointFlag == "1")
                        }

                        val isNewMsg = result.getString("is_new_msg")
                        if (isNewMsg == "1")
                            this@NotificationActivity.isNewMsg = true


                        var telNumber = result.getString("tel_number")
                        // A JSON null phone number arrives as the text "null" and is stored as an
                        // empty string instead.
                        if (telNumber == "null")
                            telNumber = ""
                        UserDetailInfo.setTelNumber(telNumber)

                        ActionHistoryUtil.addAction(ActionHistoryUtil.ACTION_NAME.app_login, "")

                        //FirebaseAnalytics分析
                        val params = Bundle()
                        params.putString(FAUtil.EVENT_PARAM.USER_ID, FAUtil.setStr(returnResult))
                        params.putString(FAUtil.EVENT_PARAM.USER_NAME, FAUtil.setStr(returnUserName))
                        params.putString(FAUtil.EVENT_PARAM.USER_TYPE, FAUtil.setStr(returnUserType))
                        params.putString(FAUtil.EVENT_PARAM.GENDER, FAUtil.setStr(returnUserGender))
                        params.putString(FAUtil.EVENT_PARAM.UUID, FAUtil.setStr(uuid))

                        FAUtil.addFAnalyticsEventLog(mFirebaseAnalytics!!,
                                FAUtil.EVENT_NAME.USER_LOGIN, FAUtil.EVENT_DETAIL.USER_LOGIN, params)

                        //遷移
                        if (returnUserType == Flags.UserType.Cast.value && castFlag == Flags.CastFlag.User.value) {
                            IOSDialog.Builder(this@NotificationActivity)
                                    .setTitle(R.string.alert_title)
                                    .setMessage("キャスト登録がまだ完了していません。\nキャスト情報を記入してください。")
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.server_alert_confirm, DialogInterface.OnClickListener { dialog, which ->
                                        this@NotificationActivity.startActivity(Intent(this@NotificationActivity, CastRegisterActivity::class.java).putExtra("isfromlogin", true))
                                        this@NotificationActivity.isNewMsg = false
                                        this@NotificationActivity.finish()
                                    })
                                    .show()
                        } else {
                            // The callback marks tutorial 1 as seen and calls showTutorial again,
                            // which then takes its MainActivity branch; if the first call already
                            // goes to MainActivity the callback is never used.
                            this@NotificationActivity.showTutorial {
                                UserDetailInfo.tutorial1 = true
                                this@NotificationActivity.showTutorial()
                            }
                        }


                    }

                    else -> {
                        // Non-success statuses land here; reading "message" first means a response
                        // without that key fails into the generic error dialog even for blacklist,
                        // maintenance or update codes.
                        LogUtils.outd(this@NotificationActivity.TAG,
                                "LoginTask-Api", "ログイン（失敗）-----ApiStatus: ", "" + apiStatus)

                        //API-----Message------------------
                        val resultMessage = jsonObj.getString("message")
                        //Error--------------------------------------------------------------------
                        if (apiStatus == Flags.Status.blacklist.value) {
                            // Blacklist, maintenance and update dialogs each close the splash when
                            // confirmed; only the last branch leaves the user on this screen.
                            IOSDialog.Builder(this@NotificationActivity)
                                    .setTitle(R.string.AlertTitleBlanklist)
                                    .setMessage(R.string.AlertMsgBlanklist)
                                    .setPositiveButton(R.string.server_alert_confirm, DialogInterface.OnClickListener { dialog, which -> finish() })
                                    .show()

                        } else if (apiStatus == Flags.Status.maintenance.value) {
                            IOSDialog.Builder(this@NotificationActivity)
                                    .setTitle(R.string.AlertTitleMaintain)
                                    .setMessage(R.string.AlertMsgMaintain)
                                    .setPositiveButton(R.string.server_alert_confirm, DialogInterface.OnClickListener { dialog, which -> finish() })
                                    .show()

                        } else if (apiStatus == Flags.Status.app_update.value) {
                            IOSDialog.Builder(this@NotificationActivity)
                                    .setTitle(R.string.AlertTitleUpdate)
                                    .setMessage(R.string.AlertMsgUpdate)
                                    .setPositiveButton(R.string.server_alert_confirm, DialogInterface.OnClickListener { dialog, which ->
                                        this@NotificationActivity.runOnUiThread {
                                            finish()
                                        }
                                    })
                                    .show()

                        } else {
                            // Any other status shows the server's own message with a button that
                            // does nothing, so the splash stays on screen with no further step.
                            IOSDialog.Builder(this@NotificationActivity)
                                    .setTitle(R.string.app_name)
                                    .setMessage(resultMessage)
                                    .setPositiveButton(R.string.server_alert_confirm, DialogInterface.OnClickListener { dialog, which -> })
                                    .show()
                        }
                    }
                }

            } catch (e: Exception) {
                Log.e("log_tag", "the Error parsing data " + e.toString())
                IOSDialog.Builder(this@NotificationActivity)
                        .setTitle(R.string.AlertTitleError)
                        .setMessage(R.string.AlertMsgError)
                        .setPositiveButton(R.string.server_alert_confirm, DialogInterface.OnClickListener { dialog, which -> })
                        .show()
            }

        }

        override fun onItemClick(o: Any, position: Int) {}
    }

    /**
     * Fetches the category list and stores it in UserDetailInfo before login is started.
     */
    private inner class CategoryGetTask : AsyncTask<Void, Void, String>() {
        override fun onPreExecute() {
            // The request always asks for the categories of the Male gender id, whatever the
            // user's gender.
            categoryGetUrl = ServerConfig.GET_CAST_CATEGORY_BY_GENDER + "id=" + Flags.Gender.Male.value
            LogUtils.outd(TAG, "CategoryGetTask-Api", "カテコリー取得-----Request: ", "" + categoryGetUrl!!)
        }

        override fun onProgressUpdate(vararg values: Void) {
            super.onProgressUpdate(*values)
        }

        override fun doInBackground(vararg voids: Void): String? {
            val result: String?
            try {
                val url = URL(categoryGetUrl)
                val con = url.openConnection() as HttpURLConnection
                val inputStream = con.inputStream
                result = Utils.convertInputStreamToString(inputStream)
                con.disconnect()

            } catch (e: MalformedURLException) {
                e.printStackTrace()
                return null
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }

            return result
        }

        @SuppressLint("LongLogTag")
        override fun onPostExecute(jsonString: String?) {
            categoryGetJsonString = jsonString


            // A null body means the network step failed; the error dialog is shown and login still
            // goes ahead.
            if (categoryGetJsonString == null) {
                showCategoryErrorAndContinue()
            } else {
                try {
                    val jsonObj = JSONObject(categoryGetJsonString)
                    val apiStatus = jsonObj.getInt("status")
                    // Only status 100 fills the category list and starts login. Any other status,
                    // or a JSONException, shows the error and still goes on to login.
                    if (apiStatus == Flags.Status.Success.value) {
                        // JSONオブジェクトからカテゴリー情報配列を取得
                        val list = ArrayList<CategoryInfo>()

                        val infoArray = jsonObj.getJSONArray("result")
                        // Each array element becomes one CategoryInfo with its first argument set
                        // to false; a missing key in any element aborts the loop and goes to the
                        // catch branch.
                        for (i in 0 until infoArray.length()) {
                            val jsonObject = infoArray.getJSONObject(i)
                            val feel_txt = jsonObject.getString("feel_txt")
                            val feel_id = jsonObject.getInt("feel_id")
                            val feel_icon_image_name = jsonObject.getString("feel_icon_image_name")
                            val feel_image_name = jsonObject.getString("feel_image_name")
                            val categoryInfo = CategoryInfo(false, feel_txt, feel_id, feel_icon_image_name, feel_image_name)
                            list.add(categoryInfo)
                        }
                        // The list replaces UserDetailInfo.categoryInfos only after every element
                        // has parsed.
                        UserDetailInfo.categoryInfos = list
                        shipToNavigationOrFrame()
                    } else {
                        showCategoryErrorAndContinue()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    showCategoryErrorAndContinue()
                }

            }
        }
    }

    /**
     * Shows tutorial 1 when it has not been seen and the cast flag is not Cast; otherwise opens
     * MainActivity. For example, a new non-cast user gets the dialog, and submitting it runs the
     * handler passed in by LoginTask.
     */
    private fun showTutorial(handler: (() -> Unit)? = null) {
        if (!UserDetailInfo.tutorial1 && UserDetailInfo.castFlag != Flags.CastFlag.Cast.value) { // TUTORIAL 1の表示判定
            val bundle = Bundle()
            bundle.putString("tutorial_type", "1")
            val tutorialDialogFragment = TutorialDialogFragment.newInstance(bundle)
            // Cancel does nothing, so the user stays on the splash with no next step queued.
            tutorialDialogFragment.setOnCallBack(object : BaseCallbackDialogFragment.Callback {
                override fun onClickSubmit() {
                    handler?.invoke()
                }
                override fun onClickCancell() {}
            })
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.add(tutorialDialogFragment, "tutorial1")
            // Allowing state loss lets the dialog be added even after the activity state has been
            // saved, at the cost of the add possibly being dropped.
            fragmentTransaction.commitAllowingStateLoss()
        } else {
            val intent = Intent(this@NotificationActivity, MainActivity::class.java)
            intent.putExtra("is_new_msg", isNewMsg)
            // Cast accounts also get check_penalty, telling MainActivity to run its penalty check.
            if (UserDetailInfo.castFlag == Flags.CastFlag.Cast.value) {
                intent.putExtra("check_penalty", true)
            }
            this@NotificationActivity.startActivity(intent)
            // The splash removes itself so Back from MainActivity does not return here.
            this@NotificationActivity.finish()
        }
    }
}

/*
 * Lets the user pick one of six moods from a radio group, shows a matching image as each button is
 * checked, and on save asks for confirmation before sending the choice to the server. The save
 * handler maps the checked button id to a label and an index, stores the index in UserDetailInfo,
 * starts SetFeel, copies the label to UserMypageFragment.feel and closes the activity. SetFeel
 * builds its request URL from UserDetailInfo in onPreExecute, fetches the response off the main
 * thread and reports the returned status through AlertView dialogs.
 */
package jp.ne.telronor.voice.ui.activity

import android.app.Activity
import android.app.AlertDialog
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import com.bigkoo.alertview.AlertView
import com.bigkoo.alertview.OnItemClickListener

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.ui.fragment.UserMypageFragment
import jp.ne.telronor.voice.ui.view.TableRadioGroup
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONObject

class FemaleFeelActivity : Activity(), TableRadioGroup.OnCheckedChangeListener {
    private var feelRadioGroup: TableRadioGroup? = null
    private var cancleText: TextView? = null
    private var saveText: TextView? = null
    /**
     * Holds the label shown in the confirmation dialog; it is overwritten with the label of the
     * matched row before any dialog is built.
     */
    private var feelTypeDisplay = "選択してください。"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_female_feel)

        this.initView()
        // initView must run first, since initListen dereferences the views it looks up with !!.
        this.initListen()
    }

    private fun initView() {
        feelRadioGroup = findViewById<View>(R.id.female_feel_group) as TableRadioGroup?
        cancleText = findViewById<View>(R.id.female_fell_cancle) as TextView?
        saveText = findViewById<View>(R.id.female_fell_save) as TextView?
    }

    private fun initListen() {
        feelRadioGroup!!.setOnCheckedChangeListener(this as TableRadioGroup.OnCheckedChangeListener)
        cancleText!!.setOnClickListener { this@FemaleFeelActivity.finish() }
        // One builder is shared by all save clicks, so each click sets its message and buttons
        // again before creating a new dialog.
        val builder = AlertDialog.Builder(this)

        saveText!!.setOnClickListener {
            val checkedRadioButton = feelRadioGroup!!.checkedRadioButtonId
            // Row order fixes the index sent to the server: feel6 is 0 and feel11 is 5, so
            // choosing feel8 stores 2. Each id is kept as decimal text and parsed back for the
            // comparison below.
            val idfeel = arrayOf<Array<String>>(arrayOf(R.id.feel6.toString() + "", "癒されたい"), arrayOf(R.id.feel7.toString() + "", "励ましてほしい"), arrayOf(R.id.feel8.toString() + "", "楽しく話したい"), arrayOf(R.id.feel9.toString() + "", "甘やかしてほしい"), arrayOf(R.id.feel10.toString() + "", "話しを聞いてほしい"), arrayOf(R.id.feel11.toString() + "", "ときめきたい"))
            for (aIdfeel in idfeel) {
                // If the checked id matches none of the six rows, no dialog is shown; the six ids
                // are distinct, so at most one row matches.
                if (checkedRadioButton == Integer.parseInt(aIdfeel[0])) {
                    feelTypeDisplay = aIdfeel[1]
                    builder.setMessage(feelTypeDisplay + "よろしいでしょうか")
                            .setPositiveButton("はい") { _, which ->
                                UserDetailInfo.setFeelType(idfeel.indexOf(aIdfeel))
                                SetFeel().execute()
                                UserMypageFragment.feel = feelTypeDisplay
                                this@FemaleFeelActivity.finish()
                            }
                            .setNegativeButton("いいえ") { _, _ -> }
                    val aletDialog = builder.create()
                    aletDialog.show()
                }
            }
        }
    }

    /**
     * The selection is read only when save is pressed, so changes need no handling here.
     */
    override fun onCheckedChanged(group: TableRadioGroup, checkedId: Int) {}

    /**
     * Swaps the header image for the checked button; an unchecked button or any other id leaves
     * the image as it is. feel6 through feel11 map to img_feel_m1 through img_feel_m6 in order.
     */
    fun onRadioButtonClickedFemale(view: View) {
        val checked = (view as RadioButton).isChecked
        when (view.getId()) {
            R.id.feel6 -> if (checked) {
                (findViewById<View>(R.id.user_setting_img) as ImageView).setImageResource(R.drawable.img_feel_m1)
            }
            R.id.feel7 -> if (checked) {
                (findViewById<View>(R.id.user_setting_img) as ImageView).setImageResource(R.drawable.img_feel_m2)
            }
            R.id.feel8 -> if (checked) {
                (findViewById<View>(R.id.user_setting_img) as ImageView).setImageResource(R.drawable.img_feel_m3)
            }
            R.id.feel9 -> if (checked) {
                (findViewById<View>(R.id.user_setting_img) as ImageView).setImageResource(R.drawable.img_feel_m4)
            }
            R.id.feel10 -> if (checked) {
                (findViewById<View>(R.id.user_setting_img) as ImageView).setImageResource(R.drawable.img_feel_m5)
            }
            R.id.feel11 -> if (checked) {
                (findViewById<View>(R.id.user_setting_img) as ImageView).setImageResource(R.drawable.img_feel_m6)
            }
            else -> {
            }
        }
    }

    /**
     * ユーザーの気分を設定
     */
    private inner class SetFeel : AsyncTask<Void, Void, String>(), OnItemClickListener {
        internal var json_url = ""

        override fun onPreExecute() {
            // Built on the calling thread, so it captures the user id and feel type set just
            // before execute.
            json_url = ServerConfig.SET_FELL_URL + "?id=" + UserDetailInfo.userId + "&&fid=" + UserDetailInfo.feelType
        }

        override fun onProgressUpdate(vararg values: Void) {
            super.onProgressUpdate(*values)
        }

        /**
         * Returns the whole response body as text, or null when the URL is malformed or the
         * connection or read fails; in those cases an alert is posted to the UI thread before
         * returning.
         */
        override fun doInBackground(vararg voids: Void): String? {
            val url: URL
            try {
                url = URL(json_url)
                val conn = url.openConnection() as HttpURLConnection
                val `is` = conn.inputStream
                val response = Utils.convertInputStreamToString(`is`)
                conn.disconnect()
                return response
            } catch (e: MalformedURLException) {
                e.printStackTrace()
                this@FemaleFeelActivity.runOnUiThread { AlertView("通信エラー", "運営チームに問い合わせください。", null, arrayOf("確認"), null, this@FemaleFeelActivity, AlertView.Style.Alert, this).show() }
            } catch (e: IOException) {
                e.printStackTrace()
                this@FemaleFeelActivity.runOnUiThread { AlertView("通信エラー", "運営チームに問い合わせください。", null, arrayOf("確認"), null, this@FemaleFeelActivity, AlertView.Style.Alert, this).show() }
            }

            return null
        }

        override fun onPostExecute(result: String?) {
            // Stored in the companion, so the value is shared by every SetFeel instance.
            json_string = result
            if (json_string == null) {
                AlertView("通信エラー", "運営チームに問い合わせください。", null, arrayOf("確認"), null, this@FemaleFeelActivity, AlertView.Style.Alert, this).show()
            }
            try {
                val jsonObject = JSONObject(json_string)
                returnResult = jsonObject.getString("status")
                // Status "1" reports success and "999" reports failure; any other status shows no
                // result alert, and text that cannot be parsed or lacks a status field is only
                // logged.
                if (returnResult == "1") {
                    AlertView("提示", "気分更新しました。", null, arrayOf("確認"), null, this@FemaleFeelActivity, AlertView.Style.Alert, this).show()
                } else if (returnResult == "999") {
                    AlertView("提示", "気分更新失敗しました。", null, arrayOf("確認"), null, this@FemaleFeelActivity, AlertView.Style.Alert, this).show()
                }
            } catch (e: Exception) {
                Log.e("log_tag", "the Error parsing data " + e.toString())
            }

        }

        /**
         * Button presses on these alerts trigger no further action.
         */
        override fun onItemClick(o: Any, position: Int) {

        }

    }

    companion object {
        /**
         * Last response text and status, kept in the companion between tasks.
         */
        private var json_string: String? = null
        private var returnResult: String? = null
    }
}

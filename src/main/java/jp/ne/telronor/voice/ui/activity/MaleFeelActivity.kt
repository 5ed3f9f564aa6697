/*
 * Lets the user pick one of six feel options and posts that choice to the server. Each radio
 * button's click handler, onRadioButtonClickedMale, swaps the preview image and records the
 * option's index in selectedFeelId. The group's checked-change callback shows the save button.
 * Tapping save builds an id/fid1 map and runs UpdateFeelTask against ServerConfig.SET_FELL_URL.
 * The task sends the map as a JSON POST body and, when the reply's status equals the success flag,
 * stores selectedFeelId in UserDetailInfo, while cancel just closes the screen.
 */
package jp.ne.telronor.voice.ui.activity

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import java.io.BufferedInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL
import java.util.HashMap
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.ui.view.TableRadioGroup
import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.utils.LogUtils
import jp.ne.telronor.voice.utils.Utils
import org.json.JSONException
import org.json.JSONObject

@SuppressLint("ResourceType")
class MaleFeelActivity : BaseActivity(), TableRadioGroup.OnCheckedChangeListener {
    private lateinit var feelRadioGroup: TableRadioGroup
    private lateinit var cancleText: TextView
    private lateinit var saveText: TextView

    private val feelTypeDisplay = "選択してください。"
    /**
     * Index of the chosen option, 0 to 5. It starts at 0, so saving before any button handler has
     * run sends fid1 as "0".
     */
    private var selectedFeelId: Int = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_male_feel)
        initView()
        initListen()


    }

    private fun initView() {
        feelRadioGroup = findViewById(R.id.male_feel_group)
        cancleText = findViewById(R.id.male_fell_cancle)
        saveText = findViewById(R.id.male_fell_save)

    }


    @SuppressLint("ResourceType")
    private fun initListen() {
        // The activity itself receives checked-change events from the group; see onCheckedChanged.
        feelRadioGroup.setOnCheckedChangeListener(this)
        cancleText.setOnClickListener {
            finish()
        }
        AlertDialog.Builder(this)

        saveText.setOnClickListener {
            // The map is built when save is tapped: the user id from UserDetailInfo and the index
            // as a string, e.g. the fourth button gives fid1 "3".
            val params = HashMap<String, String>()
            params["id"] = UserDetailInfo.userId
            params["fid1"] = "" + selectedFeelId

            // Runs the POST off the main thread. No completion handler is passed, so nothing on
            // screen reacts when the request ends.
            UpdateFeelTask(params).execute(ServerConfig.SET_FELL_URL)
        }
    }

    /**
     * Looks up the newly checked button by its id and shows the save button once that button has
     * non-null text. Nothing in this class hides the save button again.
     */
    override fun onCheckedChanged(group: TableRadioGroup, checkedId: Int) {

        //action when the button selected
        val radioButton: RadioButton = findViewById(checkedId)
        if (radioButton.text != null) {
            saveText!!.visibility = View.VISIBLE
        }
    }

    /**
     * Maps each of the six button ids to a preview drawable and an index, from feel0 (img_feel_f1,
     * index 0) to feel5 (img_feel_f6, index 5). It acts only when the clicked button ends up
     * checked, so a click that leaves it unchecked keeps the current image and index. Any other id
     * falls through with no effect.
     */
    fun onRadioButtonClickedMale(view: View) {
        // Is the button now checked?
        val checked = (view as RadioButton).isChecked

        when (view.getId()) {
            R.id.feel0 -> if (checked) {
                //show the image when button selected
                val userSettingImage = findViewById<View>(R.id.user_setting_img) as ImageView
                userSettingImage.setImageResource(R.drawable.img_feel_f1)
                selectedFeelId = 0
            }
            R.id.feel1 -> if (checked) {
                //show the image when button selected
                val userSettingImage = findViewById<View>(R.id.user_setting_img) as ImageView
                userSettingImage.setImageResource(R.drawable.img_feel_f2)
                selectedFeelId = 1
            }
            R.id.feel2 -> if (checked) {
                //show the image when button selected
                val userSettingImage = findViewById<View>(R.id.user_setting_img) as ImageView
                userSettingImage.setImageResource(R.drawable.img_feel_f3)
                selectedFeelId = 2
            }
            R.id.feel3 -> if (checked) {                   //show the image when button selected
                val userSettingImage = findViewById<View>(R.id.user_setting_img) as ImageView
                userSettingImage.setImageResource(R.drawable.img_feel_f4)
                selectedFeelId = 3
            }
            R.id.feel4 -> if (checked) {                   //show the image when button selected
                val userSettingImage = findViewById<View>(R.id.user_setting_img) as ImageView
                userSettingImage.setImageResource(R.drawable.img_feel_f5)
                selectedFeelId = 4
            }
            R.id.feel5 -> if (checked) {                   //show the image when button selected
                val userSettingImage = findViewById<View>(R.id.user_setting_img) as ImageView
                userSettingImage.setImageResource(R.drawable.img_feel_f6)
                selectedFeelId = 5
            }
        }
    }

    /**
     * Background POST of the feel update. The map is wrapped into a JSONObject at construction.
     * The optional handler runs on the worker thread after a success status.
     */
    private inner class UpdateFeelTask(postData: Map<String, String>?, private var handler: (() -> Unit)? = null) : AsyncTask<String, Void, Void>() {
        internal var postData: JSONObject? = null

        init {
            if (postData != null) {
                this.postData = JSONObject(postData)
            }
            LogUtils.outd(TAG, "UpdateFeelTask-Api", "気分更新-----PostData", "" + this.postData!!)
        }

        /**
         * Takes the endpoint URL as its first argument. Protocol, IO and JSON exceptions are
         * printed and swallowed, and the task returns null in every case, so the only trace of a
         * failed update is in the log.
         */
        override fun doInBackground(vararg params: String): Void? {
            try {
                var url: URL? = null
                try {
                    url = URL(params[0])
                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                }
                LogUtils.outd(TAG, "UpdateFeelTask-Api", "気分更新-----Request: ", "" + params[0])
                val connection = url!!.openConnection() as HttpURLConnection
                connection.doInput = true
                connection.doOutput = true
                connection.requestMethod = "POST"

                // The body is the JSON text of the map, e.g. {"id":"…","fid1":"2"}. It is written
                // before responseCode is read, because reading the code completes the request.
                if (postData != null) {
                    connection.outputStream.writer().let {
                        it.write(postData!!.toString())
                        it.flush()
                    }

                }

                val responseCode = connection.responseCode
                // Only HTTP 200 is parsed; any other code is just logged.
                if (responseCode == 200) {
                    // レスポンス取得
                    val ins = BufferedInputStream(connection.inputStream)
                    val body = Utils.convertInputStreamToString(ins)

                    val jsonObject = JSONObject(body)
                    // getInt throws JSONException when status is missing or not numeric, and the
                    // outer catch absorbs it.
                    val status = jsonObject.getInt("status")

                    if (status == Flags.Status.Success.value) {
                        // selectedFeelId is read here, after the network round trip, so the stored
                        // value is whichever option is current when the reply arrives.
                        UserDetailInfo.setFeelType(selectedFeelId)

                        handler?.invoke()
                    } else {
                        LogUtils.outd(TAG, "UpdateFeelTask-Api", "気分更新（失敗）-----ApiStatus: ", "" + status)
                    }
                    LogUtils.outd(TAG, "UpdateFeelTask-Api", "気分更新-----Response: ", "" + body)
                } else {
                    LogUtils.outd(TAG, "UpdateFeelTask-Api", "気分更新（失敗）-----HttpStatusCode: ", "" + responseCode)
                }

            } catch (e: ProtocolException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return null
        }
    }

    companion object {
        /**
         * Tag passed to every LogUtils call in this class.
         */
        private var TAG = "MaleFeelActivity"
        private val returnResult: String? = null

        private val json_string: String? = null
    }
}

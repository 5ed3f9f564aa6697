/*
 * Shows the signed-in user's profile page: images, name and intro, rank, birthday, saved voices,
 * coins, points, free tickets and phone verification, each linked to the screen that edits or
 * lists it. Each onResume calls initView, which starts GetData to fetch the page JSON and starts a
 * CheckRankTask. GetData copies the response into companion-object fields and instance fields.
 * When the rank task answers, its callback fills the views from those fields and attaches the
 * click listeners. Rank-up messages are shown one dialog at a time, and initView runs again after
 * the last one; views are found through the host activity or the fragment's own view, so the
 * fragment must be attached with its view created.
 */
package jp.ne.telronor.voice.ui.fragment

import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.ligl.android.widget.iosdialog.IOSDialog
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.UserMypageAdapter
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.BirthdayUpdataTask
import jp.ne.telronor.voice.task.CheckRankTask
import jp.ne.telronor.voice.ui.activity.BuyCoinActivity
import jp.ne.telronor.voice.ui.activity.CoinHisActivity
import jp.ne.telronor.voice.ui.activity.FavoVoiceActivity
import jp.ne.telronor.voice.ui.activity.InheritCodePwdActivity
import jp.ne.telronor.voice.ui.activity.MainActivity
import jp.ne.telronor.voice.ui.activity.PointHisActivity
import jp.ne.telronor.voice.ui.activity.RankDetailActivity
import jp.ne.telronor.voice.ui.activity.TelAuthActivity
import jp.ne.telronor.voice.ui.activity.UserProfileEditActivity
import jp.ne.telronor.voice.ui.fragment.dialog.RankupDialogFragment
import jp.ne.telronor.voice.utils.ActionHistoryUtil
import jp.ne.telronor.voice.utils.FAUtil
import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.utils.LogUtils
import jp.ne.telronor.voice.utils.Utils
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.HashMap
import java.util.LinkedList

/**
 * State is split between instance fields and companion fields, so the companion values from the
 * last fetch stay visible to any later instance of this fragment.
 */
class UserMypageFragment : Fragment() {

    private var userManagementList: ListView? = null
    private var userMypageAdapter: UserMypageAdapter? = null
    private var profileChange:Button? = null
    private var profileImg:ImageView? = null
    private var backImg:ImageView? = null
    private var profileName:TextView? = null
    private var userIntro:TextView? = null
    /**
     * Minutes shown in the rank-up label, set from the response's total_call_time; it stays 0 on a
     * new instance until GetData parses a response.
     */
    private var timeForNextRank:Int = 0
    /**
     * Point balance text from the response, which setPointInfo shows with a pt suffix.
     */
    private var point:String = "0"
    /**
     * True only when the response has a non-null is_soon_expired_point above zero; it selects the
     * taller point cell with the expiry warning.
     */
    private var isSoonExpiredPoint:Boolean = false
    /**
     * Raw dateOfBirth text from the response; the text "null" is replaced with the input prompt
     * before it reaches birthDay.
     */
    private var birthDayInfo:String? = null


    /**
     * Companion fields are shared across the process: GetData and the date listener write them,
     * and setProf, setBirth, setCoinInfo and setFreeTicket read them.
     */
    companion object {

        private var TAG = "UserMypageFragment"
        /**
         * Last raw response body, or null when the request failed.
         */
        private var json_string: String? = null
        var name: String? = null
        var intro: String? = null
        var feel: String? = null
        var castProfileImgFile: String? = null
        var castProfileImgType: String? = null
        var castBackImgFile: String? = null
        var castBackImgType: String? = null
        var birthDay: String? = null // 誕生日.
        /**
         * Date used to open the picker; mMonth is zero-based like DatePicker's month, so these
         * defaults open the picker on 1 February 1985.
         */
        var mYear: Int = 1985
        var mMonth: Int = 1
        var mDay: Int = 1
        var ticket: String? = null
        var coin: String? = null
        var continueCode: String? = null
        var admin_flg: String? = null
    }

    /**
     * Handles the birthday picker: it stores the date, builds the label text, sends the update,
     * sets the label and logs an analytics event.
     */
    private val onDateSetListener = object : DatePickerDialog.OnDateSetListener {

        // DatePicker passes a zero-based month, so every place that shows or sends the month adds
        // one, while mMonth itself stays zero-based so the picker can be reopened on the same
        // date.
        override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {

            mYear = year;
            mMonth = month;
            mDay = dayOfMonth;

            // Month and day are zero-padded to two digits. For example, year 1990, month 2 and day
            // 5 give 1990年03月05日, and year 1990, month 11 and day 25 give 1990年12月25日.
            if ((mMonth + 1) < 10) {
                if (mDay < 10) {
                    birthDay = "" + mYear + "年" + "0" + (mMonth + 1) + "月" + "0" + mDay + "日"
                } else {
                    birthDay = "" + mYear + "年" + "0" + (mMonth + 1) + "月" + mDay + "日"
                }
            } else {
                if (mDay < 10) {
                    birthDay = "" + mYear + "年" + (mMonth + 1) + "月" + "0" + mDay + "日"
                } else {
                    birthDay = "" + mYear + "年" + (mMonth + 1) + "月" + mDay + "日"
                }
            }

            // The server gets unpadded numbers with a one-based month, e.g. y=1990, m=3, d=5.
            val param = HashMap<String, String>()
            param["id"] = UserDetailInfo.userId
            param["y"] = mYear.toString()
            param["m"] = (mMonth + 1).toString()
            param["d"] = mDay.toString()

            BirthdayUpdataTask(param).execute(ServerConfig.SET_BIRTHDAY_URL)
            // The label is updated at once, without waiting for BirthdayUpdataTask to finish.
            activity!!.findViewById<TextView>(R.id.birth_lbl).setText(birthDay)
            // The analytics parameters carry the user fields from UserDetailInfo plus the chosen
            // date, again with a one-based month.
            var arg = Bundle()
            arg.putString(FAUtil.EVENT_PARAM.USER_ID, FAUtil.setStr(UserDetailInfo.userId))
            arg.putString(FAUtil.EVENT_PARAM.USER_NAME, FAUtil.setStr(UserDetailInfo.userName))
            arg.putString(FAUtil.EVENT_PARAM.USER_TYPE, FAUtil.setStr(UserDetailInfo.userType))
            arg.putString(FAUtil.EVENT_PARAM.GENDER, FAUtil.setInt(UserDetailInfo.userGender))
            arg.putString(FAUtil.EVENT_PARAM.USER_FEEL, FAUtil.setInt(UserDetailInfo.feelType))
            arg.putString(FAUtil.EVENT_PARAM.BIRTH_YEAR, FAUtil.setInt(mYear))
            arg.putString(FAUtil.EVENT_PARAM.BIRTH_MONTH, FAUtil.setInt(mMonth + 1))
            arg.putString(FAUtil.EVENT_PARAM.BIRTH_DAY, FAUtil.setInt(mDay))
            FAUtil.addFAnalyticsEventLog(
                    FirebaseAnalytics.getInstance(this@UserMypageFragment.context!!),
                    FAUtil.EVENT_NAME.UNFOLLOW,
                    FAUtil.EVENT_DETAIL.UNFOLLOW, arg)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user_mypage, container, false)
    }

    /**
     * The page is fetched again each time the fragment returns to the foreground, including after
     * coming back from any activity it opened.
     */
    override fun onResume() {
        super.onResume()
        initView()
    }

    private fun initView() {
        // GetData and the rank task are started separately; the view setup in the rank callback
        // reads whatever GetData has stored in the fields by then.
        GetData().execute()
        // The rank endpoint gets the user id as a query parameter appended to UPDATE_RANK.
        val task = CheckRankTask(ServerConfig.UPDATE_RANK + "user_id=" + UserDetailInfo.userId)
        task.setOnCallBack(object : CheckRankTask.CallBackTask() {
            override fun CallBack(result:String) {
                // An empty result skips both the rank-up handling and all view setup; the footer
                // is re-enabled in either case.
                if (result != "") {
                    // This call only adds the rank-up dialogs; the view setup below runs at once
                    // without waiting for them to close.
                    setRankup(result)
                    setProf()
                    setRank()
                    setBirth()
                    setFavoVoice()
                    setCoinInfo()
                    setFreeTicket()
                    toUseCoinPage()
                    toGetCoinPage()
                    setInherit()
                    setAuth()
                }
                MainActivity.shared.setFooterEnable(true)
            }
        })
        task.execute()
    }

    private fun setProf() {
        profileImg = activity!!.findViewById(R.id.pimg) as ImageView
        backImg = activity!!.findViewById(R.id.mypage_back_img) as ImageView
        profileName = activity!!.findViewById(R.id.mypage_user_name) as TextView
        userIntro = activity!!.findViewById(R.id.mypage_user_intro) as TextView
        profileChange = activity!!.findViewById(R.id.change_button) as Button

        // The change button opens UserProfileEditActivity; the views are cached in fields each
        // time this runs.
        profileChange!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(activity, UserProfileEditActivity::class.java)
                startActivity(intent)
            }

        })
        // Both images use centre crop, full disk caching and high priority, with a default
        // drawable as placeholder and error image.
        val profileImgOptions = RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.def_user_thumb)
                .error(R.drawable.def_user_thumb)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)

        // The URL base depends on the image type: the default type uses DEF_IMG_URL, the uploaded
        // type uses UPLOAD_IMG_LINK, and any other type leaves the URL empty.
        var imgUrl:String = ""
        if (UserMypageFragment.castProfileImgType == Flags.ImgType.Default.value) {
            imgUrl = ServerConfig.DEF_IMG_URL + UserMypageFragment.castProfileImgFile
        }else if (UserMypageFragment.castProfileImgType == Flags.ImgType.Upload.value){
            imgUrl = ServerConfig.UPLOAD_IMG_LINK + UserMypageFragment.castProfileImgFile
        }

        // An exception while starting either Glide load is printed and skipped, so the name and
        // intro below are still set.
        try {
            Glide.with(this@UserMypageFragment.context!!)
                    .load(imgUrl)
                    .apply(profileImgOptions)
                    .into(profileImg!!)

            val headerImgOptions = RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.def_user_header)
                    .error(R.drawable.def_user_header)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH)
            // Reset here so an unknown header type gives an empty URL instead of reusing the
            // profile image URL.
            imgUrl = ""
            if (UserMypageFragment.castBackImgType == Flags.ImgType.Default.value) {
                imgUrl = ServerConfig.DEF_BACK_IMG_LINK + UserMypageFragment.castBackImgFile
            }else if (UserMypageFragment.castBackImgType == Flags.ImgType.Upload.value){
                imgUrl = ServerConfig.UPLOAD_BACK_IMG_LINK + UserMypageFragment.castBackImgFile
            }

            Glide.with(this@UserMypageFragment.context!!)
                    .load(imgUrl)
                    .apply(headerImgOptions)
                    .into(backImg!!)

        }catch (e:Exception) {
            e.printStackTrace()
        }

        profileName!!.setText(UserMypageFragment.name)


         // The literal "null" is checked because org.json's getString gives that text for a JSON
         // null; all three cases show the default greeting.
         if (UserMypageFragment.intro == null || UserMypageFragment.intro == "" || UserMypageFragment.intro == "null") {
             userIntro!!.setText("よろしくお願いします。")
         }else {
             userIntro!!.setText(UserMypageFragment.intro)
         }
    }

    /**
     * Maps UserDetailInfo.userRank, a string id from "1" to "7", to a badge drawable and a rank
     * name; any other value shows the beginner badge.
     */
    private fun setRank() {

        var rankName = ""
        var rankId = UserDetailInfo.userRank
        when(rankId) {
            "1" -> {
                activity!!.findViewById<View>(R.id.rank_img).setBackgroundResource(R.drawable.beginner)
                rankName = "ビギナー"
            }
            "2" -> {
                activity!!.findViewById<View>(R.id.rank_img).setBackgroundResource(R.drawable.bronze)
                rankName = "ブロンズ"
            }
            "3" -> {
                activity!!.findViewById<View>(R.id.rank_img).setBackgroundResource(R.drawable.silver)
                rankName = "シルバー"
            }
            "4" -> {
                activity!!.findViewById<View>(R.id.rank_img).setBackgroundResource(R.drawable.gold)
                rankName = "ゴールド"
            }
            "5" -> {
                activity!!.findViewById<View>(R.id.rank_img).setBackgroundResource(R.drawable.crystal)
                rankName = "クリスタル"
            }
            "6" -> {
                activity!!.findViewById<View>(R.id.rank_img).setBackgroundResource(R.drawable.platinum)
                rankName = "プラチナ"
            }
            "7" -> {
                activity!!.findViewById<View>(R.id.rank_img).setBackgroundResource(R.drawable.blackv2)
                rankName = "ブラック"
            }
            else -> {
                activity!!.findViewById<View>(R.id.rank_img).setBackgroundResource(R.drawable.beginner)
                rankName = "ビギナー"
            }
        }

        activity!!.findViewById<TextView>(R.id.rank_name).setText(rankName)
        activity!!.findViewById<TextView>(R.id.time_for_next_rank).setText("ランクアップまであと " + timeForNextRank + "分")

        activity!!.findViewById<View>(R.id.rank_detail).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@UserMypageFragment.context, RankDetailActivity::class.java)
                this@UserMypageFragment.context!!.startActivity(intent)
            }

        })
    }

    /**
     * The label shows the server's birthday text, but the picker opens on mYear/mMonth/mDay, the
     * date last chosen in it, not on a parsed form of that text.
     */
    private fun setBirth() {
        activity!!.findViewById<TextView>(R.id.birth_lbl).setText(UserMypageFragment.birthDay)

        activity!!.findViewById<View>(R.id.cell_birth).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                DatePickerDialog(
                        this@UserMypageFragment.context!!, onDateSetListener,
                        mYear, mMonth, mDay).show()

            }

        })
    }

    /**
     * Shows the saved-voice count against the limit from UserDetailInfo and opens
     * FavoVoiceActivity on tap.
     */
    private fun setFavoVoice() {
        val voiceLimitCnt = UserDetailInfo.limitVoiceCnt.toString()
        val str = UserDetailInfo.favoVoice
        // The count equals the number of commas in favoVoice, because Kotlin's split keeps empty
        // pieces: "12,34," gives three pieces and a count of 2, and an empty string gives 0.
        val favoVoiceCnt = (str.split(",").size-1).toString()

        activity!!.findViewById<TextView>(R.id.voice_cnt).setText(favoVoiceCnt + " / " + voiceLimitCnt)

        activity!!.findViewById<View>(R.id.cell_voice).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@UserMypageFragment.context, FavoVoiceActivity::class.java)
                this@UserMypageFragment.context!!.startActivity(intent)
            }

        })
    }

    /**
     * The phone number decides between two states. Unverified (null, empty or "null") enables the
     * row, sets it 56dp tall and shows 認証する with the recommendation text. Verified disables the
     * row, sets it 50dp tall, colours the label green and hides the recommendation.
     */
    private fun setAuth() {
        val telNumber = UserDetailInfo.getTelNumber()
        if (telNumber == null || telNumber == "" || telNumber == "null") {
            //未認証
            this@UserMypageFragment.view!!.findViewById<RelativeLayout>(R.id.auth_clickable_view).isEnabled = true
            var params = this@UserMypageFragment.view!!.findViewById<FrameLayout>(R.id.auth_cell).layoutParams
            params.height = Utils.convertDpToPx(this@UserMypageFragment.context!!, 56)
            this@UserMypageFragment.view!!.findViewById<FrameLayout>(R.id.auth_cell).layoutParams = params
            this@UserMypageFragment.view!!.findViewById<TextView>(R.id.auth_lbl).setTextColor(this@UserMypageFragment.resources.getColor(R.color.colorMainText))
            this@UserMypageFragment.view!!.findViewById<TextView>(R.id.auth_lbl).setText("認証する")
            this@UserMypageFragment.view!!.findViewById<TextView>(R.id.auth_reco_lbl).visibility = View.VISIBLE
        }else {
            //認証済
            this@UserMypageFragment.view!!.findViewById<RelativeLayout>(R.id.auth_clickable_view).isEnabled = false
            var params = this@UserMypageFragment.view!!.findViewById<FrameLayout>(R.id.auth_cell).layoutParams
            params.height = Utils.convertDpToPx(this@UserMypageFragment.context!!, 50)
            this@UserMypageFragment.view!!.findViewById<FrameLayout>(R.id.auth_cell).layoutParams = params
            this@UserMypageFragment.view!!.findViewById<TextView>(R.id.auth_lbl).setTextColor(Color.parseColor("#ff99cc00"))
            this@UserMypageFragment.view!!.findViewById<TextView>(R.id.auth_lbl).setText("認証済み")
            this@UserMypageFragment.view!!.findViewById<TextView>(R.id.auth_reco_lbl).visibility = View.GONE
        }

        this@UserMypageFragment.view!!.findViewById<RelativeLayout>(R.id.auth_clickable_view).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The enabled flag set above acts as the gate, so TelAuthActivity opens only for
                // an unverified user.
                if (this@UserMypageFragment.view!!.findViewById<RelativeLayout>(R.id.auth_clickable_view).isEnabled) {
                    val intent = Intent(this@UserMypageFragment.context, TelAuthActivity::class.java)
                    this@UserMypageFragment.startActivity(intent)
                }
            }

        })
    }

    private fun setCoinInfo() {
        activity!!.findViewById<TextView>(R.id.coin_lbl).setText(UserMypageFragment.coin + "コイン")

        activity!!.findViewById<View>(R.id.cell_coin).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Records the purchase entry point before the coin shop opens.
                ActionHistoryUtil.addAction(ActionHistoryUtil.ACTION_NAME.coin_purchase_from, "from_mypage")

                val intent = Intent(this@UserMypageFragment.context, BuyCoinActivity::class.java)
                this@UserMypageFragment.context!!.startActivity(intent)
            }

        })
    }

    /**
     * Called from GetData.onPostExecute rather than from the rank callback, so the point cell
     * updates as soon as the response is parsed; it uses the fragment's own view, which must exist
     * at that point.
     */
    private fun setPointInfo() {
        this@UserMypageFragment.view!!.findViewById<TextView>(R.id.point_lbl).setText(point + "pt")

        // The cell is 56dp tall with the expiry warning shown and 50dp without it, the same
        // heights as the verification cell.
        if (isSoonExpiredPoint) {
            var params = this@UserMypageFragment.view!!.findViewById<FrameLayout>(R.id.point_cell).layoutParams
            params.height = Utils.convertDpToPx(this@UserMypageFragment.context!!, 56)
            this@UserMypageFragment.view!!.findViewById<FrameLayout>(R.id.point_cell).layoutParams = params
            this@UserMypageFragment.view!!.findViewById<TextView>(R.id.warn_expire_lbl).visibility = View.VISIBLE
        }else {
            var params = this@UserMypageFragment.view!!.findViewById<FrameLayout>(R.id.point_cell).layoutParams
            params.height = Utils.convertDpToPx(this@UserMypageFragment.context!!, 50)
            this@UserMypageFragment.view!!.findViewById<FrameLayout>(R.id.point_cell).layoutParams = params
            this@UserMypageFragment.view!!.findViewById<TextView>(R.id.warn_expire_lbl).visibility = View.GONE
        }
    }

    private fun setFreeTicket(){
        activity!!.findViewById<TextView>(R.id.free_ticket).setText(UserMypageFragment.ticket + "枚")

        // A ticket that is null or not an integer is not copied. The count is also copied into
        // UserDetailInfo.freeTime for use outside this screen.
        UserMypageFragment.ticket?.toIntOrNull()?.let { UserDetailInfo.setFreeTime(it) }
    }

    private fun toUseCoinPage(){
        activity!!.findViewById<View>(R.id.use_detail_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@UserMypageFragment.context, CoinHisActivity::class.java)
                // The same CoinHisActivity is opened with isGet false here and with isGet true
                // from get_detail_btn.
                intent.putExtra("isGet", false)
                this@UserMypageFragment.context!!.startActivity(intent)
            }

        })
    }

    private fun toGetCoinPage(){
        this@UserMypageFragment.view!!.findViewById<TextView>(R.id.get_detail_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@UserMypageFragment.context, CoinHisActivity::class.java)
                intent.putExtra("isGet", true)
                this@UserMypageFragment.context!!.startActivity(intent)
            }

        })

        // The point history screen is opened with isGet true.
        this@UserMypageFragment.view!!.findViewById<TextView>(R.id.get_point_detail_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@UserMypageFragment.context, PointHisActivity::class.java)
                intent.putExtra("isGet", true)
                this@UserMypageFragment.context!!.startActivity(intent)
            }

        })
    }

    private fun setInherit(){
        activity!!.findViewById<View>(R.id.cell_inherit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@UserMypageFragment.context, InheritCodePwdActivity::class.java)
                this@UserMypageFragment.context!!.startActivity(intent)
            }

        })
    }


    /**
     * Fetches the page JSON with a plain GET on a background thread, then copies its fields into
     * the companion object and instance fields on the main thread.
     */
    inner class GetData : AsyncTask<Void, Void, String>() {
        /**
         * Built in onPreExecute on the main thread, so it uses the user id current when the task
         * starts.
         */
        internal var json_url: String = ""
        override fun onPreExecute() {
            json_url = ServerConfig.MY_PAGE_URL + "id=" + UserDetailInfo.userId
            LogUtils.outd(UserMypageFragment.TAG, "GetDataTask-Api", "Mypage(ユーザ)プロフィール-Url", "" + json_url)
        }

        /**
         * Returns the response body, or null after a malformed URL, an I/O error or an interrupt;
         * other exceptions are not caught here.
         */
        override fun doInBackground(vararg voids: Void): String? {
            try {
                val url = URL(json_url)
                val httpURLConnection = url.openConnection() as HttpURLConnection
                val `is` = httpURLConnection.inputStream
                val stringResponse = Utils.convertInputStreamToString(`is`)
                httpURLConnection.disconnect()
                return stringResponse

            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            return null
        }

        override fun onProgressUpdate(vararg values: Void) {
            super.onProgressUpdate(*values)
        }

        override fun onPostExecute(result: String?) {
            json_string = result
            LogUtils.outd(UserMypageFragment.TAG, "GetDataTask-Api", "Response", "" + result)
            // A failed request shows an error dialog through the host activity.
            if (json_string == null) {
                IOSDialog.Builder(activity)
                        .setTitle(R.string.AlertTitleError).setMessage(R.string.AlertMsgError)
                        .setPositiveButton(R.string.server_alert_confirm, { dialog, which -> })
                        .show()
            }

            // Any parse error or missing key, and any exception from setPointInfo, ends in this
            // catch and is only logged; fields assigned before the failing key keep their new
            // values.
            try {
                val jsonObj = JSONObject(json_string)
                val status = jsonObj.getInt("status")

                // Status 100 is treated as success; any other status is only logged and leaves the
                // stored fields unchanged.
                if (status == 100) {

                    val result = jsonObj.getJSONObject("result")

                    castProfileImgFile = result.getString("icon");
                    castProfileImgType = result.getString("icon_type")
                    castBackImgFile = result.getString("bgimage");
                    castBackImgType = result.getString("bg_type")
                    name = result.getString("name");
                    intro = result.getString("intro_text")
                    feel = result.getString("feel_name")

                    birthDayInfo = result.getString("dateOfBirth");
                    // total_call_time is read as an int and becomes the minutes shown in the
                    // rank-up label.
                    timeForNextRank = result.getInt("total_call_time");
                    point = result.getString("point")
                    // isNull is checked first, so a missing or JSON-null flag counts as false
                    // instead of throwing.
                    if (!result.isNull("is_soon_expired_point") && result.getInt("is_soon_expired_point") > 0) {
                        isSoonExpiredPoint = true
                    }else {
                        isSoonExpiredPoint = false
                    }

                    // A JSON null birthday arrives as the text "null" and is replaced with the
                    // input prompt.
                    if (birthDayInfo == "null") {
                        birthDay = "入力してください"
                    } else {
                        birthDay = birthDayInfo
                    }
                    // Ticket and coin stay as text; setFreeTicket and setCoinInfo later show them
                    // with their units.
                    ticket = result.getString("ticket")
                    coin = result.getString("coin")
                    continueCode = result.getString("inheriting_code")
                    admin_flg = result.getString("admin_flg")

                    setPointInfo()

                } else {
                    LogUtils.outd(UserMypageFragment.TAG, "TopBackgroundTask-Api", "失敗", "" + status)

                }
            } catch (e: Exception) {
                Log.e("log_tag", "the Error parsing data " + e.toString())
            }
        }
    }

    /**
     * The text "null" means no dialog; otherwise each "|"-separated piece becomes one dialog.
     */
    private fun setRankup(rankupInfoStr:String){

        if (rankupInfoStr == "null") {
            return
        }

        // "|" 区切りのランクアップ情報を末尾の空要素を除いて一件ずつ表示する
        val separator = Regex("\\|")
        val rankupInfos = separator.split(rankupInfoStr)
        // For example, "A|B||" splits into A, B and two empty strings, which leaves the queue A,
        // B; a LinkedList is used because dialogs are removed from the front.
        showRankupDialog(LinkedList(rankupInfos.dropLastWhile { it.isEmpty() }))

    }

    /**
     * Shows the head of the queue in a RankupDialogFragment. Its callback removes that head and
     * recurses, so the dialogs appear one after another in order.
     */
    private fun showRankupDialog(rankupInfo:MutableList<String>) {

        // An empty queue, including the one left after the last dialog closes, runs initView again
        // and fetches both the page and the rank status anew.
        if (rankupInfo.size == 0) {
            initView()
            return
        }

        var arguments:Bundle = Bundle()
        arguments.putString("rankupInfo", rankupInfo.get(0))
        var deleteDialogFragment = RankupDialogFragment()
        deleteDialogFragment.arguments = arguments
        deleteDialogFragment.setOnCallBack(object : RankupDialogFragment.CallBackTask() {
            override fun CallBack() {
                rankupInfo.removeAt(0)
                showRankupDialog(rankupInfo)
            }

        })
        // commitAllowingStateLoss lets the dialog be added even after the activity's state has
        // been saved, but then the dialog can be lost if that saved state is restored.
        var ft = fragmentManager!!.beginTransaction()
        ft.add(deleteDialogFragment, "rankup")
        ft.commitAllowingStateLoss()
    }
}

/*
 * Lets a user edit one day's schedule. initView must run first: it sets the year, the zero-based
 * month and the day, colours the header, loads rows from a JSON array and rebuilds the minute and
 * end-hour pickers. The add and rest buttons post a JSON body through AddScheduleData. Only on a
 * successful response does addDeterminedView add a row and, for timed entries, a ScheduleDateTime
 * to mutableScheduleList, which is kept sorted by start. validation checks a new range against the
 * clock and that list, and removeDetermindedView drops a row and its matching entry.
 */
package jp.ne.telronor.voice.ui.view

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.os.AsyncTask
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.TimePicker

import androidx.constraintlayout.widget.ConstraintLayout

import com.ligl.android.widget.iosdialog.IOSDialog

import java.io.BufferedInputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * キャストのスケジュールを編集するView
 */
class CastScheduleEditView : ConstraintLayout {
    /**
     * Set only by initView. monthVal is zero-based like Calendar.MONTH: it is passed straight to
     * Calendar.set and shown as +1. The button handlers and validation read all three with !!, so
     * initView must run before any click.
     */
    var dateVal: Int? = null
    var monthVal: Int? = null
    var yearVal: Int? = null
    // 追加済みスケジュールの一覧
    var layout_for_added: LinearLayout? = null
    // 背景画像
    var bg: ImageView? = null
    // 日付
    var tvDate: TextView? = null
    // スケジュール未設定時の表示
    var tvTbd: TextView? = null
    // 開始時間
    var startTime: TimePicker? = null
    // 終了時間
    var endTime: TimePicker? = null

    // 終了時間の時間タイムピッカー
    var endTimeHourPicker : NumberPicker? = null

    // 休み登録ボタン(00:00-00:00で登録)
    var restBtn: ImageView? = null
    // 「スケジュールの追加」ボタン
    var addBtn: ImageView? = null
    /** 何分間隔で選択するか(※15の場合は 0,15,30,45 となる) */
    private val MINUTE_INTERVAL = 15
    /** サーバーへ登録する前の時間確認で利用するリスト */
    private val mutableScheduleList : MutableList<ScheduleDateTime> = mutableListOf()

    /**
     * Read-only view of the same list instance, so validation sees every entry that
     * addDeterminedView has added.
     */
    val scheduleList : List<ScheduleDateTime>
        get() {
            return mutableScheduleList
        }

    /**
     * Every constructor calls initialize, so the inflated layout and listeners exist however the
     * view is created.
     */
    constructor(context: Context) : super(context) {
        initialize(context)
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize(context)
    }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize(context)
    }

    private fun initialize(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.cast_schedule_edit, this, true)
        layout_for_added = findViewById(R.id.schedule_edit_added_list)
        this.tvDate = findViewById(R.id.schedule_edit_date)
        this.bg = findViewById(R.id.schedule_edit_bg)
        this.tvTbd = findViewById(R.id.schedule_edit_tbd)
        this.startTime = findViewById(R.id.schedule_edit_time_start)
        this.endTime = findViewById(R.id.schedule_edit_time_end)
        this.startTime!!.setIs24HourView(true)
        this.endTime!!.setIs24HourView(true)

        this.restBtn = findViewById(R.id.schedule_edit_rest)
        // A rest day is posted as 00:00 to 00:00. addDeterminedView recognises this pair, hides
        // the add button and keeps the entry out of the overlap list.
        this.restBtn!!.setOnClickListener {
            var s = String.format("", yearVal, monthVal!! +1, dateVal)
            val map = HashMap<String ,String>()
            map["cast_id"] = UserDetailInfo.userId
            map["start_time"] = "00:00"
            map["end_time"] = "00:00"
            map["date"] = s
            AddScheduleData(map).execute(ServerConfig.SCHEDULE_URL)
        }

        this.addBtn = findViewById(R.id.schedule_edit_add)
        this.addBtn!!.setOnClickListener {
            // The limit counts rows in layout_for_added, including rows loaded from JSON in
            // initView.
            if (layout_for_added!!.childCount >= 5) {
                IOSDialog.Builder(context)
                    .setTitle("スケジュール編集")
                    .setMessage("設定できるスケジュールは\n5つまでです。")
                    .setPositiveButton("", null)
                    .show()
                return@setOnClickListener
            }

            // The minute pickers hold indexes 0 to 3 (see initView), so index 2 becomes 2 * 15 =
            // 30 minutes.
            val sMinute = startTime!!.minute * MINUTE_INTERVAL
            val eMinute = endTime!!.minute * MINUTE_INTERVAL
            var startHm = String.format("", startTime!!.hour, sMinute)
            // The end hour comes from endTimeHourPicker rather than endTime.hour because that
            // picker is widened to allow 24.
            var endHm = String.format("", endTimeHourPicker?.value, eMinute)
            var s = String.format("", yearVal, monthVal!! +1, dateVal)


            val sHour = startTime!!.hour
            val eHour = endTimeHourPicker!!.value


            // Only an empty message counts as success; any other string is shown in a dialog and
            // nothing is sent.
            var s2 = validation(sHour, sMinute, eHour, eMinute)
            if(s2 == ""){
                val map = HashMap<String ,String>()
                map["cast_id"] = UserDetailInfo.userId
                map["start_time"] = startHm
                map["end_time"] = endHm
                map["date"] = s
                AddScheduleData(map).execute(ServerConfig.SCHEDULE_URL)
            }else{
                IOSDialog.Builder(context)
                    .setTitle("スケジュール編集")
                    .setMessage(s2)
                    .setPositiveButton("", null)
                    .show()
            }
        }
    }


    /**
     * 日時設定用コンポーネントに入力された
     * 開始日時と終了日時の情報をもとに
     * 正しい日時設定がなされているかを確認するメソッド<br><br>
     *
     * エラーとなる条件 : <br>
     * ①開始日時が現在以前の場合<br>
     * ②開始時刻が終了時刻より後の場合<br>
     * ③開始時刻と終了時刻が同一の場合<br>
     * ④24時表記で分が0以外の場合<br>
     * ⑤設定済みの時間帯と重なる場合<br>
     * @param startHour 開始する時刻（時間）
     * @param startMinute 開始する時刻（分）
     * @param endHour 終了する時刻（時間）
     * @param endMinute 終了する時刻（分）
     *
     * @return エラーメッセージ。問題がなければ ""
     */
    fun validation(startHour : Int, startMinute : Int, endHour: Int, endMinute: Int): String{
        // All three calendars use the same zone, so their millisecond values compare directly with
        // ScheduleDateTime, which also uses Asia/Tokyo.
        val timezoneTokyo = TimeZone.getTimeZone("Asia/Tokyo")
        val locale = Locale.JAPANESE
        val nowTime : Calendar = Calendar.getInstance(timezoneTokyo, locale)
        val startTime : Calendar = Calendar.getInstance(timezoneTokyo, locale).apply {
            set(yearVal!!, monthVal!!, dateVal!!, startHour, startMinute, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val endTime : Calendar = Calendar.getInstance(timezoneTokyo, locale).apply {
            // For example, 24:00 becomes 23:59 on the same day, so a 22:00 start still compares as
            // earlier.
            if(endHour == 24){
                // 24時の場合は同日の23時59分として扱う
                set(yearVal!!, monthVal!!, dateVal!!, 23, 59, 0)
            }else {
                set(yearVal!!, monthVal!!, dateVal!!, endHour, endMinute, 0)
            }
            set(Calendar.MILLISECOND, 0)
        }

        val nowTimeValue : Long = nowTime.timeInMillis
        val startTimeValue : Long = startTime.timeInMillis
        val endTimeValue : Long = endTime.timeInMillis

        // 過去の日時を指定している
        if ( startTimeValue <= nowTimeValue) {
            return "過去のスケジュールは設定できません"
        }

        // 開始と終了の時刻が逆転している
        if (startTimeValue > endTimeValue){
            return "開始時刻が終了時刻より先の時刻になっています"
        }

        // 開始と終了の時刻が同一である
        if (startTimeValue == endTimeValue) {
            return "終了時刻は開始時刻より後にしてください"
        }

        // 24時表記で分が0以外になっている
        if(endHour == 24 && endMinute != 0)
            return "時刻は24時以前で設定してください。\n24時以降で設定する場合は、次の日に記入してください。"

        // 他提出済みの時刻範囲と被っている
        for( s in scheduleList) {
            // 開始時間をMillisで
            val s_start = s.start.timeInMillis
            // 終了時間をMillisで
            val s_end = s.end.timeInMillis
            // 存在している時間帯スケジュールの間に指定されたスケジュールが配置されているか
            if((endTimeValue > s_start) && (startTimeValue < s_end)) {
                // Ranges are half-open. A new 12:00–13:00 passes against an existing 10:00–12:00
                // because startTimeValue < s_end fails. A new 11:30–13:00 is rejected, naming the
                // first overlapping entry in sorted order.
                return String.format("",
                    s.start.get(Calendar.HOUR_OF_DAY),
                    s.start.get(Calendar.MINUTE),
                    s.end.get(Calendar.HOUR_OF_DAY),
                    s.end.get(Calendar.MINUTE)
                )
            }
        }
        // Reached only when no rule fails and no stored range overlaps.
        return ""
    }

    fun initView(year : Int, month : Int, date : Int, day_of_week: String, json: JSONArray?) {
        // These must be set before the addDeterminedView calls below, which build calendars from
        // them with !!.
        yearVal = year
        monthVal = month
        dateVal = date
        // 表示日付
        var s = String.format("", month + 1, date, day_of_week)
        tvDate!!.text = s
        // 曜日ごとの背景色
        if(day_of_week == ""){
            bg!!.setBackgroundColor(Color.parseColor(""))
        }else if(day_of_week == ""){
            bg!!.setBackgroundColor(Color.parseColor("#fbedec"))
        }else{
            bg!!.setBackgroundColor(Color.parseColor(""))
        }

        // スケジュール一覧
        if(json != null ) {
            val length = json.length()
            for (i in 0 until length) {
                val schedule = json.getJSONObject(i)
                val startDate = schedule.getString("start_date")
                val dateM = String.format("", year, month + 1, date)
                // Only entries whose start_date equals this day's formatted date become rows; the
                // rest of the array is skipped.
                if (startDate == dateM) {
                    var s = schedule.getString("start_time")
                    var e = schedule.getString("end_time")
                    addDeterminedView(s, e, startDate)
                }
            }
        }


        // システムのリソースIDから分のNumberPickerを取得して独自仕様の時刻リストを表示する
        try {
            var list = arrayListOf<String>()
            // With MINUTE_INTERVAL at 15, this adds four labels, for i = 0, 15, 30 and 45.
            for (i in 0 until 60 step MINUTE_INTERVAL) {
                list.add(String.format("", i))
            }
            // 開始分選択
            var numPicker : NumberPicker = this.startTime!!.findViewById(Resources.getSystem().getIdentifier(
                "minute",
                "",
                "android"
            ))
            // The platform's minute picker inside the TimePicker is found by its system resource
            // id. From here on, its value is an index into the labels, not a minute.
            numPicker.minValue = 0
            // 60 / 15 - 1 = 3, giving indexes 0 to 3.
            numPicker.maxValue = (60 / MINUTE_INTERVAL) - 1   // 0スタートのインデックス参照
            numPicker.displayedValues = list.toTypedArray()
            numPicker.wrapSelectorWheel = true

            // 終了分選択
            numPicker = this.endTime!!.findViewById(Resources.getSystem().getIdentifier(
                "minute",
                "",
                "android"
            ))
            numPicker.minValue = 0
            numPicker.maxValue = (60 / MINUTE_INTERVAL) - 1   // 0スタートのインデックス参照
            numPicker.displayedValues = list.toTypedArray()
            numPicker.wrapSelectorWheel = true

            // 終了時間用　時間選択部分を0〜24時に設定
            list.clear()
            // 25 labels, 0 through 24, matching the maxValue of 24 set below.
            for ( i in 0..24 ) {
                list.add(String.format("", i))
            }
            this.endTimeHourPicker = this.endTime!!.findViewById(Resources.getSystem().getIdentifier(
                "hour",
                "",
                "android"
            ))
            // Only the end picker is widened; the start hour keeps its normal 0 to 23 range.
            this.endTimeHourPicker?.maxValue = 24
            this.endTimeHourPicker?.displayedValues = list.toTypedArray()

            // Captures the end-time minute picker, the last one assigned to numPicker.
            var minutePicker = numPicker

            // 値の変更があった際に別に制御をかける
            this.endTimeHourPicker?.setOnValueChangedListener { picker, oldVal, newVal ->
                if(newVal == 24){
                    // Index 0 is the :00 label, so 24:00 is the only time in that hour. validation
                    // also rejects hour 24 with non-zero minutes.
                    minutePicker.setValue(0) // 24時の場合は分を00にする
                }
            }
        } catch (e: Exception) {
            // Any failure here is only logged, and the pickers keep whatever setup had completed.
            e.printStackTrace()
        }
    }

    /**
     * Assumes row i belongs to list entry i. After sorting, each row's text is rewritten from the
     * sorted list, so the rows read in ascending start order.
     */
    private fun updateList() {
        for(i in 0 until layout_for_added!!.childCount){
            val view = layout_for_added!!.getChildAt(i) as CastScheduleAddedView
            val add_schedule = scheduleList[i]
            view.startTime!!.text = String.format("", add_schedule.start.get(Calendar.HOUR_OF_DAY), add_schedule.start.get(Calendar.MINUTE))
            view.endTime!!.text = String.format("", add_schedule.end.get(Calendar.HOUR_OF_DAY), add_schedule.end.get(Calendar.MINUTE))
        }
    }

    private fun addDeterminedView(startTime: String, endTime: String, date: String) {
        val view = CastScheduleAddedView(context)
        layout_for_added!!.addView(view)

        view.setData(
            startTime,
            endTime,
            date
        ) { v -> this.removeDetermindedView(v) }

        // Any row hides the placeholder and the rest button; removeDetermindedView restores them
        // when the last row goes.
        this.tvTbd!!.visibility = View.INVISIBLE
        // 休みボタンを非表示
        this.restBtn!!.visibility = View.INVISIBLE
        //0:00-0:00 追加不可
        if (startTime == "00:00" && endTime == "00:00") {
            this.addBtn!!.visibility = View.INVISIBLE
            return
        }

        val temp = ScheduleDateTime()
        // 開始
        val sTimes = startTime.split(*charArrayOf(':'))
        temp.start.set(yearVal!!, monthVal!!, dateVal!!)
        temp.start.set(Calendar.HOUR_OF_DAY, sTimes[0].toInt())
        temp.start.set(Calendar.MINUTE, sTimes[1].toInt())
        temp.start.set(Calendar.SECOND, 0)
        temp.start.set(Calendar.MILLISECOND, 0)
        // 終了
        val eTimes = endTime.split(*charArrayOf(':'))
        temp.end.set(yearVal!!, monthVal!!, dateVal!!)
        temp.end.set(Calendar.HOUR_OF_DAY, eTimes[0].toInt())
        temp.end.set(Calendar.MINUTE, eTimes[1].toInt())
        temp.end.set(Calendar.SECOND, 0)
        temp.end.set(Calendar.MILLISECOND, 0)

        mutableScheduleList.add(temp)
        // もし2つ以上設定されている際には昇順に並び替える
        if(scheduleList.size > 1) {
            // Sorting by start millis keeps the list in the order updateList writes into the rows.
            mutableScheduleList.sortBy { it.start.timeInMillis }
        }
        updateList()
    }


    fun removeDetermindedView(v: CastScheduleAddedView) {
        // Entries are matched by start hour and minute only, read from the row's displayed text.
        val time = v.startTime!!.text.split(*charArrayOf(':'))
        for (it in mutableScheduleList) {
            if( it.start[Calendar.HOUR_OF_DAY] == time[0].toInt() && it.start[Calendar.MINUTE] == time[1].toInt()) {
                mutableScheduleList.remove(it)
                // Breaking right after remove stops the loop from iterating a list it just
                // modified, which would throw ConcurrentModificationException.
                break
            }
        }
        layout_for_added!!.removeView(v)
        // With no rows left, the empty-day state returns, including the add button that a rest
        // entry had hidden.
        if (layout_for_added!!.childCount <= 0) {
            this.tvTbd!!.visibility = View.VISIBLE
            this.restBtn!!.visibility = View.VISIBLE
            this.addBtn!!.visibility = View.VISIBLE
        }
    }

    /**
     * Runs the POST off the main thread. As an inner class, it can use the view's context and call
     * addDeterminedView from onPostExecute.
     */
    private inner class AddScheduleData(postData: Map<String, String>?) : AsyncTask<String, Void, JSONObject>() {
        private var postData: JSONObject? = null
        init {
            if (postData != null) {
                // The map becomes a JSON object that is sent as the request body and read back in
                // onPostExecute.
                this.postData = JSONObject(postData)
            }
        }
        override fun doInBackground(vararg params: String): JSONObject? {
            val urlConn: HttpURLConnection
            val bufferedInputStream: BufferedInputStream
            try {
                var url: URL? = null
                url = try {
                    URL(params[0])
                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                    null
                }
                urlConn = url!!.openConnection() as HttpURLConnection
                urlConn.doInput = true
                urlConn.doOutput = true
                urlConn.requestMethod = "POST"
                if (this.postData != null) {
                    val os = OutputStreamWriter(urlConn.outputStream)
                    os.write(this.postData.toString())
                    os.flush()
                }
                // The body is parsed only on HTTP 200; any other status falls through to return
                // null.
                val statusCode = urlConn.responseCode
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    //Read
                    bufferedInputStream = BufferedInputStream(urlConn.inputStream)
                    //Jsonに変換
                    val result = Utils.convertInputStreamToString(bufferedInputStream)
                    return JSONObject(result)
                } else {
                    // 失敗時のダイアログは onPostExecute で表示する
                    Log.i("ScheduleEditView", "status登録レスボンス$statusCode")
                }
            } catch (e: ProtocolException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // A null result reaches onPostExecute, which shows the failure dialog.
            return null
        }

        override fun onPostExecute(result: JSONObject?) {
            // Success needs both a parsed body and "error" set to false. The row is then built
            // from the values that were sent, not from the response.
            if(result == null || result.getBoolean("error")){
                IOSDialog.Builder(context)
                    .setTitle("スケジュール編集")
                    .setMessage("スケジュールの追加に失敗しました。")
                    .setPositiveButton("", null)
                    .show()
            }else {
                addDeterminedView(postData!!.getString("start_time"), postData!!.getString("end_time"), postData!!.getString("date"))
            }

        }
    }

    /**
     * バリデーションで利用する開始日時と終了日時を保持するインナークラス
     * @property start Calendar 開始日時
     * @property end Calendar 終了日時
     */
    inner class ScheduleDateTime () {
        /**
         * Uses the same zone and locale as validation, so their millisecond values are comparable.
         */
        val start : Calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPANESE)
        val end : Calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPANESE)
    }
}

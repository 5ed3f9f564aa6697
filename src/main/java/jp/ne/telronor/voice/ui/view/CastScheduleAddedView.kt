/*
 * Shows one added schedule slot as start and end times and lets the user delete it. setData fills
 * the time fields, blanking both for a 00:00–00:00 slot, and wires the delete button. Unless the
 * start field is empty, the button refuses when the slot starts less than five minutes from now in
 * Tokyo time. Otherwise it posts the cast id, times and date as JSON through the inner AsyncTask.
 * When the task finishes, the status it parsed decides whether the caller's action runs with this
 * view or a status alert is shown. Every constructor calls initialize first, which setData needs
 * because it dereferences the three text views with !!.
 */
package jp.ne.telronor.voice.ui.view

import android.content.Context
import android.os.AsyncTask
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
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
import jp.ne.telronor.voice.utils.AlertUtil
import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.utils.afterFinished
import org.json.JSONException
import org.json.JSONObject

class CastScheduleAddedView : ConstraintLayout {
    /**
     * Bound in initialize and null before it; setData asserts all three non-null.
     */
    var startTime: TextView? = null
    var endTime: TextView? = null
    var deleteBtn: TextView? = null


    constructor(context: Context) : super(context) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(
        context, attrs
    ) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        initialize(context)
    }

    fun initialize(context: Context) {
        // Attaching to this view means the ids below resolve among this view's own children.
        LayoutInflater.from(context).inflate(R.layout.cast_schedule_added, this, true)
        startTime = findViewById(R.id.schedule_added_startTime)
        endTime = findViewById(R.id.schedule_added_endTime)
        deleteBtn = findViewById(R.id.schedule_added_delete)
    }

    fun setData(
        start: String,
        end: String,
        date: String,
        action: (CastScheduleAddedView) -> Unit
    ) {
        // Both ends at 00:00 marks a slot without times; the click handler tests the start field's
        // text to decide whether the time limit applies.
        if (start == "00:00" && end == "00:00") {
            startTime!!.setText("")
            endTime!!.setText("")
        } else {
            startTime!!.setText(start)
            endTime!!.setText(end)
        }
        deleteBtn!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (startTime!!.text != "") {
                    val curCalender =
                        Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPANESE)
                    val startCalender =
                        Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPANESE)
                    // date is split on '-' as year, month, day and start on ':' as hour, minute; a
                    // missing or non-numeric part throws here.
                    val startTimeArr = date.split(*charArrayOf('-'))
                    val startDateArr = start.split(*charArrayOf(':'))
                    startCalender[Calendar.YEAR] = startTimeArr[0].toInt()
                    // Calendar months are zero-based, so a month of 3 is stored as 2.
                    startCalender[Calendar.MONTH] = startTimeArr[1].toInt() - 1
                    startCalender[Calendar.DAY_OF_MONTH] = startTimeArr[2].toInt()
                    startCalender[Calendar.HOUR_OF_DAY] = startDateArr[0].toInt()
                    startCalender[Calendar.MINUTE] = startDateArr[1].toInt()
                    // Seconds and milliseconds keep the current instant's values, since only five
                    // fields were set; the difference is negative once the slot has begun.
                    val diffTime = startCalender.timeInMillis - curCalender.timeInMillis
                    // 5 * 60 * 1000 is 300000 ms, so a slot starting in 4 minutes (240000) or
                    // already started is refused.
                    if (diffTime < 5 * 60 * 1000) {
                        val alertDialog = AlertDialog.Builder(context)
                        alertDialog.setTitle("")
                            .setMessage("スケジュールの変更は開始時刻の5分前までしかできません。")
                            .setPositiveButton("", null)
                            .show()
                        // Returning here skips the request, so the server is not called and the
                        // row stays.
                        return
                    }
                }
                val postData = HashMap<String, String>()
                // The server identifies the slot by UserDetailInfo.userId plus the same start, end
                // and date strings this row was given.
                postData["cast_id"] = UserDetailInfo.userId
                postData["start_time"] = start
                postData["end_time"] = end
                postData["start_date"] = date
                val deleteSchedule = DeleteScheduleData(postData)
                deleteSchedule.execute(ServerConfig.DELETE_SCHEDULE_URL)
                // The row goes only once the server has deleted the schedule; a failure is shown.
                deleteSchedule.afterFinished {
                    if (deleteSchedule.state == Flags.Status.Success.value) action.invoke(this@CastScheduleAddedView)
                    else AlertUtil.showBadStatusAlert(context, deleteSchedule.state).show()
                }
            }
        })
    }

    /**
     * Posts the JSON body to the URL it is executed with and keeps the response's status field in
     * state. state stays 0 unless an HTTP 200 reply whose body parses as JSON with an int status
     * arrives; I/O, protocol and JSON errors are printed and leave it unchanged.
     */
    private inner class DeleteScheduleData(postData: Map<String, String>?) :
        AsyncTask<String, Void, Void>() {
        private var postData: JSONObject? = null
        /**
         * Read by the completion callback in setData and compared with Flags.Status.Success.value.
         */
        var state = 0

        init {
            if (postData != null) {
                // Converting the map once here means doInBackground writes it as a JSON object of
                // string values.
                this.postData = JSONObject(postData)
            }
        }

        override fun doInBackground(vararg urls: String): Void? {
            val connection: HttpURLConnection
            val bufferedInputStream: BufferedInputStream
            var mURL: URL? = null
            try {
                try {
                    // Only the first URL passed to execute is used.
                    mURL = URL(urls[0])
                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                }
                if (mURL == null) throw NullPointerException()
                connection = mURL.openConnection() as HttpURLConnection
                connection.doInput = true
                // Output must be enabled before outputStream is opened to write the POST body.
                connection.doOutput = true
                connection.requestMethod = "POST"
                // With a null map the request is still a POST, just without a body.
                if (postData != null) {
                    val out = OutputStreamWriter(connection.outputStream)
                    out.write(postData!!.toString())
                    out.flush()
                }
                // Any other response code leaves state at its previous value.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    bufferedInputStream = BufferedInputStream(connection.inputStream)
                    // The whole body is read into a string before parsing, so a partial or
                    // non-JSON body ends in the JSONException handler.
                    val json_obj_str: String = Utils.convertInputStreamToString(bufferedInputStream)
                    val ret: JSONObject = JSONObject(json_obj_str)
                    state = ret.getInt("status")
                    when (state) {
                        1, 0 -> {
                        }
                        else -> {
                        }
                    }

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
}

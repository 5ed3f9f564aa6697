/*
 * Shows editable schedule rows for eight consecutive days, starting today in Tokyo time. onCreate
 * takes a JSON string from the launching intent's extras under "json_string_schedule" and reads
 * its "result" array. It passes that same array to each of the eight CastScheduleEditView rows,
 * together with that row's year, month, day and a one-character Japanese weekday. The close icon
 * only finishes the activity.
 */
package jp.ne.telronor.voice.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.ui.view.CastScheduleEditView
import org.json.JSONObject

class CastScheduleEditActivity : BaseActivity() {

    var json_string_schedule: String? = null
    val list: MutableList<CastScheduleEditView> = ArrayList()

    /**
     * 作成を開始する
     *
     * @param savedInstanceState 再生成時に以前の状態を含むBundle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cast_schedule_edit)

        val intent = getIntent()
        // The extras must be present, because !! throws otherwise; getJSONArray throws
        // JSONException if "result" is missing or is not an array.
        val bundle = intent.extras!!
        json_string_schedule = bundle.getString("json_string_schedule")
        val jsonObject = JSONObject(json_string_schedule)
        val result = jsonObject.getJSONArray("result")

        // The order of additions decides the dates: schedule_view1 gets today and schedule_view8
        // gets seven days later.
        list.add(findViewById(R.id.schedule_view1))
        list.add(findViewById(R.id.schedule_view2))
        list.add(findViewById(R.id.schedule_view3))
        list.add(findViewById(R.id.schedule_view4))
        list.add(findViewById(R.id.schedule_view5))
        list.add(findViewById(R.id.schedule_view6))
        list.add(findViewById(R.id.schedule_view7))
        list.add(findViewById(R.id.schedule_view8))

        var cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPANESE)
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes this
        // Sunday-first list; Monday is 2, which gives index 1, "月".
        val days = listOf("日", "月", "火", "水", "木", "金", "土")
        for (i in 0..list.size - 1) {
            // Calendar.MONTH is zero-based, so January arrives here as 0.
            list.get(i).initView(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), days.get(cal.get(Calendar.DAY_OF_WEEK) - 1), result)

            // Breaking before the add leaves the calendar on the eighth date; add rolls months and
            // years over, so Jan 31 plus one day gives Feb 1.
            if (i == list.size - 1) {
                break
            }

            //翌日に設定
            cal.add(Calendar.DAY_OF_MONTH, 1)
        }

        val close = findViewById<ImageView>(R.id.schedule_edit_close)
        close.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
    }
}

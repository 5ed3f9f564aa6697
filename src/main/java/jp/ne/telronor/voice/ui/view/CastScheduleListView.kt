/*
 * Shows one day of a schedule list: a date, up to five time labels, a placeholder label and a
 * background colour. initView hides the placeholder and all five time views first. It then shows
 * either the placeholder alone when the list is empty, or one time view per entry in order.
 */
package jp.ne.telronor.voice.ui.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import jp.ne.telronor.voice.R

class CastScheduleListView : ConstraintLayout {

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

    /**
     * The layout is inflated into this view at construction, so initView can look up its children
     * by id.
     */
    private fun initialize(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.cast_schedule_list, this, true)
    }

    fun initView(dateStr: String, timeStr: List<String>, bgColor: String) {
        val date: TextView = findViewById(R.id.schedule_list_date)
        val bg: ImageView = findViewById(R.id.schedule_list_bg)
        val tbd: TextView = findViewById(R.id.schedule_list_tbd)
        val times = arrayListOf<TextView>()
        times.add(findViewById(R.id.schedule_list_time1))
        times.add(findViewById(R.id.schedule_list_time2))
        times.add(findViewById(R.id.schedule_list_time3))
        times.add(findViewById(R.id.schedule_list_time4))
        times.add(findViewById(R.id.schedule_list_time5))
        date.setText(dateStr)
        // Hiding everything first means reusing the view with fewer times leaves no earlier labels
        // visible.
        tbd.visibility = View.GONE
        for (item in times) {
            item.visibility = View.GONE
        }
        if (timeStr.count() == 0) {
            tbd.visibility = View.VISIBLE
        } else {
            for (i in timeStr.indices) {
                // Only five slots exist, so with seven times the first five are shown and the rest
                // dropped.
                if (i >= times.size) continue
                times[i].setText(timeStr[i])
                times[i].visibility = View.VISIBLE
            }
        }
        // bgColor must be a string Color.parseColor accepts, such as "#RRGGBB"; anything else
        // throws IllegalArgumentException.
        bg.setBackgroundColor(Color.parseColor(bgColor))
    }
}

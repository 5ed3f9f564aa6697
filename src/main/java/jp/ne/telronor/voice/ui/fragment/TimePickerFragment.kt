/*
 * Dialog fragment showing a 24-hour time picker preset to the current time, reporting the chosen
 * hour and minute to its host. onAttach captures the host as listener, and onTimeSet reports
 * through it.
 */
package jp.ne.telronor.voice.ui.fragment

import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.widget.TimePicker
import androidx.fragment.app.DialogFragment
import java.util.Calendar

class TimePickerFragment : DialogFragment(), TimePickerDialog.OnTimeSetListener {

    interface OnTimeSelectedListener {
        fun onSelected(hour: Int, minute: Int)
    }

    private lateinit var listener: OnTimeSelectedListener

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement OnTimeSelectedListener; otherwise listener stays unset and
        // onTimeSet throws UninitializedPropertyAccessException.
        if (context is OnTimeSelectedListener) {
            this.listener = context
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val c = Calendar.getInstance()
        val hour = c.get(Calendar.HOUR_OF_DAY)
        val minute = c.get(Calendar.MINUTE)
        return TimePickerDialog(activity, this, hour, minute, true)
    }

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        listener.onSelected(hourOfDay, minute)
    }
}

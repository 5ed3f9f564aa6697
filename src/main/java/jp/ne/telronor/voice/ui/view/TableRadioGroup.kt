/*
 * RadioButtons are hooked as children are added: onViewAdded walks each new subtree, gives any
 * button without an id a generated one, and attaches buttonListener. A user check calls check(),
 * which unchecks the previous button, found by its id, and records the new one. The updating flag
 * stops that unchecking from re-entering the listener. Only buttons already inside a subtree when
 * that subtree joins the table are hooked.
 */
package jp.ne.telronor.voice.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.TableLayout

/**
 * TableLayout that keeps one RadioButton checked across all of its rows, like a RadioGroup whose
 * buttons sit in TableRows.
 */
class TableRadioGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TableLayout(context, attrs) {

    interface OnCheckedChangeListener {
        fun onCheckedChanged(group: TableRadioGroup, checkedId: Int)
    }

    /** Id of the checked button, or -1 when none is checked. */
    var checkedRadioButtonId: Int = View.NO_ID
        private set

    private var listener: OnCheckedChangeListener? = null
    private var updating = false

    private val buttonListener = CompoundButton.OnCheckedChangeListener { button, isChecked ->
        if (!updating && isChecked) {
            check(button as RadioButton)
        }
    }

    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        this.listener = listener
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        hookButtons(child)
    }

    private fun hookButtons(view: View) {
        if (view is RadioButton) {
            // The id is required because the checked button is remembered, and later found again,
            // by id alone.
            if (view.id == View.NO_ID) view.id = View.generateViewId()
            view.setOnCheckedChangeListener(buttonListener)
            // A button checked in XML becomes the group's choice; if several are checked, the last
            // one hooked wins and the earlier ones are unchecked.
            if (view.isChecked) check(view)
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) hookButtons(view.getChildAt(i))
        }
    }

    private fun check(button: RadioButton) {
        // Checking the current button again does nothing and fires no listener call.
        if (checkedRadioButtonId == button.id) return
        updating = true
        if (checkedRadioButtonId != View.NO_ID) {
            findViewById<View>(checkedRadioButtonId)?.let { (it as? RadioButton)?.isChecked = false }
        }
        updating = false
        checkedRadioButtonId = button.id
        listener?.onCheckedChanged(this, button.id)
    }
}

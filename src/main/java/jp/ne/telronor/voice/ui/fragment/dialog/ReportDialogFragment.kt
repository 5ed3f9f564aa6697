/*
 * Shows a report form whose message box is prefilled from the REPORT_COMMENT argument that
 * newInstance stores. The base class supplies the layout through getLayoutResource and hands the
 * inflated view to getView, which binds both buttons to this fragment's onClick. Each button looks
 * up its listener interface through getListener, reports either the trimmed comment or the cancel,
 * and then dismisses.
 */
package jp.ne.telronor.voice.ui.fragment.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import jp.ne.telronor.voice.R

class ReportDialogFragment : BaseDialogFragment() {
    private var mMessageView: EditText? = null
    private var mPositive: Button? = null
    private var mNegative: Button? = null

    override fun getView(view: View) {
        mMessageView = view.findViewById(R.id.report_message)
        mPositive = view.findViewById(R.id.button_report_positive)
        mNegative = view.findViewById(R.id.button_report_negative)
        mPositive!!.setOnClickListener(this)
        mNegative!!.setOnClickListener(this)
        val bundle = arguments
        // Arguments must already be set, as newInstance does, or this line throws.
        mMessageView!!.setText(bundle!!.getString(REPORT_COMMENT))
    }

    override fun onInitDialog(dialog: Dialog?): AlertDialog {
        return AlertDialog.Builder(context!!).create()
    }

    override fun onClick(v: View) {
        if (v.id == R.id.button_report_positive) {
            val listener = this.getListener(PositiveButtonListener::class.java)
            // Trimming removes leading and trailing characters up to and including the space, so "
            // spam\n" is sent as "spam". If no listener is found, the dialog still closes.
            listener?.onPositiveButtonClick(this, mMessageView!!.text.toString().trim { it <= ' ' })
            dismiss()
        } else if (v.id == R.id.button_report_negative) {
            val listener = this.getListener(NegativeButtonListener::class.java)
            listener?.onNegativeButtonClick(this)
            dismiss()
        }
    }

    override fun getLayoutResource(): Int {
        return R.layout.dialog_report
    }

    interface PositiveButtonListener {
        fun onPositiveButtonClick(dialogFragment: ReportDialogFragment, repotComment: String)
    }

    interface NegativeButtonListener {
        fun onNegativeButtonClick(dialogFragment: ReportDialogFragment)
    }

    companion object {

        private var REPORT_COMMENT = "REPORT_COMMENT"

        /**
         * The target fragment is stored with request code 0, and the comment may be null, which
         * leaves the message box empty.
         */
        fun newInstance(targetFragment: Fragment?, reportComment: String?): ReportDialogFragment {
            val arguments = Bundle()
            arguments.putString(REPORT_COMMENT, reportComment)
            val instance = ReportDialogFragment()
            instance.setTargetFragment(targetFragment, 0)
            instance.arguments = arguments
            return instance
        }
    }
}

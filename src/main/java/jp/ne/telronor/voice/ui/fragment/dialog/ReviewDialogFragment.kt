/*
 * Shows a call review form with a star rating and a required comment, prefilled from the
 * newInstance arguments and titled with VoiceActivity.userNameString. The base class inflates
 * getLayoutResource and passes the view to getView, which binds the widgets and routes both
 * buttons to onClick. Submitting needs a listener and a non-blank comment; a blank comment reveals
 * the required notice and keeps the dialog open. Because newInstance makes the dialog
 * non-cancelable, only the two buttons can close it.
 */
package jp.ne.telronor.voice.ui.fragment.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.ui.activity.VoiceActivity

class ReviewDialogFragment : BaseDialogFragment() {
    private var mRatingBar: RatingBar? = null
    private var mPositive: Button? = null
    private var mMessageView: EditText? = null
    private var required_text: TextView? = null
    private var mNegative: Button? = null
    private var mTitle: TextView? = null

    override fun getView(view: View) {
        mRatingBar = view.findViewById(R.id.rating_bar)
        mMessageView = view.findViewById(R.id.message)
        mTitle = view.findViewById(R.id.review_title)
        mPositive = view.findViewById(R.id.button_positive)
        mNegative = view.findViewById(R.id.button_negative)
        mPositive!!.setOnClickListener(this)
        mNegative!!.setOnClickListener(this)
        mTitle!!.text = VoiceActivity.userNameString + "との通話は楽しめましたか？"
        // The stored Int rating is shown as a Float, so 4 is displayed as 4.0 stars.
        mRatingBar!!.rating = arguments!!.getInt(ARG_REVIEW_EVALUATE).toFloat()
        mMessageView!!.setText(arguments!!.getString(ARG_REVIEW_COMMENT))
        required_text = view.findViewById(R.id.required_text)
        // INVISIBLE hides the notice but keeps its space, so showing it later does not shift the
        // layout.
        required_text!!.visibility = View.INVISIBLE
    }

    override fun onInitDialog(dialog: Dialog?): AlertDialog {
        return AlertDialog.Builder(context!!).create()
    }

    override fun onClick(v: View) {
        if (v.id == R.id.button_positive) {
            val listener = this.getListener(PositiveButtonListener::class.java)
            // When no listener is found, tapping submit does nothing and the dialog stays open.
            if (listener != null) {
                // A comment made only of whitespace counts as empty, so the required notice is
                // shown instead of submitting.
                if (mMessageView!!.text.toString().trim() != "") {
                    // The rating is sent as the bar's integer progress, not as its Float rating
                    // value.
                    listener.onPositiveButtonClick(this, mRatingBar!!.progress, mMessageView!!.text.toString().trim { it <= ' ' })
                    dismiss()
                } else {
                    required_text!!.visibility = View.VISIBLE
                }
            }
        } else if (v.id == R.id.button_negative) {
            val listener = this.getListener(NegativeButtonListener::class.java)
            listener?.onNegativeButtonClick(this)
            // Unlike submit, cancel closes the dialog even when no listener is found.
            dismiss()
        }
    }

    override fun getLayoutResource(): Int {
        return R.layout.dialog_review
    }

    interface PositiveButtonListener {
        fun onPositiveButtonClick(dialogFragment: ReviewDialogFragment, evaluate: Int, comment: String)
    }

    interface NegativeButtonListener {
        fun onNegativeButtonClick(dialogFragment: ReviewDialogFragment)
    }

    companion object {
        private var ARG_REVIEW_EVALUATE = "ARG_REVIEW_EVALUATE"
        private var ARG_REVIEW_COMMENT = "ARG_REVIEW_COMMENT"

        fun newInstance(targetFragment: Fragment?, reviewEvaluate: Int, reviewComment: String?): ReviewDialogFragment {
            val arguments = Bundle()
            arguments.putInt(ARG_REVIEW_EVALUATE, reviewEvaluate)
            arguments.putString(ARG_REVIEW_COMMENT, reviewComment)
            val instance = ReviewDialogFragment()
            instance.setTargetFragment(targetFragment, 0)
            instance.arguments = arguments
            // A back press or a tap outside the dialog will not dismiss it.
            instance.isCancelable = false
            return instance
        }
    }
}

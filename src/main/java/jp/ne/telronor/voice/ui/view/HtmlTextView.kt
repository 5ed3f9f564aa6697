/*
 * setPartialStringClickListener works on the text set at the time of the call. It copies that text
 * into a SpannableString, adds a ClickableSpan for each match, and sets the spanned text back. It
 * then installs LinkMovementMethod so that taps reach the spans. Setting new text later drops the
 * spans.
 */
package jp.ne.telronor.voice.ui.view

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

/**
 * TextView whose given substrings become links; a tap on one reports that substring.
 */
class HtmlTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle) :
    AppCompatTextView(context, attrs, defStyleAttr) {

    interface Callback {
        fun onClick(tappedStr: String)
    }

    /**
     * Every occurrence of each string in the current text gets a link to callback.
     */
    fun setPartialStringClickListener(strings: MutableList<String>, callback: Callback) {
        val spannable = SpannableString(text)
        val plain = spannable.toString()
        for (str in strings) {
            // Skipping empty strings matters: indexOf("") keeps returning the same index, so the
            // loop would never end.
            if (str.isEmpty()) continue
            var start = plain.indexOf(str)
            while (start >= 0) {
                spannable.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        callback.onClick(str)
                    }
                }, start, start + str.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The search resumes after each match, so matches never overlap: "aa" in "aaa" is
                // linked once, over 0..2.
                start = plain.indexOf(str, start + str.length)
            }
        }
        text = spannable
        movementMethod = LinkMovementMethod.getInstance()
    }
}

/*
 * getParsedText scans the text with TOKEN and lays an ImageSpan over each matched file name, so
 * the characters stay but the drawable is drawn in their place. For example, in "hi stamp_3.png"
 * the match covers 3..13, and the name before the first dot is stamp_3. The span runs from 3 to 14
 * because range.last is inclusive.
 */
package jp.ne.telronor.voice.utils

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import androidx.core.content.ContextCompat

/**
 * Chat messages name stamps and gifts by file name ("stamp_3.png", "gift_12.png"); the drawable
 * is the name without its extension, as in ChatAdapter.
 */
object StampPresentUtils {

    private val TOKEN = Regex("(?:stamp|gift)_[A-Za-z0-9_]+\\.png")

    /**
     * Each stamp/gift file name in text is shown as its drawable; names with no drawable stay text.
     */
    fun getParsedText(context: Context, text: String): CharSequence {
        val spannable = SpannableString(text)
        for (match in TOKEN.findAll(text)) {
            val drawableId = Utils.getResourceIdByString(context, match.value.split(".")[0])
            if (drawableId == 0) continue
            val drawable = ContextCompat.getDrawable(context, drawableId) ?: continue
            // Bounds are set to the intrinsic size; a drawable keeps empty bounds otherwise and
            // draws nothing.
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            spannable.setSpan(ImageSpan(drawable), match.range.first, match.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return spannable
    }
}

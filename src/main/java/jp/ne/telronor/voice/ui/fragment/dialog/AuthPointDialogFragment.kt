/*
 * Shows a non-cancelable dialog after authentication completes. Its title holds the point value,
 * and its comment holds an expiry time computed from the current time. The window comes from
 * BaseCallbackDialogFragment. Both buttons forward to its Callback, so setOnCallBack must be
 * called before either is tapped.
 */
package jp.ne.telronor.voice.ui.fragment.dialog

import android.app.Dialog
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.core.text.HtmlCompat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import jp.ne.telronor.voice.R

/**
 * 認証完了時のダイアログ
 *
 */
class AuthPointDialogFragment : BaseCallbackDialogFragment() {

    companion object {
        /**
         * ファクトリーメソッド
         */
        fun newInstance(bundle: Bundle): AuthPointDialogFragment {
            // Arguments are expected to carry a "point" string and a "validity_period_hours" int.
            // Back and outside taps do not close the dialog.
            return AuthPointDialogFragment().also {
                it.arguments = bundle
                it.isCancelable = false
            }
        }
    }

    // precondition: ライフサイクル

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).also { v ->
            v.setContentView(R.layout.dialog_auth_point)

            // MEMO: クローズボタン
            v.findViewById<Button>(R.id.close_button)
                .setOnClickListener {
                    super.callback!!.onClickCancell()
                }

            v.findViewById<Button>(R.id.positive_button)
                .setOnClickListener {
                    super.callback!!.onClickSubmit()
                }

            val bundle = arguments!!
            val point = bundle.getString("point")
            // getInt returns 0 when the key is absent, which makes the expiry equal to the current
            // time.
            val validPeriod = bundle.getInt("validity_period_hours")

            // 認証後の失効日を生成
            val cal = Calendar.getInstance()
            val today = Date()
            cal.time = today
            // Example: with validPeriod 72 the time moves three days forward at the same clock
            // time, and a negative value moves it backward.
            cal.add(Calendar.HOUR, validPeriod)
            val adjustedDate = cal.time
            // Uses the default locale and time zone, with HH giving a 24-hour clock.
            val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm")
            val toyyyyMMdd = dateFormat.format(adjustedDate)

            val titleTextView = v.findViewById<TextView>(R.id.dialog_title)
            // The string resource is formatted with the point and then parsed as HTML, so markup
            // inside the resource is rendered.
            titleTextView.text =
                HtmlCompat.fromHtml(
                    getString(R.string.auth_finish_text, point),
                    HtmlCompat.FROM_HTML_MODE_LEGACY)
            val commentTextView = v.findViewById<TextView>(R.id.auth_comment)
            commentTextView.text =
                HtmlCompat.fromHtml(
                    getString(R.string.auth_comment, toyyyyMMdd),
                    HtmlCompat.FROM_HTML_MODE_LEGACY
                )
        }
    }
}

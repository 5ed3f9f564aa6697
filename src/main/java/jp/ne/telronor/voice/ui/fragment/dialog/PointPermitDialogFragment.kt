/*
 * Asks whether the user allows point use, rendering an HTML title and body from string resources.
 * It reports submit or cancel through the Callback, and neither button dismisses the dialog
 * itself.
 */
package jp.ne.telronor.voice.ui.fragment.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.text.HtmlCompat
import jp.ne.telronor.voice.R

/**
 * ポイント利用可否の意思表示を求めるダイアログ
 *
 */
class PointPermitDialogFragment : BaseCallbackDialogFragment() {

    companion object {
        /**
         * ファクトリーメソッド
         */
        fun newInstance(bundle: Bundle? = null): PointPermitDialogFragment {
            return PointPermitDialogFragment().also {
                // With no bundle, the returned fragment has no arguments and keeps the default
                // cancelable setting, so back and outside taps can close it. isCancelable is set
                // false only when a bundle is given.
                if (bundle == null) return@also
                it.arguments = bundle
                it.isCancelable = false
            }
        }
    }

    // MEMO: ライフサイクル

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).also { v ->
            v.setContentView(R.layout.dialog_point_permit)

            val title = v.findViewById<TextView>(R.id.title)
            // FROM_HTML_MODE_LEGACY renders markup in the resources, and no format arguments are
            // passed.
            title.text = HtmlCompat.fromHtml(
                getString(R.string.point_on_title), HtmlCompat.FROM_HTML_MODE_LEGACY
            )
            val body = v.findViewById<TextView>(R.id.point_on_comment)
            body.text = HtmlCompat.fromHtml(
                getString(R.string.point_on_comment), HtmlCompat.FROM_HTML_MODE_LEGACY
            )


            v.findViewById<View>(R.id.point_on_button)
                .setOnClickListener {
                    super.callback!!.onClickSubmit()
                }

            v.findViewById<View>(R.id.close)
                .setOnClickListener {
                    super.callback!!.onClickCancell()
                }
        }
    }
}

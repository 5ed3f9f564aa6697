/*
 * Non-cancelable dialog announcing coins received, with a reason line and a coin count read from
 * its arguments. It uses the Dialog from BaseCallbackDialogFragment. The OK button closes it with
 * dismiss rather than going through the Callback.
 */
package jp.ne.telronor.voice.ui.fragment.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.utils.CastImageOutlineProvider

/**
 * コインゲット時のダイアログ
 *
 */
class CoinGetDialogFragment : BaseCallbackDialogFragment() {

    companion object {
        /**
         * ファクトリーメソッド
         */
        fun newInstance(bundle: Bundle): CoinGetDialogFragment {
            return CoinGetDialogFragment().also {
                it.arguments = bundle
                it.isCancelable = false
            }
        }
    }

    // precondition: ライフサイクル

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).also { v ->
            v.setContentView(R.layout.dialog_coin_get)

            // 画像の角を丸く設定。Outlineとclipで設定
            val dialogBg = v.findViewById<ImageView>(R.id.dialog_bg)
            dialogBg.outlineProvider = CastImageOutlineProvider()
            dialogBg.clipToOutline = true

            // Inside apply the receiver is the Bundle, so getString here is Bundle.getString with
            // a key. With no arguments, the text views keep their layout text.
            arguments?.apply {
                val descriptionText1 = v.findViewById<TextView>(R.id.description1)
                descriptionText1.text = getString("reason")

                val descriptionText2 = v.findViewById<TextView>(R.id.description2)
                // The count is shown as a string with コイン appended, so "50" becomes 50コイン.
                descriptionText2.text = getString("add_coin") + "コイン"
            }

            v.findViewById<View>(R.id.btnOK)
                .setOnClickListener {
                    dismiss()
                }
        }
    }
}

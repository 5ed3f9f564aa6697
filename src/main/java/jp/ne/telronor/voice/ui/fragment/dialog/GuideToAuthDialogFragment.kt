/*
 * Non-cancelable dialog urging the user to authenticate. The point-on button reports submit
 * through the Callback, which must be set beforehand. The close button just dismisses without
 * notifying the Callback.
 */
package jp.ne.telronor.voice.ui.fragment.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import jp.ne.telronor.voice.R

/**
 * 認証訴求用のダイアログ
 *
 */
class GuideToAuthDialogFragment : BaseCallbackDialogFragment() {

    companion object {
        /**
         * ファクトリーメソッド
         */
        fun newInstance(bundle: Bundle): GuideToAuthDialogFragment {
            // The arguments are attached but not read by this class.
            return GuideToAuthDialogFragment().also {
                it.arguments = bundle
                it.isCancelable = false
            }
        }
    }

    // precondition: ライフサイクル

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).also { v ->
            v.setContentView(R.layout.dialog_guide_to_auth)

            v.findViewById<View>(R.id.point_on_button)
                .setOnClickListener {
                    // Does not dismiss, so closing after submit is left to the Callback
                    // implementation.
                    callback!!.onClickSubmit()
                }
            // MEMO: クローズボタン
            v.findViewById<View>(R.id.close)
                .setOnClickListener {
                    dismiss()
                }
        }
    }
}

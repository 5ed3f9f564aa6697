/*
 * Confirmation dialog for buying coins, built on BaseDialogFragment. getView binds the buy and
 * close buttons to onClick. onClick looks up the matching listener interface on the target
 * fragment or activity, notifies it if found, and dismisses the dialog either way.
 */
package jp.ne.telronor.voice.ui.fragment.dialog

import android.app.Dialog
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import jp.ne.telronor.voice.R

/**
 * コイン購入の確認ダイアログ
 */

class BuyCoinConfirmDialogFragment : BaseDialogFragment() {
    private var mPositive: Button?= null
    private var mNegative: Button?= null

    companion object {
        fun newInstance(): BuyCoinConfirmDialogFragment {
            return BuyCoinConfirmDialogFragment()
        }
    }

    override fun getView(view: View) {
        mPositive = view.findViewById<Button>(R.id.buy_coin_button)
        mNegative = view.findViewById<Button>(R.id.buy_coin_close)
        // Both buttons route to onClick, which tells them apart by view id.
        mPositive?.setOnClickListener { onClick(it) }
        mNegative?.setOnClickListener { onClick(it) }
    }

    override fun getLayoutResource(): Int {
        return R.layout.dialog_buy_coin
    }

    override fun onInitDialog(dialog: Dialog?): AlertDialog {
        return dialog as AlertDialog
    }

    interface PositiveButtonListener {
        fun onPositiveButtonClick(dialogFragment: BuyCoinConfirmDialogFragment)
    }

    interface NegativeButtonListener {
        fun onNegativeButtonClick(dialogFragment: BuyCoinConfirmDialogFragment)
    }

    override fun onClick(v: View) {
        if (v.id == (R.id.buy_coin_button)) {
            // A host that does not implement PositiveButtonListener gets no call, but the dialog
            // still closes.
            val positiveButtonListener =getListener(PositiveButtonListener::class.java)
            positiveButtonListener?.onPositiveButtonClick(this)
            dismiss()
        } else if (v.id == (R.id.buy_coin_close)) {
            // The close button does the same lookup against NegativeButtonListener.
            val negativeButtonListener =getListener(NegativeButtonListener::class.java)
            negativeButtonListener?.onNegativeButtonClick(this)
            dismiss()
        }
    }
}

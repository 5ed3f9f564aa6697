/*
 * Shows a locked-stamp popup with two choices. Buying coins records a coin_purchase_from action
 * tagged from_locked_stamp_popup, opens BuyCoinActivity and dismisses the popup, while cancel only
 * dismisses it.
 */
package jp.ne.telronor.voice.ui.fragment.dialog

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.ui.activity.BuyCoinActivity
import jp.ne.telronor.voice.utils.ActionHistoryUtil

class ReleaseStampFragment : BaseCallbackDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setContentView(R.layout.fragment_release_stamp)

        dialog.findViewById<View>(R.id.buy_coin_btn).setOnClickListener {
            ActionHistoryUtil.addAction(ActionHistoryUtil.ACTION_NAME.coin_purchase_from, "from_locked_stamp_popup")

            val intent = Intent(activity, BuyCoinActivity::class.java)
            // The host activity must still be attached when the button is tapped, since it is
            // dereferenced with !!; the popup is dismissed only after the new screen has been
            // started.
            activity!!.startActivity(intent)
            this@ReleaseStampFragment.dismiss()
        }
        dialog.findViewById<View>(R.id.cancel_btn).setOnClickListener {
            this@ReleaseStampFragment.dismiss()
        }

        return dialog
    }
}

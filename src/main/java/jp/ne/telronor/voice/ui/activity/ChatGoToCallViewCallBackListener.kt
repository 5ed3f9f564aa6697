/*
 * Dialog click listener whose handler does nothing, so pressing its button adds no action.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.DialogInterface

internal object ChatGoToCallViewCallBackListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {

    }
}

/*
 * Finishes the code registration activity, reached through the click listener, when the dialog's
 * button is pressed.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.DialogInterface

internal class CodeRegistrationAlertOkListener(private val listener: CodeRegistrationInitListenListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        listener.activity.finish()
    }
}

/*
 * Shared stateless listener whose click handler ignores both the dialog and the button index.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.DialogInterface

/**
 * 通話ダイアログのボタン押下時は何もしない
 */
internal object GoTelDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}

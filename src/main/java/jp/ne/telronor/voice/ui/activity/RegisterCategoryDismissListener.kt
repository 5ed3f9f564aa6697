/*
 * A stateless dialog button listener object; its onClick takes no action at all.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.DialogInterface

object RegisterCategoryDismissListener: DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface?, which: Int) {
        //アラートダイアログを閉じる
    }
}

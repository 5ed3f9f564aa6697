/*
 * A singleton listener whose onClick is empty, so the button press only closes the dialog.
 */
package jp.ne.telronor.voice.ui.fragment

import android.content.DialogInterface

/**
 * 押下時に何もしないリスナー
 */
internal object MypageFragmentGetScheduleDataOnPostExecute5 :
    DialogInterface.OnClickListener {
    override fun onClick(
        dialog: DialogInterface,
        which: Int
    ) {
    }
}

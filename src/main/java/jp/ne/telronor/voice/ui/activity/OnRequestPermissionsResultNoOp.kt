/*
 * Dialog click listener with an empty onClick for any button index.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.DialogInterface

internal object OnRequestPermissionsResultNoOp : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, i: Int) = Unit
}

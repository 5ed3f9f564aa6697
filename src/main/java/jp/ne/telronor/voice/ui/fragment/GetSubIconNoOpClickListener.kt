/*
 * Shared stateless dialog button handler that does nothing when clicked, for buttons needing no
 * extra action.
 */
package jp.ne.telronor.voice.ui.fragment

import android.content.DialogInterface

object GetSubIconNoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
        // do nothing
    }
}

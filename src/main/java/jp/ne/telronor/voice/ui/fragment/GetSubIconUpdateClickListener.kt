/*
 * Dialog button handler that opens BlockMntUpActivity in update mode, launched from the fragment
 * held by the given GetSubIcon, leaving the current activity open beneath it.
 */
package jp.ne.telronor.voice.ui.fragment

import android.content.DialogInterface
import android.content.Intent
import jp.ne.telronor.voice.ui.activity.BlockMntUpActivity
import jp.ne.telronor.voice.utils.Flags

class GetSubIconUpdateClickListener(
    private val icon: MypageFragment.GetSubIcon
) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
        val intent = Intent(icon.fragment.activity, BlockMntUpActivity::class.java)
        intent.putExtra("mode", Flags.BlockMode.Update.value)
        icon.fragment.startActivity(intent)
    }
}

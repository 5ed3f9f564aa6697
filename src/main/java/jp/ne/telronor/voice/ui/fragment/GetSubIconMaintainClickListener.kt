/*
 * Dialog button handler that opens BlockMntUpActivity in maintain mode, launched from the fragment
 * held by the given GetSubIcon, while the current activity stays open beneath it.
 */
package jp.ne.telronor.voice.ui.fragment

import android.content.DialogInterface
import android.content.Intent
import jp.ne.telronor.voice.ui.activity.BlockMntUpActivity
import jp.ne.telronor.voice.utils.Flags

class GetSubIconMaintainClickListener(
    private val icon: MypageFragment.GetSubIcon
) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
        val intent = Intent(icon.fragment.activity, BlockMntUpActivity::class.java)
        intent.putExtra("mode", Flags.BlockMode.Maintain.value)
        icon.fragment.startActivity(intent)
    }
}

/*
 * Dialog button handler that closes the hosting activity and then opens BlockMntUpActivity in
 * block mode, launched from the fragment held by the given GetSubIcon.
 */
package jp.ne.telronor.voice.ui.fragment

import android.content.DialogInterface
import android.content.Intent
import jp.ne.telronor.voice.ui.activity.BlockMntUpActivity
import jp.ne.telronor.voice.utils.Flags

class GetSubIconBlockClickListener(
    private val icon: MypageFragment.GetSubIcon
) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
        // Only the block handlers finish the current activity; maintain and update keep it open
        // underneath.
        icon.fragment.activity!!.finish()
        val intent = Intent(icon.fragment.activity, BlockMntUpActivity::class.java)
        intent.putExtra("mode", Flags.BlockMode.Block.value)
        icon.fragment.startActivity(intent)
    }
}

/*
 * A dialog button listener that starts BlockMntUpActivity with the Maintain value under "mode".
 * Unlike the Block listener, it does not finish the current activity, which stays below it in the
 * back stack.
 */
package jp.ne.telronor.voice.ui.fragment

import android.content.DialogInterface
import android.content.Intent
import jp.ne.telronor.voice.ui.activity.BlockMntUpActivity
import jp.ne.telronor.voice.utils.Flags

/**
 * メンテナンス
 */
internal class MypageFragmentGetDataOnPostExecute5(val getData: MypageFragment.GetData) :
    DialogInterface.OnClickListener {

    override fun onClick(
        dialog: DialogInterface,
        which: Int
    ) {
        val intent = Intent(
            getData.fragment.activity,
            BlockMntUpActivity::class.java
        )
        intent.putExtra("mode", Flags.BlockMode.Maintain.value)
        getData.fragment.startActivity(intent)
    }
}

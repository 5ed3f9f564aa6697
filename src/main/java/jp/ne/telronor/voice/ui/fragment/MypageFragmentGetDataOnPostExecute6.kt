/*
 * A dialog button listener that opens BlockMntUpActivity with the Update value under "mode". It
 * leaves the current activity running underneath, so backing out of the update screen returns to
 * it.
 */
package jp.ne.telronor.voice.ui.fragment

import android.content.DialogInterface
import android.content.Intent
import jp.ne.telronor.voice.ui.activity.BlockMntUpActivity
import jp.ne.telronor.voice.utils.Flags

/**
 * アプリアップデート
 */
internal class MypageFragmentGetDataOnPostExecute6(val getData: MypageFragment.GetData) :
    DialogInterface.OnClickListener {

    override fun onClick(
        dialog: DialogInterface,
        which: Int
    ) {
        val intent = Intent(
            getData.fragment.activity,
            BlockMntUpActivity::class.java
        )
        intent.putExtra("mode", Flags.BlockMode.Update.value)
        getData.fragment.startActivity(intent)
    }
}

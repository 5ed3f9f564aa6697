/*
 * A dialog button listener that finishes the fragment's host activity and then starts
 * BlockMntUpActivity with the Block value under "mode". finish only schedules the close, so the
 * fragment can still start the next activity after it.
 */
package jp.ne.telronor.voice.ui.fragment

import android.content.DialogInterface
import android.content.Intent
import jp.ne.telronor.voice.ui.activity.BlockMntUpActivity
import jp.ne.telronor.voice.utils.Flags

/**
 * アプリ停止
 */
internal class MypageFragmentGetDataOnPostExecute4(val getData: MypageFragment.GetData) :
    DialogInterface.OnClickListener {

    override fun onClick(
        dialog: DialogInterface,
        which: Int
    ) {
        getData.fragment.activity!!.finish()
        val intent = Intent(
            getData.fragment.activity,
            BlockMntUpActivity::class.java
        )
        intent.putExtra("mode", Flags.BlockMode.Block.value)
        getData.fragment.startActivity(intent)
    }
}

/*
 * A dialog button listener for GetScheduleData. It finishes the host activity before starting
 * BlockMntUpActivity with the Block value under "mode", so returning from the block screen does
 * not reach the my-page again.
 */
package jp.ne.telronor.voice.ui.fragment

import android.content.DialogInterface
import android.content.Intent
import jp.ne.telronor.voice.ui.activity.BlockMntUpActivity
import jp.ne.telronor.voice.utils.Flags

/**
 * アプリ停止
 */
internal class MypageFragmentGetScheduleDataOnPostExecute2(val getData: MypageFragment.GetScheduleData) :
    DialogInterface.OnClickListener {

    override fun onClick(
        dialog: DialogInterface,
        which: Int
    ) {
        getData.fragment.activity!!.finish()
        val intent =
            Intent(getData.fragment.activity, BlockMntUpActivity::class.java)
        intent.putExtra(
            "mode",
            Flags.BlockMode.Block.value
        )
        getData.fragment.startActivity(intent)
    }
}

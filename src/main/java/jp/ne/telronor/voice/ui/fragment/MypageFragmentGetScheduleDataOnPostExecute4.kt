/*
 * A dialog button listener for GetScheduleData that starts BlockMntUpActivity with the Update
 * value under "mode". It does not finish the current activity, which stays below the update
 * screen.
 */
package jp.ne.telronor.voice.ui.fragment

import android.content.DialogInterface
import android.content.Intent
import jp.ne.telronor.voice.ui.activity.BlockMntUpActivity
import jp.ne.telronor.voice.utils.Flags

/**
 * アプリアップデート
 */
internal class MypageFragmentGetScheduleDataOnPostExecute4(val getData: MypageFragment.GetScheduleData) :
    DialogInterface.OnClickListener {

    override fun onClick(
        dialog: DialogInterface,
        which: Int
    ) {
        val intent =
            Intent(getData.fragment.activity, BlockMntUpActivity::class.java)
        intent.putExtra(
            "mode",
            Flags.BlockMode.Update.value
        )
        getData.fragment.startActivity(intent)
    }
}

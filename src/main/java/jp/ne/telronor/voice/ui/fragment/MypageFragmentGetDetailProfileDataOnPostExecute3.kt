/*
 * A dialog button listener for GetDetailProfileData that starts BlockMntUpActivity with the
 * Maintain value under "mode". It keeps the current activity alive beneath the maintenance screen
 * instead of finishing it.
 */
package jp.ne.telronor.voice.ui.fragment

import android.content.DialogInterface
import android.content.Intent
import jp.ne.telronor.voice.ui.activity.BlockMntUpActivity
import jp.ne.telronor.voice.utils.Flags

/**
 * メンテナンス
 */
internal class MypageFragmentGetDetailProfileDataOnPostExecute3(val getData: MypageFragment.GetDetailProfileData) :
    DialogInterface.OnClickListener {

    override fun onClick(
        dialog: DialogInterface,
        which: Int
    ) {
        val intent =
            Intent(getData.fragment.activity, BlockMntUpActivity::class.java)
        intent.putExtra(
            "mode",
            Flags.BlockMode.Maintain.value
        )
        getData.fragment.startActivity(intent)
    }
}

/*
 * Dialog button handler that opens BlockMntUpActivity in maintain mode, launched from the fragment
 * held by the given GetVoiceGalleryTask, while the current activity stays open beneath it.
 */
package jp.ne.telronor.voice.ui.fragment

import android.content.DialogInterface
import android.content.Intent
import jp.ne.telronor.voice.ui.activity.BlockMntUpActivity
import jp.ne.telronor.voice.utils.Flags

class GetVoiceGalleryTaskMaintainClickListener(
    private val task: MypageFragment.GetVoiceGalleryTask
) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
        val intent = Intent(task.fragment.activity, BlockMntUpActivity::class.java)
        intent.putExtra("mode", Flags.BlockMode.Maintain.value)
        task.fragment.startActivity(intent)
    }
}

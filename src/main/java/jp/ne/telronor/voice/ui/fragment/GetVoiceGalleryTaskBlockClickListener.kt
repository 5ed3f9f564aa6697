/*
 * Dialog button handler that finishes the hosting activity, then opens BlockMntUpActivity in block
 * mode, launched from the fragment held by the given GetVoiceGalleryTask.
 */
package jp.ne.telronor.voice.ui.fragment

import android.content.DialogInterface
import android.content.Intent
import jp.ne.telronor.voice.ui.activity.BlockMntUpActivity
import jp.ne.telronor.voice.utils.Flags

class GetVoiceGalleryTaskBlockClickListener(
    private val task: MypageFragment.GetVoiceGalleryTask
) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
        // The activity is finished before the new screen starts, so the block screen replaces it
        // rather than stacking on it.
        task.fragment.activity!!.finish()
        val intent = Intent(task.fragment.activity, BlockMntUpActivity::class.java)
        intent.putExtra("mode", Flags.BlockMode.Block.value)
        task.fragment.startActivity(intent)
    }
}

/*
 * Tutorial dialog callback. Submit dismisses the dialog and stores tutorial4 as "1", which marks
 * every tutorial done, and cancel does nothing.
 */
package jp.ne.telronor.voice.ui.activity

import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.ui.fragment.dialog.BaseCallbackDialogFragment
import jp.ne.telronor.voice.ui.fragment.dialog.TutorialDialogFragment

class ShowTutorialCallback(private val dialog: TutorialDialogFragment) : BaseCallbackDialogFragment.Callback {

    override fun onClickSubmit() {
        dialog.dismiss()

        //すべてのチュートリアルを終了した事とする
        UserDetailInfo.tutorial4 = "1"
    }

    override fun onClickCancell() {

    }
}

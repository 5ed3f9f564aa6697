/*
 * Submitting closes the dialog and sets UserDetailInfo.tutorial2 to true; cancel leaves both the
 * dialog and the flag unchanged.
 */
package jp.ne.telronor.voice.ui.activity

import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.ui.fragment.dialog.BaseCallbackDialogFragment
import jp.ne.telronor.voice.ui.fragment.dialog.TutorialDialogFragment

/**
 * チュートリアル2ダイアログのコールバック
 */
class TutorialCallback  (private val dialog: TutorialDialogFragment): BaseCallbackDialogFragment.Callback {
    override fun onClickSubmit() {
        dialog.dismiss()
        UserDetailInfo.tutorial2 = true
    }

    override fun onClickCancell() {


    }
}

/*
 * Base for dialogs that build a bare, transparent, title-less Dialog and report button taps
 * through a Callback. Subclasses call super.onCreateDialog, then set their own content view and
 * wire their buttons.
 */
package jp.ne.telronor.voice.ui.fragment.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * ダイアログの親クラス
 */

abstract class BaseCallbackDialogFragment : DialogFragment() {
    /**
     * Subclasses dereference this with !! in their click handlers, so it must be set before a
     * button is tapped.
     */
    var callback: Callback? = null

    // MEMO: ライフサイクル

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requestFeature must run before any content is added, so subclasses set their content
        // view only after this returns.
        return context!!.let {
            Dialog(it).also {
                // タイトルを非表示
                it.window?.requestFeature(Window.FEATURE_NO_TITLE)

                it.window?.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                )
                it.window?.setBackgroundDrawableResource(android.R.color.transparent)  // 透過色

            }
        }
    }


    override fun show(manager: FragmentManager, tag: String?) {
        // 同じタグのダイアログが既にある場合は表示しない
        try {
            val existDialog = manager.findFragmentByTag(tag)
            // Any fragment already registered under the tag blocks showing, even if its dialog is
            // not visible.
            if (existDialog == null) {
                super.show(manager, tag)
            }
        } catch (e: IllegalStateException) {
            // Reached when show throws IllegalStateException, for instance after state has been
            // saved. The add is then committed without state-loss checks.
            manager.beginTransaction().add(this, tag).commitAllowingStateLoss()

        }
    }

    interface Callback {
        fun onClickCancell()
        fun onClickSubmit()
    }

    fun setOnCallBack(_cbj : Callback) {
        callback = _cbj
    }
}

/*
 * Base for dialogs whose content is inflated as a fragment view rather than set on the Dialog.
 * onCreateDialog builds a transparent, title-less Dialog kept in mDialog. onCreateView inflates
 * getLayoutResource() and hands the root to getView for binding, and onActivityCreated then passes
 * mDialog to onInitDialog. Subclasses reach their hosts through getListener and close through the
 * dismiss override.
 */
package jp.ne.telronor.voice.ui.fragment.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * ダイアログの親クラス
 */

abstract class BaseDialogFragment : DialogFragment(), View.OnClickListener {
    private var mDialog: Dialog? = null


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        mDialog = context!!.let { Dialog(it) }
        mDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))  // 透過色
        // タイトルを非表示
        mDialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        mDialog!!.window!!.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        )

        return mDialog!!
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with no parent, so layout params from the container are not applied to the
        // root.
        val root: View = inflater.inflate(getLayoutResource(), null).also { view ->
            getView(view)
        }

        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        onInitDialog(mDialog)
    }

    /**
     * Returns the instance built in onCreateDialog, which is null until then.
     */
    override fun getDialog(): Dialog? = mDialog

    /**
     * Listenerの取得
     * 呼び出し先のFragment or Activityが実装していた場合
     *
     * @return リスナー。どちらも実装していなければnull
     */

    @Suppress("UNCHECKED_CAST")
    protected fun <T : Any?> getListener(clazz: Class<T>): T? {
        // The target fragment is checked before the activity, so when both implement the type the
        // target fragment wins.
        return if (clazz.isInstance(targetFragment)) targetFragment as T?
        else if (clazz.isInstance(activity)) activity as T?
        else null
    }

    protected abstract fun onInitDialog(dialog: Dialog?): AlertDialog


    abstract fun getView(view: View)

    override fun show(manager: FragmentManager, tag: String?) {
        // 同じタグのダイアログが表示中でなければ表示する
        try {
            val existDialog = manager.findFragmentByTag(tag)
            // Unlike BaseCallbackDialogFragment, a fragment with the same tag that exists but is
            // not visible does not block showing.
            if (existDialog == null || !existDialog.isVisible) {
                super.show(manager, tag)
            }
        } catch (e: IllegalStateException) {
            manager.beginTransaction().add(this, tag).commitAllowingStateLoss()

        }
    }

    override fun dismiss() {
        // Does nothing when the fragment is not attached to an activity. If a normal dismiss
        // throws IllegalStateException, it retries allowing state loss.
        if (activity == null) return
        try {
            super.dismiss()
        } catch (e: IllegalStateException) {
            super.dismissAllowingStateLoss()
        }
    }

    @LayoutRes
    protected abstract
    fun getLayoutResource(): Int
}

/*
 * Shows a non-cancelable number picker of stand-by times, sends the chosen time to the server and
 * reports it back to the target fragment through onActivityResult. newInstance sets the target and
 * request code that both buttons use. OK starts ChangeStandByTask and hands the choice to the
 * target at once. Cancel only reports "0" and makes no request.
 */
package jp.ne.telronor.voice.ui.fragment.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.NumberPicker
import androidx.fragment.app.Fragment
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.ChangeStandByTask
import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.utils.LogUtils
import jp.ne.telronor.voice.utils.afterFinished

class StandByDialogFragment : BaseCallbackDialogFragment() {
    companion object {
        /**
         * The target fragment and requestCode set here are the only route for the result, and
         * isCancelable false means the dialog closes only through its own buttons.
         */
        fun newInstance(target: Fragment, requestCode: Int): StandByDialogFragment {
            val f = StandByDialogFragment().apply {
                setTargetFragment(target, requestCode)
                arguments = Bundle()
                isCancelable = false
            }
            return f
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        dialog.setContentView(R.layout.fragment_stand_by_dialog)

        // 選択肢の範囲を与えられた数値から計算するわけではなく、ここで直接代入してしまっている
        val time = arrayOf("0.5", "1","1.5", "2", "2.5", "3")
        // The picker works on indices 0 to 5 and only displays the strings, so its value must be
        // mapped back through time.
        val userInput = dialog.findViewById<NumberPicker>(R.id.user_input)
        userInput.minValue = 0//value min
        userInput.maxValue = time.size - 1//value max
        userInput.displayedValues = time

        val ok_button = dialog.findViewById<View>(R.id.ok)
        ok_button.setOnClickListener {
            // 実際の値を取得
            val value = userInput.value
            // For example, index 2 gives "1.5", which goes unchanged to both the server and the
            // target.
            val setTime = time[value]

            // API
            val param = HashMap<String, String>()
            param["id"] = UserDetailInfo.userId
            param["st"] = "1"
            param["standByTime"] = setTime
            val task = ChangeStandByTask(param)
            task.execute(ServerConfig.CHANGE_CAST_STAND_BY)

            // Checked once the task has finished and only logged; the target gets the chosen time
            // whatever the task reports.
            task.afterFinished {
                // status is read from ChangeStandByTask itself, not from this task instance.
                val status = ChangeStandByTask.status
                if (status != Flags.Status.Success.value) {
                    LogUtils.outd("StandBy変更", "RegTask-Api", "失敗", "" + status)
                }
            }

            val target = targetFragment
            if (target != null) {
                val intent = Intent()
                intent.putExtra(Intent.EXTRA_TEXT, setTime)
                target.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
                dismiss()
            }
        }

        val cancelButton = dialog.findViewById<View>(R.id.cancel)
        cancelButton.setOnClickListener {
            val target = targetFragment
            if (target != null) {
                val intent = Intent()
                // Cancel still reports RESULT_OK, so the target can tell it apart only by the
                // value "0".
                intent.putExtra(Intent.EXTRA_TEXT, "0")
                target.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
                dismiss()
            }
        }

        return dialog
    }
}

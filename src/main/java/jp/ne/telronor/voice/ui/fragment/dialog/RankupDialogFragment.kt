/*
 * Shows a rank-up popup: onCreateDialog parses a comma-separated rankupInfo argument, saves the
 * new rank, rank name, add rate and voice limit in UserDetailInfo, picks a background named after
 * the rank, and fills placeholders in the message text. Both buttons run the CallBackTask given
 * through setOnCallBack and then dismiss. Because that task is dereferenced with !!, setOnCallBack
 * must be called before either button is tapped.
 */
package jp.ne.telronor.voice.ui.fragment.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.ui.view.DynamicHeightView
import jp.ne.telronor.voice.utils.Utils

class RankupDialogFragment : BaseCallbackDialogFragment() {

    private var callbacktask: CallBackTask? = null
    internal var rankupInfo = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setContentView(R.layout.fragment_rankup_dialog)
        setDialog()
        dialog.findViewById<View>(R.id.positive_btn).setOnClickListener {
            this.callbacktask!!.CallBack()
            this@RankupDialogFragment.dismiss()
        }
        dialog.findViewById<View>(R.id.close_btn).setOnClickListener {
            this.callbacktask!!.CallBack()
            this@RankupDialogFragment.dismiss()
        }

        // The argument must hold at least five comma-separated fields, in the order rank, rank
        // name, points, add rate, voice limit. Trailing empty fields are dropped, so
        // "2,silver,300,5,10," still yields five fields, while fewer than five throw.
        rankupInfo = arguments!!.getString("rankupInfo")!!
        val strList = rankupInfo.split((",").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val rank = strList[0]
        val rankName = strList[1]
        val rankPoint = strList[2]
        val addRate = strList[3]
        val maxVoiceCnt = strList[4]

        UserDetailInfo.setUserRank(rank)
        UserDetailInfo.setRankName(rankName)
        // The add rate and voice limit must be decimal integers, or parseInt throws before the
        // dialog is returned.
        UserDetailInfo.setAddRate(Integer.parseInt(addRate))
        UserDetailInfo.setLimitVoiceCnt(Integer.parseInt(maxVoiceCnt))

        val rankupPopUp = dialog.findViewById<DynamicHeightView>(R.id.rankup_popup)
        // For the rank name silver, this builds the resource name rank_up_silver.
        val rankIconBg = "rank_up_$rankName"
        rankupPopUp.setBackgroundResource(Utils.getResourceIdByString(context!!, rankIconBg))

        val rankupText = dialog.findViewById<TextView>(R.id.rankup_info)
        var str = rankupText.text.toString()
        // The layout text is expected to contain {1}, {2} and {3}, which are filled with the
        // points, the add rate and the voice limit.
        str = str.replace("{1}", rankPoint)
        str = str.replace("{2}", addRate)
        str = str.replace("{3}", maxVoiceCnt)
        rankupText.text = str

        return dialog
    }

    fun setOnCallBack(_cbj: CallBackTask) {
        callbacktask = _cbj
    }

    open class CallBackTask {
        open fun CallBack() {

        }
    }

    private fun setDialog() {}
}

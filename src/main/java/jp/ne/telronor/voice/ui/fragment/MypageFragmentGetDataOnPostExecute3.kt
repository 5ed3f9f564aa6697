/*
 * Handles taps in the my-page list by switching on the id of the tapped view, and reads and
 * changes state on the fragment held by the GetData instance. A point switch tap does one of two
 * things. If the switch is checked, it sends a point_flg=0 request straight away. If not, it shows
 * a permit dialog that cannot be cancelled, and that dialog's submit sends a point_flg=1 request.
 * In both cases UserDetailInfo and the point icon change only when the response JSON is not null.
 * A standby switch tap opens the standby dialog only when there is a schedule today; otherwise it
 * alerts and unchecks the switch. An arrow tap replaces the page with the user fragment.
 */
package jp.ne.telronor.voice.ui.fragment

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.AdapterView
import android.widget.RelativeLayout
import android.widget.Switch
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.BaseAsyncTask
import jp.ne.telronor.voice.ui.fragment.dialog.BaseCallbackDialogFragment
import jp.ne.telronor.voice.ui.fragment.dialog.PointPermitDialogFragment
import jp.ne.telronor.voice.utils.AlertUtil
import jp.ne.telronor.voice.utils.Flags
import org.json.JSONObject

/**
 * マイページ オンクリックリスナー
 */
internal class MypageFragmentGetDataOnPostExecute3(val getData: MypageFragment.GetData) :
    AdapterView.OnItemClickListener {

    override fun onItemClick(
        parent: AdapterView<*>,
        clickedView: View,
        position: Int,
        rowId: Long
    ) {
        // リスト項目押下時の処理
        when (clickedView.id) {
            R.id.point_switch -> {
                val adapter = getData.fragment.mypageAdapter
                val view = getData.fragment.managementList
                // Passing null as convertView asks the adapter for a fresh row. The checked state
                // read below is therefore whatever the adapter binds for this position, not the
                // state of the tapped view.
                val view1 = adapter!!.getView(position, null, view!!) as RelativeLayout
                val s = view1.findViewById<View>(R.id.point_switch)
                val switch = s as Switch
                // A checked switch sends point_flg=0 with no confirmation. An unchecked switch
                // goes through the permit dialog and sends point_flg=1 only on submit.
                if (switch.isChecked) {
                    val url = ServerConfig.SET_POINT_ACCEPT + "user_id=" + UserDetailInfo.userId + "&point_flg=0"
                    val task = BaseAsyncTask(getData.fragment.context!!, url)
                    task.setOnCallBack(object : BaseAsyncTask.CallBackTask() {
                        override fun CallBack(result: JSONObject?) {
                            // A null result counts as a communication failure: the alert is shown
                            // and the local point flag and icon are left as they were.
                            if (result == null) {
                                AlertUtil.showAlert(
                                    getData.fragment.context!!,
                                    "ポイント無効に失敗しました。。", "通信状態を確認してください。"
                                )
                                    .show()
                                return
                            }
                            // The local flag and icon change only after a non-null response, so
                            // the UI does not run ahead of the server.
                            UserDetailInfo.setPointFlg(false)
                            getData.fragment.setPointIcon()
                        }
                    })
                    task.execute()
                } else {
                    val d = PointPermitDialogFragment.newInstance()
                    d.setOnCallBack(object : BaseCallbackDialogFragment.Callback {
                        override fun onClickCancell() {
                            // リストを再描画する
                            val adapter = getData.fragment.mypageAdapter
                            // Redrawing makes the list rebind the row's switch from adapter data
                            // instead of leaving it in the state the tap gave it.
                            adapter!!.notifyDataSetChanged()
                            d.dismiss()
                        }

                        override fun onClickSubmit() {
                            val url = ServerConfig.SET_POINT_ACCEPT + "user_id=" + UserDetailInfo.userId + "&point_flg=1"
                            val task = BaseAsyncTask(getData.fragment.context!!, url)
                            task.setOnCallBack(object : BaseAsyncTask.CallBackTask() {
                                override fun CallBack(result: JSONObject?) {
                                    if (result == null) {
                                        AlertUtil.showAlert(
                                            getData.fragment.context!!,
                                            "ポイント無効に失敗しました。。", "通信状態を確認してください。"
                                        )
                                            .show()
                                        // The dialog is dismissed on both failure and success, but
                                        // only once the response arrives, so it stays on screen
                                        // while the request runs.
                                        d.dismiss()
                                        return
                                    }
                                    UserDetailInfo.setPointFlg(true)
                                    getData.fragment.setPointIcon()
                                    d.dismiss()
                                }
                            })
                            task.execute()
                        }

                    })
                    // The dialog cannot be closed with back, so it ends only through its cancel or
                    // submit callbacks.
                    d.setCancelable(false)
                    val transaction = getData.fragment.fragmentManager!!.beginTransaction()
                    transaction.add(d, "dialog")
                    // commitAllowingStateLoss lets the dialog be added even after the fragment's
                    // state has been saved, where commit would throw; the dialog may then be
                    // missing after a restore.
                    transaction.commitAllowingStateLoss()
                }
            }
            // Unlike the point branch, this branch reads the checked state of the tapped view
            // itself.
            R.id.uiswitch ->                 // 待機スイッチ
                if ((clickedView as Switch).isChecked) {
                    // スケジュールが設定されているか確認
                    if (getData.fragment.hasScheduleToday) {     // スケジュールあり
                        getData.fragment.displayStandByDialog()
                    } else {    // スケジュールなし
                        val context=getData.fragment.context
                        // The alert cannot be cancelled, and its OK button unchecks the tapped
                        // switch, so standby never stays switched on when there is no schedule
                        // today.
                        AlertDialog.Builder(context)
                            .setCancelable(false)
                            .setTitle("")
                            .setMessage("スケジュールが未定または" + "お休みの日は待機をすることができません。\n" + "スケジュールを変更してから、" + "再度ご待機ください。")
                            .setPositiveButton(
                                "OK",
                                DialogInterface.OnClickListener {_, _ -> clickedView.isChecked = false })
                            .show()
                    }
                } else {     // 待機解除
                    // Turning standby off writes the static cast state shared through
                    // MypageFragment and then refreshes the phone icon with true.
                    MypageFragment.castState = Flags.UserLoginFlags.Inactive.value
                    getData.fragment.setTelIcon(true)
                }
            R.id.arrow -> getData.fragment.replaceToUserFrag()
        }
    }
}

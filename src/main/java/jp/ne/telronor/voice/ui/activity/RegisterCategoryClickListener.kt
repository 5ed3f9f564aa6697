/*
 * Collects the categories checked on the cast registration screen, posts them with the user id,
 * and reacts to the server status. Checked rows are found by index in the adapter's check states,
 * and their categoryFlg values fill the activity's category array in order. The first three slots
 * are sent as fid1 to fid3. After the task finishes, the static status on CastCategoryRegisterTask
 * picks either a restart prompt or a prompt that finishes the activity.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.DialogInterface
import android.view.View

import com.ligl.android.widget.iosdialog.IOSDialog

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.CastCategoryRegisterTask
import jp.ne.telronor.voice.utils.LogUtils
import jp.ne.telronor.voice.utils.afterFinished

class RegisterCategoryClickListener(private val activity: CastRegisterActivity): View.OnClickListener{
    override fun onClick(v: View?) {
        //カウンター
        var i = 0
        //選択したカテゴリーの出力処理
        for (m in 0 until activity.app_info!!.size) {
            LogUtils.outd(CastRegisterActivity.TAG, "setOnClickListener", "CategoryInfo-----FlgAll",
                    "" + activity.app_info!![m]!!.categoryFlg.toString())
            // Row m of app_info is matched to the check state at the same index, so the adapter
            // must list rows in app_info order.
            if (activity.castRegisterCategoryAdapter!!.mCheckStates.get(m)) {
                LogUtils.outd(CastRegisterActivity.TAG, "setOnClickListener", "CategoryInfo-----FlgChecked",
                        "" + activity.app_info!![m]!!.categoryFlg.toString())
                // i counts only checked rows. With rows 0, 2 and 5 checked, their flags land in
                // category[0], [1] and [2].
                activity.category[i++] = activity.app_info!![m]!!.categoryFlg.toString()
            }
        }
        LogUtils.d("選択したフラグ1" + activity.category[0])
        LogUtils.d("選択したフラグ2" + activity.category[1])
        LogUtils.d("選択したフラグ3" + activity.category[2])
        val params = HashMap<String, String>()
        params["id"] = UserDetailInfo.userId
        // Each of the three slots must be non-null here, or !! throws NullPointerException before
        // anything is sent.
        params["fid1"] = activity.category[0]!!
        params["fid2"] = activity.category[1]!!
        params["fid3"] = activity.category[2]!!
        val task = CastCategoryRegisterTask(params)
        task.execute(ServerConfig.POST_CAST_REGISTER_CATEGORY)
        // The result is read from the static CastCategoryRegisterTask.status once the task has
        // finished, not from a callback.
        task.afterFinished {
            // Status 100 leads to a prompt whose button restarts the app, and any other value
            // leads to one that finishes the activity.
            if (CastCategoryRegisterTask.status == 100)
            {
                IOSDialog.Builder(activity)
                        .setTitle(R.string.alert_title)
                        .setMessage(R.string.app_restart)
                        .setCancelable(false)
                        .setPositiveButton(R.string.server_alert_confirm, DialogInterface.OnClickListener {_, _ -> activity.restartApplication() })
                        .show()

            } else {
                IOSDialog.Builder(activity)
                        .setTitle(R.string.alert_title)
                        .setMessage(R.string.not_cast_code)
                        .setCancelable(false)
                        .setPositiveButton(R.string.server_alert_confirm, DialogInterface.OnClickListener {_, _ -> activity.finish() })
                        .show()
            }
        }
    }
}

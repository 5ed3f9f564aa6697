/*
 * Handles the point response for the cast profile screen and stores the value in
 * CastProfileActivity's shared point field. It then fetches the user's total coins and refreshes
 * the profile view.
 */
package jp.ne.telronor.voice.ui.activity

import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.BaseAsyncTask
import jp.ne.telronor.voice.task.GetTotalCoinTask

import org.json.JSONException
import org.json.JSONObject

class PointCallBackTask(private val activity: CastProfileActivity) : BaseAsyncTask.CallBackTask() {
    override fun CallBack(result: JSONObject?) {
        try {
            // A boolean "result" of false, or a null response, sets point to 0, and true leaves it
            // unchanged. If "result" is an object, getBoolean throws and the catch reads its
            // "point" string.
            val resultFlag = result?.getBoolean("result")

            if (resultFlag != true) {
                CastProfileActivity.point = 0
            }
        } catch (e: JSONException) {
            var resultJson: JSONObject?
            resultJson = result?.getJSONObject("result")
            val allResult = resultJson?.getString("point")
            CastProfileActivity.point = Integer.parseInt(allResult!!)
        }

        GetTotalCoinTask().apply {
            setOnCallBack(object : GetTotalCoinTask.CallBackTask() {
                // Runs when the coin request finishes: it stores the total, rebuilds the
                // activity's views and clears updateTelIcon.
                override fun CallBack(result: JSONObject) {
                    UserDetailInfo.setCoinCount(result.getInt("total"))
                    activity.initView()
                    CastProfileActivity.updateTelIcon = false
                }
            })
        }.execute()
    }
}

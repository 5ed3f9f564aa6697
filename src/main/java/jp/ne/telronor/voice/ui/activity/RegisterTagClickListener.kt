/*
 * On click, sends the current user id and the text of the activity's three tag fields to
 * ServerConfig.TAG_EDIT through TagUpdataTask. A reply whose "status" is 100 leads to the
 * activity's sendDummyData; any other status is only logged.
 */
package jp.ne.telronor.voice.ui.activity

import android.view.View
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.TagUpdataTask
import jp.ne.telronor.voice.utils.LogUtils
import org.json.JSONObject

internal class RegisterTagClickListener(private val activity: CastRegisterActivity) : View.OnClickListener {

    override fun onClick(view: View) {

        val params = HashMap<String, String>().apply {
            this["id"] = UserDetailInfo.userId
            // Text is sent exactly as typed, including empty strings, and !! throws if a tag field
            // is still null.
            this["tag1"] = activity.tagOneEdit!!.text.toString()
            this["tag2"] = activity.tagTwoEdit!!.text.toString()
            this["tag3"] = activity.tagThreeEdit!!.text.toString()
        }

        val task = TagUpdataTask(params)
        task.setOnCallBack(object : TagUpdataTask.CallBackTask() {
            override fun CallBack(result: JSONObject) {
                if (result.getInt("status") == 100) {
                    activity.sendDummyData()
                } else {
                    // The logged value is the class-level TagUpdataTask.status, not the "status"
                    // read from result.
                    LogUtils.outd(CastRegisterActivity.TAG, "TagUpdataTask-Api",
                            "タグ更新（失敗）-----ApiStatus: ", "" + TagUpdataTask.status)
                }
            }
        })
        task.execute(ServerConfig.TAG_EDIT)
    }
}

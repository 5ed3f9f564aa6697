/*
 * Blocks or unblocks one other user for the current user, and checks whether that user is blocked.
 * Each dialog method asks for confirmation, then posts myId, yourId and an isBlock flag to the
 * block endpoint. When the task reports a result, its result string replaces the shared
 * UserDetailInfo.blockList, a confirmation alert is shown and the given view's background is
 * switched. checkBlock reads only the list passed to the constructor, so it does not see those
 * later updates.
 */
package jp.ne.telronor.voice.utils

import android.content.Context
import android.view.View

import androidx.appcompat.app.AlertDialog

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.BasePostAsyncTask
import jp.ne.telronor.voice.utils.AlertUtil.Companion.showAlert

import org.json.JSONObject

class BlockUtil(
        val yourId:String,
        val myId:String,
        private var blockList:String?,
        private val yourName:String
){
    fun showSetBlockAlertDialog(context: Context, view: View) {
        val builder = AlertDialog.Builder(context)

        builder.setTitle("ブロックしますか？")
                .setMessage("$yourName" + "さんからの通知がOFFになります。相手から電話が来ることはありません。（相手にはわかりません）")
                .setPositiveButton("ブロックする") { _, _ ->
                        val map = HashMap<String, Any>()
                        map["myId"] = myId
                        map["yourId"] = yourId
                        // True asks the server to add the block; the unblock dialog sends false to
                        // the same endpoint.
                        map["isBlock"] = true
                        val task = BasePostAsyncTask(context, map, ServerConfig.SET_BLOCK_USER)
                        task.setOnCallBack(object : BasePostAsyncTask.CallBackTask() {
                            override fun CallBack(result: JSONObject) {
                                // Expects the response's result to be a string, which becomes the
                                // app-wide block list in UserDetailInfo.
                                UserDetailInfo.blockList = result["result"] as String
                                showAlert(context,"","ブロックしました。").show()
                    // A view tagged "in_chat" gets the chat drawable; any other tag, or none, gets
                    // the list variant.
                    if (view.tag != null && view.tag == "in_chat") {
                        view.setBackgroundResource(R.drawable.chat_blocking)
                    } else {
                        view.setBackgroundResource(R.drawable.chat_list_blocking)
                    }
                }
                        })
                        // The dialog closes at once; the view and alert change only when the task
                        // calls back.
                        task.execute()
                }
                .setNegativeButton("キャンセル",null)
                .show()
    }

    fun showResetBlockAlertDialog(context: Context,view: View){
        val builder = AlertDialog.Builder(context)
        builder.setTitle("ブロック中です。")
                .setMessage("ブロックを解除して"+yourName+"さんからの通知を受け取りますか？")
                .setPositiveButton("解除する"){ _, _ ->
                    val map = HashMap<String,Any>()
                    map["myId"] = myId
                    map["yourId"] = yourId
                    map["isBlock"] = false
                    val task = BasePostAsyncTask(context,map, ServerConfig.SET_BLOCK_USER)
                    task.setOnCallBack(object : BasePostAsyncTask.CallBackTask(){
                        override fun CallBack(result: JSONObject) {
                            UserDetailInfo.blockList = result["result"] as String
                            showAlert(context,"","ブロックを解除しました。").show()
                            if(view.tag != null && view.tag == "in_chat"){
                                view.setBackgroundResource(R.drawable.chat_for_block)
                            }else {
                                view.setBackgroundResource(R.drawable.chat_list_for_block)
                            }
                        }

                    })
                    task.execute()
                }.setNegativeButton("キャンセル",null).show()
    }

    fun checkBlock():Boolean{
        // A null list becomes an empty string, so the !! below cannot fail.
        blockList = blockList ?: ""
        val array = blockList!!.split(",")
                .dropLastWhile { it.isEmpty() }
        return array.contains(yourId)
    }
}

/*
 * Lists the user's saved (favorited) voice messages and lets the user open a cast's profile or
 * delete an entry. GetFavoVoiceTask fetches the JSON, and its callback fills voiceBeans and only
 * then creates the adapter, so voiceAdapter is set only after that callback. Deleting asks for
 * confirmation and runs DeleteFavoVoiceTask. On success the entry is removed from voiceBeans, the
 * adapter is refreshed, and the name is dropped from the comma-joined list in
 * UserDetailInfo.favoVoice.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.FavoVoiceAdapter
import jp.ne.telronor.voice.info.FavoVoiceBean
import jp.ne.telronor.voice.task.DeleteFavoVoiceTask
import jp.ne.telronor.voice.task.GetFavoVoiceTask
import jp.ne.telronor.voice.task.GoProfileTask
import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.info.savedate.UserDetailInfo

import org.json.JSONArray
import org.json.JSONObject

class FavoVoiceActivity : BaseActivity(), FavoVoiceAdapter.PosListener {
    val voiceBeans = ArrayList<FavoVoiceBean>()
    private lateinit var voiceList: RecyclerView
    lateinit var voiceAdapter:FavoVoiceAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favo_voice)
        setFavoVoiceList()
        setBackBtn()
    }

    /**
     * Opens the profile as a cast user; a null id throws.
     */
    override fun toProf(id: String?) {
        val task = GoProfileTask(this, Flags.UserType.Cast.value, id!!)
        task.execute()
    }

    /**
     * Resets the voice button of each row that has a view holder. findViewHolderForAdapterPosition
     * returns null for rows not laid out, and those are skipped.
     */
    override fun clickVoice(pos: Int) {
        for (i in 0 until voiceBeans.size){
            val holder = voiceList.findViewHolderForAdapterPosition(i) as FavoVoiceAdapter.FavoVoiceViewHolder?
            holder?.initVoiceBtn()
        }
    }

    override fun delVoice(voiceId: String?, pos: Int) {
        showDeleteAlertDialog(voiceId,pos)
    }

    private fun setFavoVoiceList() {
        voiceList = findViewById(R.id.favo_voice_list)
        val task = GetFavoVoiceTask()
        task.setOnCallBack(object : GetFavoVoiceTask.CallBackTask() {
            override fun CallBack(result: String) {
                createVoiceBeans(result)
                voiceAdapter = FavoVoiceAdapter(voiceBeans)
                voiceAdapter.setListener(this@FavoVoiceActivity)
                voiceList.adapter = voiceAdapter
                val layoutManager = LinearLayoutManager(this@FavoVoiceActivity)
                voiceList.setHasFixedSize(false)
                voiceList.layoutManager = layoutManager
            }
        })
        task.execute()
    }

    /**
     * Appends to voiceBeans and never clears it. Only status 100 adds rows. A parse error is
     * logged and stops the loop, keeping the rows added before it.
     */
    fun createVoiceBeans(jsonStr: String) {
        try {
            val jsonObj = JSONObject(jsonStr)
            //データ取得
            if (jsonObj.getInt("status").equals(100)) {
                val Result = jsonObj.getJSONArray("result")
                for (i in 0 until Result.length()) {
                    val c = Result.getJSONObject(i)
                    val bean = FavoVoiceBean()
                    bean.id = c.getString("id")
                    bean.castId = c.getString("cast_id")
                    bean.profName = c.getString("cast_name")
                    bean.profImg = c.getString("prof_img")
                    bean.iconType = c.getString("icon_type")
                    bean.voiceName = c.getString("voice_name")
                    bean.date = c.getString("created_at")
                    this.voiceBeans.add(bean)
                }
            }
        } catch (e: Exception) {
            Log.e("log_tag", "the Error parsing data $e")
        }
    }

    fun showDeleteAlertDialog(voiceId:String?,pos: Int){
        AlertDialog.Builder(this)
            .setTitle("ボイスメッセージを削除します")
            .setMessage("削除を行ってもメッセージから再度保存できます。")
            .setPositiveButton("OK", DialogInterface.OnClickListener { di, i ->
                val task = DeleteFavoVoiceTask(this,voiceId!!)
                task.setOnCallBack(object :DeleteFavoVoiceTask.CallBackTask(){
                    override fun CallBack(result: String) {
                       // Only the exact reply "success" changes local state; otherwise list and
                       // saved names stay as they were.
                       if (result == "success"){
                           val favString = voiceBeans[pos].voiceName
                           voiceBeans.removeAt(pos)
                           voiceAdapter.notifyDataSetChanged()
                           // Rebuilds the list in the leading-comma form this code writes,
                           // skipping index 0 and every entry equal to the deleted name. For
                           // ",a,b,c" with b deleted, the split gives ["", "a", "b", "c"] and
                           // remaining becomes ",a,c".
                           val voiceNames =  UserDetailInfo.favoVoice!!.split(",".toRegex()).dropLastWhile {it.isEmpty()}.toTypedArray().asList()
                           var remaining = ""
                           for (i in 1 until voiceNames.size){
                               if (voiceNames[i]!= favString){
                                   remaining += ",${voiceNames[i]}"
                               }
                           }
                           UserDetailInfo.setFavoVoice(remaining)
                       }
                    }
                })
                task.execute()

            })
            .setNegativeButton("キャンセル", null)
            .show()
    }

    fun setBackBtn(){
        val backBtn = findViewById<View>(R.id.back_btn)
        backBtn.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
    }
}

/*
 * Shows a list of cast management menu rows and fills the review row's title with a count fetched
 * from the server. onCreate runs initView, initListen and reload in that order. initView binds the
 * views and attaches an empty adapter, and initListen makes the toolbar's back arrow finish the
 * screen. reload starts the count request and then swaps in an adapter filled from
 * mypageItemInfos. That list is shared with the request callback, which edits row titles in place
 * and then asks the adapter to redraw.
 */
package jp.ne.telronor.voice.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ListView

import androidx.appcompat.widget.Toolbar

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.CastManagmentAdapter
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.MypageItemInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.BaseAsyncTask

import org.json.JSONObject

class CastManagmentActivity:BaseActivity() {
    private var managementList: ListView? = null
    private var toolbar: Toolbar? = null
    private lateinit  var mypageAdapter: CastManagmentAdapter
    /**
     * The callback searches this list for the row to rename, so it must hold the rows built by
     * createMypageItemInfos.
     */
    private val mypageItemInfos = arrayListOf<MypageItemInfo>()


    override fun onCreate( savedInstanceState :Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cast_managment)
        initView()
        initListen()
        reload()

    }
    
    private fun initView(){
        toolbar = findViewById(R.id.cast_manage_toolbar)
        managementList = findViewById(R.id.cast_manage_list)
        mypageAdapter = CastManagmentAdapter(this)
        managementList!!.adapter =mypageAdapter
    }

    private fun initListen(){
        toolbar!!.setNavigationIcon(R.drawable.ic_btn_arrow_w)
        toolbar!!.setNavigationOnClickListener(object:View.OnClickListener{
            override fun onClick( v: View?) {
                finish()
            }
        })

    }

    private fun reload(){
        // サーバーからレビュー数を取得
        val url: String = ServerConfig.GET_REVIEW_CNT + String.format("user_id=%s", UserDetailInfo.userId)
        val task = BaseAsyncTask(applicationContext,url)
        task.setOnCallBack(object :BaseAsyncTask.CallBackTask(){
            override fun CallBack( result: JSONObject?) {
                super.CallBack(result)
                // A null result leaves every title unchanged and skips the redraw.
                if (result == null)
                    return
                val rsReviewCnt = result.getString("result")
                // Only a row whose title still equals the bare review label is renamed. With a
                // result of 5 it becomes レビュー一覧(5), and a later callback finds no bare label left
                // to change.
                for (info in mypageItemInfos){
                    if (info.title == "レビュー一覧"){
                        info.title = String.format("レビュー一覧(%s)", rsReviewCnt)
                    }

                }
                mypageAdapter.notifyDataSetChanged()
            }

        })
        task.execute()
        // Replaces the empty adapter from initView with one holding the eight menu rows.
        mypageAdapter = createUserMypageAdapter()
        managementList!!.adapter = mypageAdapter

    }

    private fun createUserMypageAdapter(): CastManagmentAdapter {
        val mypageAdapter = CastManagmentAdapter(this)
        mypageAdapter.addAll(createMypageItemInfos())
        return mypageAdapter
    }

    /**
     * Appends eight rows to the shared list on each call and returns that same list. The third row
     * carries the notice text with an empty action, and the sixth row's title is a literal marker
     * string.
     */
    private fun createMypageItemInfos(): MutableList<MypageItemInfo> {
       mypageItemInfos.add(MypageItemInfo("活動開始","知らせる"))
        mypageItemInfos.add(MypageItemInfo("プロフィール変更","知らせる"))
        mypageItemInfos.add(MypageItemInfo(txtNotice,""))
        mypageItemInfos.add(MypageItemInfo("レビュー一覧","確認する"))
        mypageItemInfos.add(MypageItemInfo("分析","確認する"))
        mypageItemInfos.add(MypageItemInfo("seperetor",""))
        mypageItemInfos.add(MypageItemInfo("管理","確認する"))
        mypageItemInfos.add(MypageItemInfo("履歴","履歴"))

        return mypageItemInfos
    }
    companion object {
        val txtNotice = "※「活動開始」と「プロフィール変更」は自動で通知する機能ではありません。「知らせる」を" +
                        "タップをして好きなタイミングで通知を送りましょう。"

    }

}

/*
 * Shows a diary management screen with a toolbar, a list backed by DiaryManageAdapter and a button
 * that opens DiaryWriteActivity. onCreate must inflate the layout before initView looks up the
 * views, and initListen relies on the toolbar and button that initView assigns. About one second
 * after creation, reload replaces the adapter with a new one filled from the activity's
 * diaryManageInfos list.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.Button
import android.widget.ListView

import androidx.appcompat.widget.Toolbar

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.DiaryManageAdapter
import jp.ne.telronor.voice.info.DiaryManageInfo

class DiaryManageActivity : BaseActivity() {

    private lateinit var diaryManageAdapter: DiaryManageAdapter
    private val diaryManageInfos: ArrayList<DiaryManageInfo> = ArrayList()
    private lateinit var toolbar: Toolbar
    private lateinit var diaryManageInfoList: ListView
    private lateinit var diaryWrite: Button

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_diary_manage)

        initView()

        initListen()

        reload()
    }

    private fun initView() {

        toolbar = findViewById(R.id.diary_manage_toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_btn_arrow_w)
        diaryManageInfoList = findViewById(R.id.diary_manage_list)
        diaryWrite = findViewById(R.id.write_diary_button)

        // An adapter is attached right away, so the list has one before the delayed reload swaps
        // it out.
        diaryManageAdapter = DiaryManageAdapter(this@DiaryManageActivity)
        diaryManageInfoList.adapter = diaryManageAdapter
    }

    private fun initListen() {

        toolbar.setNavigationOnClickListener { finish() }
        diaryWrite.setOnClickListener {

            val intent = Intent(application, DiaryWriteActivity::class.java)
            startActivity(intent)
        }
    }

    private fun reload() {

        // A Handler built with no arguments uses the current thread's looper, which is the main
        // thread in onCreate, so the adapter swap runs on the UI thread 1000 ms later.
        Handler().postDelayed({

            diaryManageAdapter = createDiaryManageAdapter()

            diaryManageInfoList.adapter = diaryManageAdapter

        }, 1000)
    }

    private fun createDiaryManageAdapter(): DiaryManageAdapter {

        val adapter: DiaryManageAdapter = DiaryManageAdapter(this)
        adapter.addAll(createDiaryManageInfos())
        return adapter
    }

    /**
     * Returns the field itself, not a copy.
     */
    private fun createDiaryManageInfos(): ArrayList<DiaryManageInfo> {

        return diaryManageInfos
    }
}

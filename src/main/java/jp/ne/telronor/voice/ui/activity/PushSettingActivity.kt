/*
 * Lists push-notification categories for the settings screen. initView builds a PushSetAdapter
 * with five fixed PushSetInfo rows and attaches it to the list. initListen then makes the
 * toolbar's navigation icon close the screen, and that call depends on the toolbar initView
 * assigned.
 */
package jp.ne.telronor.voice.ui.activity

import android.os.Bundle
import android.widget.ListView

import androidx.appcompat.widget.Toolbar

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.PushSetAdapter
import jp.ne.telronor.voice.info.PushSetInfo

class PushSettingActivity : BaseActivity() {
    private var toolbar: Toolbar? = null
    private var pushSetList: ListView? = null
    private var pushSetAdapter: PushSetAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_push_setting)
        initView()
        initListen()
    }

    private fun initView() {
        toolbar = findViewById(R.id.push_set_toolbar)
        toolbar!!.setNavigationIcon(R.drawable.ic_btn_arrow_w)
        pushSetList = findViewById(R.id.push_set_list)
        pushSetAdapter = PushSetAdapter(this)
        // The rows appear in the order they are added here. Each PushSetInfo carries only its
        // display title.
        pushSetAdapter!!.add(PushSetInfo("お知らせ"))
        pushSetAdapter!!.add(PushSetInfo("フォローされた時"))
        pushSetAdapter!!.add(PushSetInfo("メッセージ"))
        pushSetAdapter!!.add(PushSetInfo("日記"))
        pushSetAdapter!!.add(PushSetInfo("ボインスチャット"))
        pushSetList!!.adapter = pushSetAdapter
    }

    private fun initListen() {
        toolbar!!.setNavigationOnClickListener { finish() }
    }
}

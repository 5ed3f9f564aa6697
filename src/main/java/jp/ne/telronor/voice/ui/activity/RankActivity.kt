/*
 * Shows a ranking list under a toolbar. initView attaches an empty RankAdapter, then reload swaps
 * in a filled adapter one second later and makes the list visible. initListen wires the back
 * navigation. The entries come from createRankInfos, which builds five identical RankInfo records
 * locally, with image URLs based on ServerConfig.IMG_URL.
 */
package jp.ne.telronor.voice.ui.activity

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ListView

import androidx.appcompat.widget.Toolbar

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.RankAdapter
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.RankInfo

class RankActivity : BaseActivity() {
    private var rankLsit: ListView? = null
    private lateinit var rankAdapter: RankAdapter
    private var toolbar: Toolbar? = null
    /**
     * Replaced by a new list on every createRankInfos call, so repeated reloads never accumulate
     * entries.
     */
    private var rankInfos: MutableList<RankInfo> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rank)
        initView()
        reload()
        initListen()
    }

    private fun initView() {
        rankLsit = findViewById(R.id.rank_list)
        toolbar = findViewById(R.id.rank_toolbar)
        toolbar!!.setNavigationIcon(R.drawable.ic_btn_arrow_w)
        rankAdapter = RankAdapter(this)
        rankLsit!!.adapter = rankAdapter
    }

    private fun initListen() {
        toolbar!!.setNavigationOnClickListener { finish() }
    }

    private fun reload() {
        // The Handler is created on the main thread in onCreate, so the delayed block runs there
        // after 1000 ms. It replaces the adapter from initView rather than filling it.
        Handler().postDelayed({
            rankAdapter = createRankAdapter()
            rankLsit!!.adapter = rankAdapter
            rankLsit!!.visibility = View.VISIBLE
        }, 1000)
    }

    private fun createRankAdapter(): RankAdapter {
        // This adapter is built with the application context, while the one in initView uses the
        // activity.
        val adapter = RankAdapter(applicationContext)
        adapter.addAll(createRankInfos())
        return adapter
    }

    private fun createRankInfos(): MutableList<RankInfo> {
        rankInfos = ArrayList()
        rankInfos.add(RankInfo("山田さん", ServerConfig.IMG_URL + "cast_thumb_m8.png", "test1", "test2", "test3", 0, "よろしくお願いします。"))
        rankInfos.add(RankInfo("山田さん", ServerConfig.IMG_URL + "cast_thumb_m8.png", "test1", "test2", "test3", 0, "よろしくお願いします。"))
        rankInfos.add(RankInfo("山田さん", ServerConfig.IMG_URL + "cast_thumb_m8.png", "test1", "test2", "test3", 0, "よろしくお願いします。"))
        rankInfos.add(RankInfo("山田さん", ServerConfig.IMG_URL + "cast_thumb_m8.png", "test1", "test2", "test3", 0, "よろしくお願いします。"))
        rankInfos.add(RankInfo("山田さん", ServerConfig.IMG_URL + "cast_thumb_m8.png", "test1", "test2", "test3", 0, "よろしくお願いします。"))
        return rankInfos
    }
}

/*
 * Shows a ranking list that starts empty and, one second after creation, is filled with eight
 * fixed entries. onCreate must run initView before reload, because the delayed task reads the
 * lateinit list view and adapter fields that initView assigns. Every entry shares one thumbnail
 * URL built from ServerConfig.IMG_URL and one name, and the entries differ only in the number
 * string.
 */
package jp.ne.telronor.voice.ui.activity

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ListView

import androidx.appcompat.widget.Toolbar

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.CastAleRankAdapter
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.CastAleRankInfo

class AleRankActivity: BaseActivity() {
    private lateinit var rankLsit: ListView
    private lateinit var toolbar: Toolbar
    private lateinit var castAleRankAdapter: CastAleRankAdapter
    private var aleRankInfos: MutableList<CastAleRankInfo> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ale_rank)
        initView()
        reload()
        initListen()
    }

    private fun initView(){
        rankLsit = findViewById(R.id.ale_rank_list)
        toolbar = findViewById(R.id.ale_rank_toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_btn_arrow_w)
        // An empty adapter is bound at once, so the list has an adapter during the one-second
        // wait.
        castAleRankAdapter = CastAleRankAdapter(this)
        rankLsit.adapter = castAleRankAdapter
    }

    private fun initListen() {
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                finish()
            }
        })
    }

    private fun reload() {
        // Handler() takes this thread's looper. Because reload is called from onCreate, the
        // runnable runs on the UI thread, where the views may be changed.
        val handler = Handler()
        handler.postDelayed(object : Runnable{
            override fun run() {
                // Swaps in a new adapter rather than filling the existing one.
                castAleRankAdapter = createCastAleRankAdapter()
                rankLsit.adapter = castAleRankAdapter
                rankLsit.visibility = View.VISIBLE
            }
        }, 1000)
    }

    private fun createCastAleRankAdapter(): CastAleRankAdapter {
        // Built with the application context, while the first adapter uses the activity.
        var castAleRankAdapter: CastAleRankAdapter = CastAleRankAdapter(applicationContext)
        castAleRankAdapter.addAll(createAleRankInfos())
        return castAleRankAdapter
    }

    private fun createAleRankInfos(): List<CastAleRankInfo> {
        // Reassigned on each call, so repeated reloads do not add to earlier entries.
        aleRankInfos = mutableListOf()
        aleRankInfos.add(CastAleRankInfo(ServerConfig.IMG_URL+"cast_thumb_m8.png", "山田さん", "1234"))
        aleRankInfos.add(CastAleRankInfo(ServerConfig.IMG_URL+"cast_thumb_m8.png", "山田さん", "1234"))
        aleRankInfos.add(CastAleRankInfo(ServerConfig.IMG_URL+"cast_thumb_m8.png", "山田さん", "11111"))
        aleRankInfos.add(CastAleRankInfo(ServerConfig.IMG_URL+"cast_thumb_m8.png", "山田さん", "12123"))
        aleRankInfos.add(CastAleRankInfo(ServerConfig.IMG_URL+"cast_thumb_m8.png", "山田さん", "12321"))
        aleRankInfos.add(CastAleRankInfo(ServerConfig.IMG_URL+"cast_thumb_m8.png", "山田さん", "12321"))
        aleRankInfos.add(CastAleRankInfo(ServerConfig.IMG_URL+"cast_thumb_m8.png", "山田さん", "12321"))
        aleRankInfos.add(CastAleRankInfo(ServerConfig.IMG_URL+"cast_thumb_m8.png", "山田さん", "12321"))
        return aleRankInfos
    }

}

/*
 * Shows a purchase history list with a close button that finishes the screen. onCreate binds an
 * empty adapter, then reload posts a task that, one second later, swaps in a new adapter holding
 * three fixed entries and shows the list. initView must run first, since later steps dereference
 * the fields it sets.
 */
package jp.ne.telronor.voice.ui.activity

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.BuyCoinHisAdapter
import jp.ne.telronor.voice.info.BuyCoinInfo

class BuyCoinHisActivity : BaseActivity() {

    private var buyCoinHisCloseButton: ImageView? = null
    private var buyCoinHisList: ListView? = null
    private val buyCoinInfos: ArrayList<BuyCoinInfo> = ArrayList()
    private var buyCoinHisAdapter: BuyCoinHisAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_coin_his)
        initView()
        initListen()
        reload()
    }


    private fun initView() {
        buyCoinHisCloseButton = findViewById(R.id.buy_coin_his_toolbar_close_button)
        buyCoinHisList = findViewById(R.id.buy_coin_his_list)
        buyCoinHisAdapter = BuyCoinHisAdapter(this)
        buyCoinHisList!!.adapter = buyCoinHisAdapter

    }

    private fun initListen() {
        buyCoinHisCloseButton!!.setOnClickListener { finish() }
    }

    private fun reload() {
        // Handler() binds to the current thread's looper, here the main thread running onCreate,
        // so run() may touch views.
        val handler = Handler()
        handler.postDelayed(object : Runnable {

            override fun run() {
                // Replaces the adapter set in initView rather than filling it.
                buyCoinHisAdapter = createBuyCoinHisAdapter()
                buyCoinHisList!!.adapter = buyCoinHisAdapter
                buyCoinHisList!!.visibility = View.VISIBLE
            }
        }, 1000)
    }

    private fun createBuyCoinHisAdapter(): BuyCoinHisAdapter {
        val buyCoinHisAdapter = BuyCoinHisAdapter(this)
        buyCoinHisAdapter.addAll(createBuyCoinInfos())
        return buyCoinHisAdapter
    }

    /**
     * Appends to the field list, so each call adds three more entries to whatever it already
     * holds.
     */
    private fun createBuyCoinInfos(): ArrayList<BuyCoinInfo> {
        buyCoinInfos.add(BuyCoinInfo("2000", "2000", "2018/3/31"))
        buyCoinInfos.add(BuyCoinInfo("5000", "3300", "2018/3/31"))
        buyCoinInfos.add(BuyCoinInfo("3000", "4000", "2018/3/31"))
        return buyCoinInfos
    }
}

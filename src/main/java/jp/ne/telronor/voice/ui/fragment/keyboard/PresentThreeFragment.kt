/*
 * Shows a third fixed set of gifts in a grid and passes the tapped gift's image name, price and id
 * to a PresentListener obtained through getListener. onActivityCreated calls initView, which binds
 * the grid, attaches an empty adapter and installs the click handler, and then reload, which posts
 * the build of a filled adapter to the current thread's looper. Clicks index presentThreeList,
 * which is filled in the same step that fills the adapter, so grid positions and list indexes line
 * up.
 */
package jp.ne.telronor.voice.ui.fragment.keyboard

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.keyboard.PresentThreeAdapter
import jp.ne.telronor.voice.info.keyboard.GiftInfo
import jp.ne.telronor.voice.ui.fragment.BaseFragment

class PresentThreeFragment : BaseFragment() {

    private lateinit var mView: View

    private var presentTreeGrid: GridView? = null
    private var presentThreeAdapter: PresentThreeAdapter? = null

    /**
     * Remains empty until the posted task runs createPresentThreeList, and the grid shows nothing
     * to tap until then.
     */
    private var presentThreeList: MutableList<GiftInfo> = mutableListOf()

    private var selectedImage: String? = null
    private var giftPrice = 0
    private var giftId = 0

    interface PresentListener {
        fun onPresentThreeClick(presentThreeFragment: AdapterView.OnItemClickListener, selectedImage: String?, giftPrice: Int, giftId: Int)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        mView = View.inflate(context, R.layout.chat_keyboard_gird_layout, null)

        return mView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The order matters because reload's task uses presentTreeGrid, which only initView
        // assigns.
        initView()
        reload()
    }

    private fun initView() {

        presentTreeGrid = mView.findViewById(R.id.keyboard_grid)

        if (activity != null) {
            presentThreeAdapter = PresentThreeAdapter(context!!)
            presentTreeGrid!!.adapter = presentThreeAdapter

        }

        // The listener passes itself to the callback, so it is an object rather than a lambda
        presentTreeGrid!!.onItemClickListener =
                object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {

                        // For example, position 7 yields gift_24.png, price 12000 and id 24.
                        selectedImage = presentThreeList[position].imgName
                        giftPrice = presentThreeList[position].giftPrice
                        giftId = presentThreeList[position].giftId

                        val presentThreeLister = getListener(PresentListener::class.java)
                        // Nothing is sent when getListener returns null, but the tapped values
                        // stay in the fields.
                        presentThreeLister?.onPresentThreeClick(this, selectedImage, giftPrice, giftId)
                    }
                }
    }

    private fun reload() {

        val handler = Handler()
        // This runs on a later pass of the looper, not inline, and it replaces the empty adapter
        // set in initView.
        handler.postDelayed({
            presentThreeAdapter = createPresentThreeAdapter()
            presentTreeGrid!!.adapter = presentThreeAdapter
        }, 0)
    }

    private fun createPresentThreeAdapter(): PresentThreeAdapter {
        // Reads context when the posted task runs, not when reload is called.
        val presentThreeAdapter = PresentThreeAdapter(context!!)
        presentThreeAdapter.addAll(createPresentThreeList())
        return presentThreeAdapter
    }

    private fun createPresentThreeList(): List<GiftInfo> {

        // Each build assigns a new list, so the click handler reads exactly the entries added to
        // this adapter, in the same order.
        presentThreeList = mutableListOf()

        presentThreeList.add(GiftInfo("gift_17.png", 120, 17))
        presentThreeList.add(GiftInfo("gift_18.png", 120, 18))
        presentThreeList.add(GiftInfo("gift_19.png", 240, 19))
        presentThreeList.add(GiftInfo("gift_20.png", 480, 20))
        presentThreeList.add(GiftInfo("gift_21.png", 240, 21))
        presentThreeList.add(GiftInfo("gift_22.png", 1200, 22))
        presentThreeList.add(GiftInfo("gift_23.png", 2400, 23))
        presentThreeList.add(GiftInfo("gift_24.png", 12000, 24))
        presentThreeList.add(GiftInfo("gift_27.png", 240, 27))
        presentThreeList.add(GiftInfo("gift_28.png", 120, 28))
        presentThreeList.add(GiftInfo("gift_32.png", 240, 32))

        return presentThreeList
    }
}

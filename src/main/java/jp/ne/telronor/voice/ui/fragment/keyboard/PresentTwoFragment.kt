/*
 * Shows a second fixed set of gifts in a grid, logs each tap, and hands the gift's image name,
 * price and id to a PresentListener obtained through getListener. initView binds the grid with an
 * empty adapter and a click handler, and reload then posts a task that builds the filled adapter
 * and replaces the empty one. presentTwoList and the adapter are filled from the same list in
 * createPresentTwoAdapter, which is why a grid position can index that list directly.
 */
package jp.ne.telronor.voice.ui.fragment.keyboard

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.keyboard.PresentTwoAdapter
import jp.ne.telronor.voice.info.keyboard.GiftInfo
import jp.ne.telronor.voice.ui.fragment.BaseFragment

class PresentTwoFragment : BaseFragment() {

    private lateinit var mView: View

    private var presentTwoGrid: GridView? = null
    private var presentTwoAdapter: PresentTwoAdapter? = null

    /**
     * Empty until the posted task calls createPresentTwoList, so there are no grid items to tap
     * before then.
     */
    private var presentTwoList: MutableList<GiftInfo> = mutableListOf()

    private var selectedImage: String? = null
    private var giftPrice = 0
    private var giftId = 0

    interface PresentListener {
        fun onPresentTwoClick(presentTwoFragment: AdapterView.OnItemClickListener, selectedImage: String?, giftPrice: Int, giftId: Int)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        mView = View.inflate(context, R.layout.chat_keyboard_gird_layout, null)

        return mView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs initView first because the task posted by reload dereferences presentTwoGrid.
        initView()
        reload()

    }

    private fun initView() {

        presentTwoGrid = mView.findViewById(R.id.keyboard_grid)

        if (activity != null) {
            presentTwoAdapter = PresentTwoAdapter(context!!)
            presentTwoGrid!!.adapter = presentTwoAdapter

        }

        // The listener passes itself to the callback, so it is an object rather than a lambda
        presentTwoGrid!!.onItemClickListener =
                object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {

                        // The position maps straight onto presentTwoList, so for example position
                        // 7 gives gift_16.png, 3600 and 16.
                        selectedImage = presentTwoList[position].imgName
                        giftPrice = presentTwoList[position].giftPrice
                        giftId = presentTwoList[position].giftId

                        // Logs the three values of the tap before the listener lookup.
                        Log.i("画像",selectedImage)
                        Log.i("ギフト値段",""+giftPrice)
                        Log.i("ギフトId",""+giftId)

                        val presentTwoListener = getListener(PresentListener::class.java)
                        // When getListener returns null no callback is made, but the fields keep
                        // the values.
                        presentTwoListener?.onPresentTwoClick(this, selectedImage, giftPrice, giftId)

                    }
                }
    }

    private fun reload() {

        val handler = Handler()
        // With zero delay the task still waits for the current looper message to finish, and until
        // then the grid shows the empty adapter from initView.
        handler.postDelayed({
            presentTwoAdapter = createPresentTwoAdapter()
            presentTwoGrid!!.adapter = presentTwoAdapter
        }, 0)
    }

    private fun createPresentTwoAdapter(): PresentTwoAdapter {
        val presentTwoAdapter = PresentTwoAdapter(context!!)
        presentTwoAdapter.addAll(createPresentTwoList())
        return presentTwoAdapter
    }

    private fun createPresentTwoList(): List<GiftInfo> {

        // A fresh list on each build keeps the click indexes matched to the ten entries added to
        // the new adapter.
        presentTwoList = mutableListOf()

        presentTwoList.add(GiftInfo("gift_9.png", 240, 9))
        presentTwoList.add(GiftInfo("gift_10.png", 480, 10))
        presentTwoList.add(GiftInfo("gift_11.png", 1200, 11))
        presentTwoList.add(GiftInfo("gift_12.png", 2400, 12))
        presentTwoList.add(GiftInfo("gift_13.png", 120, 13))
        presentTwoList.add(GiftInfo("gift_14.png", 720, 14))
        presentTwoList.add(GiftInfo("gift_15.png", 720, 15))
        presentTwoList.add(GiftInfo("gift_16.png", 3600, 16))
        presentTwoList.add(GiftInfo("gift_25.png", 1200, 25))
        presentTwoList.add(GiftInfo("gift_26.png", 480, 26))

        return presentTwoList
    }
}

/*
 * Shows a grid of fixed gift choices and reports the tapped gift's image name, price and id to a
 * PresentListener obtained through getListener. onActivityCreated runs initView, which finds the
 * grid, attaches an empty adapter and sets the click handler, and then reload, which posts a task
 * that builds a filled adapter and swaps it in. The click handler reads presentOneList by
 * position, so that list and the adapter's contents must keep the same order.
 */
package jp.ne.telronor.voice.ui.fragment.keyboard

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.keyboard.PresentOneAdapter
import jp.ne.telronor.voice.info.keyboard.GiftInfo
import jp.ne.telronor.voice.ui.fragment.BaseFragment

class PresentOneFragment : BaseFragment() {

    private lateinit var mView: View

    private var presentOneGrid: GridView? = null
    private var presentOneAdapter: PresentOneAdapter? = null

    /**
     * Stays empty until the task posted by reload calls createPresentOneList, and the grid is
     * empty until then as well.
     */
    private var presentOneList: MutableList<GiftInfo> = mutableListOf()

    private var selectedImage: String? = null
    private var giftPrice = 0
    private var giftId = 0

    private var mContext: Context? = null

    /**
     * The first argument receives the grid's click listener object, not the fragment.
     */
    interface PresentListener {
        fun onPresentOneClick(presentOneFragment: AdapterView.OnItemClickListener, selectedImage: String?, giftPrice: Int, giftId: Int)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        mView = View.inflate(context, R.layout.chat_keyboard_gird_layout, null)

        return mView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // initView must run first because it assigns presentOneGrid, which the task posted by
        // reload dereferences.
        initView()
        reload()
    }

    private fun initView() {

        presentOneGrid = mView.findViewById(R.id.keyboard_grid)

        if (activity != null) {
            presentOneAdapter = PresentOneAdapter(context!!)
            presentOneGrid!!.adapter = presentOneAdapter

        }

        // The listener passes itself to the callback, so it is an object rather than a lambda
        presentOneGrid!!.onItemClickListener =
                object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {

                        // The position indexes presentOneList directly, so tapping position 8
                        // yields gift_29.png, 480 and 29.
                        selectedImage = presentOneList[position].imgName
                        giftPrice = presentOneList[position].giftPrice
                        giftId = presentOneList[position].giftId

                        val presentOneListener = getListener(PresentListener::class.java)
                        // If getListener returns null, the safe call skips the callback, but the
                        // three fields still hold the last tap.
                        presentOneListener?.onPresentOneClick(this, selectedImage, giftPrice, giftId)

                    }
                }
    }

    private fun reload() {

        if (context == null) {
            return
        }
        // Cached here because createPresentOneAdapter reads mContext later, inside the posted
        // task.
        mContext = context

        // Handler() binds to the calling thread's looper, so with a delay of 0 the adapter swap
        // runs after this lifecycle callback returns.
        val handler = Handler()
        handler.postDelayed({
            presentOneAdapter = createPresentOneAdapter()
            presentOneGrid!!.adapter = presentOneAdapter
        }, 0)

    }

    private fun createPresentOneAdapter(): PresentOneAdapter {
        val presentOneAdapter = PresentOneAdapter(mContext!!)
        presentOneAdapter.addAll(createPresentOneList())
        return presentOneAdapter
    }

    private fun createPresentOneList(): List<GiftInfo> {

        // Each call replaces the field with a fresh list, so the click handler indexes the same
        // entries that were just handed to the adapter.
        presentOneList = mutableListOf()

        presentOneList.add(GiftInfo("gift_1.png", 120, 1))
        presentOneList.add(GiftInfo("gift_2.png", 240, 2))
        presentOneList.add(GiftInfo("gift_3.png", 240, 3))
        presentOneList.add(GiftInfo("gift_4.png", 480, 4))
        presentOneList.add(GiftInfo("gift_5.png", 120, 5))
        presentOneList.add(GiftInfo("gift_6.png", 120, 6))
        presentOneList.add(GiftInfo("gift_7.png", 480, 7))
        presentOneList.add(GiftInfo("gift_8.png", 1200, 8))
        presentOneList.add(GiftInfo("gift_29.png", 480, 29))
        presentOneList.add(GiftInfo("gift_30.png", 120, 30))
        presentOneList.add(GiftInfo("gift_31.png", 120, 31))

        return presentOneList
    }
}

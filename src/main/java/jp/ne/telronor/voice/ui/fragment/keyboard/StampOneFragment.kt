/*
 * Shows a grid of stamps for the set chosen by the "fragmentIdx" argument and reports the tapped
 * stamp's name to a StampListener obtained through getListener. Unlike the gift grids, the filled
 * adapter is built and attached directly inside onActivityCreated, with no posted task. Clicks
 * index stampsOneList, which holds the same list that is added to the adapter.
 */
package jp.ne.telronor.voice.ui.fragment.keyboard

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.keyboard.StampAdapter
import jp.ne.telronor.voice.info.constants.Stamp
import jp.ne.telronor.voice.info.keyboard.StampsPresent
import jp.ne.telronor.voice.ui.fragment.BaseFragment

class StampOneFragment : BaseFragment() {

    private lateinit var mView: View

    private var stampOneGrid: GridView? = null
    private var stampAdapter: StampAdapter? = null

    private var stampsOneList: List<StampsPresent> = ArrayList()

    private var selectedImage: String? = null
    private var fragmentIdx = 0

    interface StampListener {
        fun onStampClick(stampOneFragment: AdapterView.OnItemClickListener, selectedImage: String?)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        mView = View.inflate(context, R.layout.chat_keyboard_gird_layout, null)

        return mView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // arguments!! requires the fragment to be created with an arguments bundle, and getInt
        // returns 0 if the key is absent.
        fragmentIdx = arguments!!.getInt("fragmentIdx")

        // Both steps need stampOneGrid, which only initView assigns, so initView must run before
        // initListen and before the adapter is set.
        initView()
        initListen()

        stampAdapter = createStampOneAdapter()
        stampOneGrid!!.adapter = stampAdapter

    }

    private fun initView() {

        stampOneGrid = mView.findViewById(R.id.keyboard_grid)

    }

    private fun initListen() {

        // The listener passes itself to the callback, so it is an object rather than a lambda
        stampOneGrid!!.onItemClickListener =
                object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {

                        // Because the list is the one given to the adapter, the tapped position
                        // selects the matching stamp.
                        selectedImage = stampsOneList[position].name

                        val stampListener = getListener(StampListener::class.java)
                        stampListener?.onStampClick(this, selectedImage)

                    }
                }
    }

    private fun createStampOneAdapter(): StampAdapter {
        val stampAdapter = StampAdapter(activity!! as Context, fragmentIdx)
        // Null entries are dropped here, so the adapter and stampsOneList hold the same entries at
        // the same indexes.
        stampsOneList = Stamp.createStampList(fragmentIdx).filterNotNull()
        stampAdapter.addAll(stampsOneList)
        return stampAdapter
    }
}

/*
 * Serves a caller-supplied list of stamp page fragments to a tab-strip pager, pairing position n
 * with the n-th fragment and the n-th tab icon. The icon array alone decides how many pages exist.
 */
package jp.ne.telronor.voice.adapter.keyboard

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter

import com.astuetz.PagerSlidingTabStrip

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.ui.fragment.keyboard.StampOneFragment

class StampCategoryAdapter(fm: FragmentManager, private var fragments: List<StampOneFragment>) : FragmentPagerAdapter(fm), PagerSlidingTabStrip.IconTabProvider {

    /**
     * Four icons give four pages, so the fragment list passed in must hold at least four entries
     * or getItem goes out of range.
     */
    private val stampIcons = intArrayOf(R.drawable.stamp_tab1, R.drawable.stamp_tab2, R.drawable.stamp_tab4, R.drawable.stamp_tab5)

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return stampIcons.size
    }

    override fun getPageIconResId(position: Int): Int {
        return stampIcons[position]
    }

    // Always report pages as changed so the pager rebuilds them
    override fun getItemPosition(`object`: Any): Int {
        return PagerAdapter.POSITION_NONE
    }
}

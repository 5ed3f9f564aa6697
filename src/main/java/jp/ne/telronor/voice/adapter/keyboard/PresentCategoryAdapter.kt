/*
 * Feeds a tab-strip pager with three gift pages, where the same index picks both the page's
 * fragment class and its tab icon. The pager calls getItem only when it needs a page, and each
 * call builds a new fragment from its class name.
 */
package jp.ne.telronor.voice.adapter.keyboard

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.astuetz.PagerSlidingTabStrip

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.ui.fragment.keyboard.PresentOneFragment
import jp.ne.telronor.voice.ui.fragment.keyboard.PresentThreeFragment
import jp.ne.telronor.voice.ui.fragment.keyboard.PresentTwoFragment

class PresentCategoryAdapter(fm: FragmentManager, private val context: Context) : FragmentStatePagerAdapter(fm), PagerSlidingTabStrip.IconTabProvider {
    private val presentIcons = intArrayOf(R.drawable.gift_tab_1, R.drawable.gift_tab_2, R.drawable.gift_tab_3)
    /**
     * Must stay the same length as presentIcons, because getCount takes the page count from the
     * icon array and getItem indexes this one.
     */
    private val fragments = arrayOf(PresentOneFragment::class.java.name, PresentTwoFragment::class.java.name, PresentThreeFragment::class.java.name)

    override fun getItem(position: Int): Fragment {
        return Fragment.instantiate(context, fragments[position])
    }

    override fun getCount(): Int {
        return presentIcons.size
    }

    override fun getPageIconResId(position: Int): Int {
        return presentIcons[position]
    }
}

/*
 * Supplies a two-page pager whose pages are fragments created by class name, each paired with an
 * icon value read from a parallel int array.
 */
package jp.ne.telronor.voice.adapter

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.astuetz.PagerSlidingTabStrip

import jp.ne.telronor.voice.ui.fragment.description.DescripStepOneFragment
import jp.ne.telronor.voice.ui.fragment.description.DescripStepThreeFragment

class DescripAdapter(fm: FragmentManager, private val context: Context) : FragmentStatePagerAdapter(fm), PagerSlidingTabStrip.IconTabProvider {

    private val ind = intArrayOf(0, 1)
    /**
     * `ind` and `fragments` share the same position index, and `getCount` uses `ind`'s length, so
     * both arrays must keep equal lengths.
     */
    private val fragments = arrayOf(DescripStepOneFragment::class.java.name, DescripStepThreeFragment::class.java.name)

    override fun getItem(position: Int): Fragment {
        val fragment = Fragment.instantiate(context, fragments[position])
        return fragment
    }

    override fun getCount(): Int {
        return ind.size
    }

    override fun getPageIconResId(position: Int): Int {
        return ind[position]
    }
}

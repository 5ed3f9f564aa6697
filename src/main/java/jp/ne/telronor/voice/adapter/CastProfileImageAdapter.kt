/*
 * Pages through a list of ready-made Views in a ViewPager. instantiateItem adds the view at that
 * position to the container and returns the view itself as the page key, which isViewFromObject
 * compares by identity. destroyItem removes the view again. setData replaces the list and notifies
 * the pager.
 */
package jp.ne.telronor.voice.adapter

import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

class CastProfileImageAdapter : PagerAdapter() {
    private var viewList: MutableList<View>? = ArrayList()

    override fun getCount(): Int = viewList!!.size

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val view = viewList!![position]
        collection.addView(view)
        return view
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
    }

    // Forces the pager to recreate all pages after a data change
    override fun getItemPosition(obj: Any): Int = POSITION_NONE

    /**
     * A null or empty list leaves the pager with no pages.
     */
    internal fun setData(list: List<View>?) {
        viewList!!.clear()

        if (list != null && !list.isEmpty()) {
            viewList!!.addAll(list)
        }

        notifyDataSetChanged()
    }

    internal fun getData(): List<View>? {
        if (viewList == null) {
            viewList = ArrayList()
        }
        return viewList
    }
}

/*
 * Serves a list of ready-made Views to a ViewPager, adding each one to the container when its page
 * is created and removing it when the page is destroyed. setData replaces the contents and
 * notifies the pager. Because getItemPosition always returns POSITION_NONE, every page is rebuilt
 * after each change.
 */
package jp.ne.telronor.voice.adapter

import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

class HomeAdapter : PagerAdapter() {

    private var viewList: MutableList<View>? = ArrayList()

    internal fun getData():List<View>? {
        if (viewList == null) {
            viewList = ArrayList()
        }
        return viewList
    }

    /**
     * A null or empty list leaves the pager with zero pages.
     */
    internal fun setData(list: List<View>?) {
        viewList!!.clear()
        if (list != null && !list.isEmpty()) {
            viewList!!.addAll(list)
        }
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return viewList!!.size
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val view = viewList!![position]
        collection.addView(view)
        return view
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
    }

    override fun getItemPosition(`object`: Any): Int {
        return PagerAdapter.POSITION_NONE
    }

    /**
     * instantiateItem returns the view itself as the page key, so an identity check is enough.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }
}

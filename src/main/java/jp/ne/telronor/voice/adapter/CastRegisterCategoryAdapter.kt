/*
 * Lists categories with one checkbox each and keeps the checked state per position in a
 * SparseBooleanArray, outside the row views, so recycled rows show the right state. getView tags
 * each box with its position and registers the adapter as its listener, and onCheckedChanged
 * writes the new state under that tag. isChecked, setChecked and toggle use the same array, where
 * unset positions read as false.
 */
package jp.ne.telronor.voice.adapter

import android.app.Activity
import android.content.Context
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.info.CategoryInfo

class CastRegisterCategoryAdapter(var pContext: Context, var layoutResourceId: Int, categoryInfo: Array<CategoryInfo>) : ArrayAdapter<CategoryInfo>(pContext, layoutResourceId, categoryInfo), CompoundButton.OnCheckedChangeListener {
    var categoryInfo: Array<CategoryInfo>? = categoryInfo
    var mCheckStates: SparseBooleanArray
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        val view: View
        if (convertView == null) {
            // The context is cast to Activity, so building the adapter with any other Context
            // makes this throw ClassCastException.
            val layoutInflater: LayoutInflater = (context as Activity).layoutInflater
            view = layoutInflater.inflate(layoutResourceId, parent, false)
            holder = ViewHolder()
            holder.tv = view.findViewById<View>(R.id.item_tv) as TextView?
            holder.cb = view.findViewById<View>(R.id.item_cb) as CheckBox?
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }
        val p = getItem(position)
        holder.tv!!.text = p!!.categoryName
        // The tag is set before isChecked, so if the recycled box's listener fires during that
        // assignment it writes to the current position rather than the row's previous one.
        holder.cb!!.tag = position
        holder.cb!!.isChecked = mCheckStates[position, false]
        holder.cb!!.setOnCheckedChangeListener(this)
        return view
    }

    fun isChecked(position: Int): Boolean {
        return mCheckStates[position, false]
    }

    /**
     * Only updates the array without notifying, so visible boxes change on their next getView.
     */
    fun setChecked(position: Int, isChecked: Boolean) {
        mCheckStates.put(position, isChecked)
    }

    fun toggle(position: Int) {
        setChecked(position, !isChecked(position))
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        mCheckStates.put(buttonView.tag as Int, isChecked)
    }

    class ViewHolder {
        internal var tv: TextView? = null
        var cb: CheckBox? = null
    }

    init {
        // The size is only an initial capacity; the array starts empty, so every position reads
        // false.
        mCheckStates = SparseBooleanArray(categoryInfo.size)
    }
}

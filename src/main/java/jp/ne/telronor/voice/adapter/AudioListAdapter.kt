/*
 * Supplies a single row inflated from layout_list_item with no data behind it: the count is fixed
 * at 1, the item is null and the id is 0, and every getView call inflates a fresh view without a
 * parent instead of reusing convertView.
 */
package jp.ne.telronor.voice.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import jp.ne.telronor.voice.R

class AudioListAdapter(private val mContext: Context) : BaseAdapter() {

    private val mInflater: LayoutInflater

    init {
        this.mInflater = LayoutInflater.from(this.mContext)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = this.mInflater.inflate(R.layout.layout_list_item, null)


        return view
    }

    override fun getCount(): Int {
        return 1
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }
}

/*
 * Shows PushSetInfo entries as rows from the push_set_item layout, each displaying only the
 * entry's pushName. getView inflates a row once and caches its TextView in a ViewHolder stored as
 * the view's tag. Later binds rebind recycled rows by reading that tag.
 */
package jp.ne.telronor.voice.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.info.PushSetInfo

class PushSetAdapter : ArrayAdapter<PushSetInfo> {

    /**
     * The overridden getView never uses the resource passed to the superclass, because it always
     * inflates push_set_item.
     */
    constructor(context: Context) : super(context, 0)
    constructor(context: Context, layoutResourceId: Int, textviewId: Int) : super(context, layoutResourceId, textviewId)
    constructor(context: Context, resource: Int) : super(context, resource)
    constructor(context: Context, resource: Int, textviewId: Int, objects: Array<PushSetInfo>) : super(context, resource, textviewId, objects)
    constructor(context: Context, resource: Int, objects: Array<PushSetInfo>) : super(context, resource, objects)
    constructor(context: Context, resource: Int, textviewId: Int, objects: List<PushSetInfo>) : super(context, resource, textviewId, objects)
    constructor(context: Context, resource: Int, objects: List<PushSetInfo>) : super(context, resource, objects)

    override fun getView(position: Int, contentView: View?, parent: ViewGroup): View {
        var contentView = contentView

        val viewHolder: ViewHolder
        if (contentView == null) {

            contentView = LayoutInflater.from(context).inflate(R.layout.push_set_item, parent, false)
            viewHolder = ViewHolder(contentView!!)
            contentView.tag = viewHolder

        } else {

            viewHolder = contentView.tag as ViewHolder

        }

        // Items must be non-null, since the cast throws on a null item.
        val pushInfo = getItem(position) as PushSetInfo

        viewHolder.pushName.text = pushInfo.pushName

        return contentView
    }

    /**
     * One is created per inflated row; keeping the lookup here spares a findViewById call on every
     * rebind.
     */
    class ViewHolder(view: View) {
        var pushName: TextView = view.findViewById(R.id.push_name)
    }

}

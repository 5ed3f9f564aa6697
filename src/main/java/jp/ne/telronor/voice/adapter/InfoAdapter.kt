/*
 * Shows a list of NoticeInfo items as rows of the info_item layout, each row showing the notice
 * title, and opens NewsDetailActivity when a row is tapped. getView inflates a row only when the
 * ListView offers no recycled view, and keeps the title TextView in a ViewHolder stored as the
 * row's tag so reused rows skip the lookup. On every bind the row gets a fresh click listener
 * holding the current item, which hands its title and content to openNewsDetailActivity as Intent
 * extras.
 */
package jp.ne.telronor.voice.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.info.NoticeInfo
import jp.ne.telronor.voice.ui.activity.NewsDetailActivity

class InfoAdapter : ArrayAdapter<NoticeInfo> {
    private var newsLink: String? = null

    constructor(context: Context, resource: Int) : super(context, resource)

    constructor(context: Context, resource: Int, textViewResourceId: Int) : super(context, resource, textViewResourceId)

    constructor(context: Context, resource: Int, objects: Array<NoticeInfo>) : super(context, resource, objects)

    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: Array<NoticeInfo>) : super(context, resource, textViewResourceId, objects)

    constructor(context: Context, resource: Int, objects: List<NoticeInfo>) : super(context, resource, objects)

    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: List<NoticeInfo>) : super(context, resource, textViewResourceId, objects)

    constructor(context: Context) : super(context, 0)

    override fun getView(position: Int, contentView: View?, parent: ViewGroup): View {
        var contentView = contentView
        val viewHolder: ViewHolder

        // Recycled rows carry the ViewHolder tag set by this branch on an earlier call, which the
        // cast in the else branch relies on.
        if (contentView == null) {
            contentView = LayoutInflater.from(context).inflate(R.layout.info_item, parent, false)
            viewHolder = ViewHolder(contentView)
            contentView!!.tag = viewHolder
        } else {
            viewHolder = contentView.tag as ViewHolder
        }

        val entry = getItem(position) as NoticeInfo
        viewHolder.newsTitle.text = entry.noticeTitle
        // Reset on every bind, not only on inflation, because a recycled row would otherwise still
        // open the notice it showed before.
        contentView!!.setOnClickListener { openNewsDetailActivity(entry.noticeTitle, entry.noticeContent) }
        return contentView
    }


    /**
     * The two strings go under the keys "newstitle" and "newslink", and the activity is started
     * from the adapter's own context.
     */
    private fun openNewsDetailActivity(title: String?, link: String?) {
        val getNewsIntent = Intent(context, NewsDetailActivity::class.java)
        getNewsIntent.putExtra("newstitle", title)
        getNewsIntent.putExtra("newslink", link)
        context.startActivity(getNewsIntent)
    }

    class ViewHolder(view: View) {
        var newsTitle: TextView = view.findViewById<View>(R.id.news_title) as TextView
    }
}

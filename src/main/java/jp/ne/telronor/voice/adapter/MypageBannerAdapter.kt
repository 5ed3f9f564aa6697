/*
 * Shows one banner image per row of a list. getView reuses recycled rows through a ViewHolder kept
 * in the view tag, then has Glide load the item's imgUrl into the row's single ImageView.
 */
package jp.ne.telronor.voice.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView

import com.bumptech.glide.Glide

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.info.MypageBannerInfo

class MypageBannerAdapter : ArrayAdapter<MypageBannerInfo> {
    class ViewHolder(view: View) {
        var mypageBanner: ImageView = view.findViewById(R.id.mypage_banner)
    }
    /**
     * Passes 0 as the resource, which does no harm because getView inflates R.layout.banner_item
     * directly.
     */
    constructor(context: Context) : super(context, 0)
    constructor(context: Context, resource: Int) : super(context, resource)
    constructor(context: Context, resource: Int, textViewResourceId: Int) : super(context, resource, textViewResourceId)
    constructor(context: Context, resource: Int, objects: Array<MypageBannerInfo>) : super(context, resource, objects)
    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: Array<MypageBannerInfo>) : super(context, resource, textViewResourceId, objects)
    constructor(context: Context, resource: Int, objects: List<MypageBannerInfo>) : super(context, resource, objects)
    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: List<MypageBannerInfo>) : super(context, resource, textViewResourceId, objects)


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder    //データを保持するためのクラス
        var contentView: View?
        if (convertView == null) {
            contentView = LayoutInflater.from(context).inflate(R.layout.banner_item, parent, false)
            holder = ViewHolder(contentView!!)
            contentView.tag = holder
        } else {
            // A recycled view is expected to carry this adapter's ViewHolder as its tag; the cast
            // fails otherwise.
            contentView = convertView
            holder = contentView.tag as ViewHolder
        }

        //info
        val info: MypageBannerInfo = getItem(position) as MypageBannerInfo
        // Any exception thrown while the load is being started is printed and swallowed, so one
        // failing banner still returns a row rather than breaking the list.
        try {
            Glide
                    .with(context)
                    .load(info.imgUrl)
                    .into(holder.mypageBanner)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return contentView!!
    }

}

/*
 * Shows BackImgInfo entries as rows of server images, with a check mark on one selected row. The
 * selected index lives in selectorPosition. changeState stores a new index and calls
 * notifyDataSetChanged, which makes the list call getView again for the visible rows. getView
 * shows the mark only where the row's position equals that index. Rows are recycled through a
 * ViewHolder kept in the view's tag.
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
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.BackImgInfo

class BackImgAdapter : ArrayAdapter<BackImgInfo> {
    constructor(context: Context) : super(context, 0)
    constructor(context: Context, resource: Int) : super(context, resource)
    constructor(context: Context, resource: Int, textViewResourceId: Int) : super(context, resource, textViewResourceId)
    constructor(context: Context, resource: Int, objects: Array<BackImgInfo>) : super(context, resource, objects)
    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: Array<BackImgInfo>) : super(context, resource, textViewResourceId, objects)
    constructor(context: Context, resource: Int, objects: List<BackImgInfo>) : super(context, resource, objects)
    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: List<BackImgInfo>) : super(context, resource, textViewResourceId, objects)

    /**
     * Starts at 0, so the first row is marked until changeState is called; after changeState(3),
     * for example, only row 3 shows the mark and every other row hides it.
     */
    private var selectorPosition: Int = 0

    fun changeState(pos: Int) {
        selectorPosition = pos
        notifyDataSetChanged()
    }

    override fun getView(position: Int, contentView: View?, parent: ViewGroup): View {
        var convertView = contentView
        val holder: ViewHolder

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.back_img_item, parent, false)
            holder = ViewHolder(convertView)
            convertView!!.tag = holder

        } else {
            holder = convertView.tag as ViewHolder
        }

        val info = getItem(position) as BackImgInfo

        // The mark image is set on every bind; only its visibility differs between rows.
        holder.checkImg.setImageResource(R.drawable.like)

        try {
            // The URL is ServerConfig.DEF_IMG_URL with imgName appended; a null imgName throws at
            // the !! and, like any exception from Glide here, is printed and skipped.
            Glide.with(this.context).load(ServerConfig.DEF_IMG_URL + info.imgName!!).into(holder.backImg)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Both branches set visibility explicitly because a recycled row may still carry the mark
        // state from the position it showed before.
        if (selectorPosition.equals(position)) {
            holder.checkImg.setVisibility(View.VISIBLE)
        } else {
            holder.checkImg.visibility = View.GONE
        }

        return convertView
    }

    class ViewHolder(view: View) {

        var backImg: ImageView
        var checkImg: ImageView

        init {

            checkImg = view.findViewById(R.id.check_mark) as ImageView
            backImg = view.findViewById(R.id.back_img) as ImageView
        }
    }
}

/*
 * Shows background images as a single-choice list. Each row loads ServerConfig.DEF_BACK_IMG_LINK
 * plus the item's imgName. A check mark is visible only on the row whose position equals
 * selectorPosition. changeState stores a new selection and calls notifyDataSetChanged, so the
 * visible rows rebind and the mark moves. Rows reuse a ViewHolder kept in the view tag.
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

class CastBackImgAdapter : ArrayAdapter<BackImgInfo> {

    class ViewHolder(view: View) {

        var checkImg: ImageView
        var backImg: ImageView

        init {
            checkImg = view.findViewById<View>(R.id.cast_check_mark) as ImageView
            backImg = view.findViewById<View>(R.id.cast_back_img) as ImageView
        }
    }

    /**
     * Selected position, starting at 0, so the first item is marked until changeState is called; a
     * value matching no position marks no row.
     */
    private var selectorPosition: Int = 0

    constructor(context: Context, resource: Int, objects: Array<BackImgInfo>) : super(context, resource, objects)

    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: Array<BackImgInfo>) : super(context, resource, textViewResourceId, objects)

    constructor(context: Context, resource: Int, objects: List<BackImgInfo>) : super(context, resource, objects)

    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: List<BackImgInfo>) : super(context, resource, textViewResourceId, objects)

    constructor(context: Context, resource: Int) : super(context, resource)

    constructor(context: Context) : super(context, 0)

    fun changeState(pos: Int) {
        selectorPosition = pos
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val holder: ViewHolder
        var view = convertView
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.cast_back_img_item, parent, false)
            holder = ViewHolder(view!!)
            view.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        val backImgInfo = getItem(position)
        holder.checkImg.setImageResource(R.drawable.like)

        try {
            // A null item or imgName throws inside the try, so it is printed like a load failure
            // and the recycled ImageView keeps the image it already had.
            Glide.with(context).load(ServerConfig.DEF_BACK_IMG_LINK + backImgInfo!!.imgName!!).into(holder.backImg)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Both branches are needed because a recycled row keeps the visibility it had at its
        // previous position.
        if (selectorPosition == position) {
            holder.checkImg.visibility = View.VISIBLE
        } else {
            holder.checkImg.visibility = View.GONE
        }

        return view!!
    }
}

/*
 * Binds AleRankInfo items to list rows that each show one circular image. Rows are recycled
 * through a ViewHolder kept in the view's tag, so the layout is inflated and the image view looked
 * up once per row view. On each call, getView then takes the item at that position and has Glide
 * load its aleImgUrl into the holder's image.
 */
package jp.ne.telronor.voice.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.bumptech.glide.Glide

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.info.AleRankInfo
import jp.ne.telronor.voice.ui.view.CircleImageView

class AleRankAdapter : ArrayAdapter<AleRankInfo> {
    constructor(context: Context, resource: Int) : super(context, resource)
    constructor(context: Context, resource: Int, textViewResourceId: Int) : super(context, resource, textViewResourceId)
    constructor(context: Context, resource: Int, objects: Array<AleRankInfo>) : super(context, resource, objects)
    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: Array<AleRankInfo>) : super(context, resource, textViewResourceId, objects)
    constructor(context: Context, resource: Int, objects: List<AleRankInfo>) : super(context, resource, objects)
    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: List<AleRankInfo>) : super(context, resource, textViewResourceId, objects)
    /**
     * Resource 0 is passed because getView inflates cast_ale_item itself instead of using the
     * resource handed to the superclass.
     */
    constructor(context: Context) : super(context,0)

    override fun getView(position: Int, contentView: View?, parent: ViewGroup): View {

        var convertView = contentView
        val holder: ViewHolder


        // A null view means the list has no recycled row to offer, so one is inflated and its
        // holder stored in the tag; otherwise the holder tagged on an earlier call is read back.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.cast_ale_item, parent, false)
            holder = ViewHolder(convertView)
            convertView!!.tag = holder


        } else {
            holder = convertView.tag as ViewHolder
        }

        val info = getItem(position)

        // Any exception here, including the one thrown by the !! on a null item, is printed and
        // swallowed, so the row is still returned without a new image.
        try {
            Glide.with(context).load(info!!.aleImgUrl).into(holder.aleImg)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return convertView
    }

    class ViewHolder(view: View) {

        var aleImg: CircleImageView

        init {
            aleImg = view.findViewById(R.id.ale_cast_img) as CircleImageView

        }
    }
}

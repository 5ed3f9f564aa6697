/*
 * Shows a ranked list of CastAleRankInfo rows in ale_rank_item views, and keeps each inflated
 * row's child views in a ViewHolder stored in the view's tag. getView fills in the name and point
 * text and sets the tag image. It then loads aleImgUrl into the circular image with Glide and
 * works out the rank from the row's position. aleRank is overwritten on every getView call, so it
 * only holds the rank of the row bound most recently.
 */
package jp.ne.telronor.voice.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.info.CastAleRankInfo
import jp.ne.telronor.voice.ui.view.CircleImageView

class CastAleRankAdapter : ArrayAdapter<CastAleRankInfo> {

    /**
     * Looks up the six row views once, when a row is inflated, so recycled rows skip findViewById;
     * each cast throws if the layout lacks that id or it has another type.
     */
    class ViewHolder(view: View) {

        var aleName: TextView
        var aleImg: CircleImageView
        var alePoint: TextView
        var aleTagImg: ImageView
        var aleRankImg: ImageView
        var aleRankText: TextView

        init {
            aleName = view.findViewById<View>(R.id.ale_name) as TextView
            aleImg = view.findViewById<View>(R.id.ale_img) as CircleImageView
            alePoint = view.findViewById<View>(R.id.ale_point) as TextView
            aleTagImg = view.findViewById<View>(R.id.ale_img_tag) as ImageView
            aleRankImg = view.findViewById<View>(R.id.ale_rank_num_img) as ImageView
            aleRankText = view.findViewById<View>(R.id.ale_rank_num_text) as TextView
        }
    }

    /**
     * The rank of the row that getView binds, taken from its position, so the numbering follows
     * the list order.
     */
    private var aleRank: Int = 1

    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: Array<CastAleRankInfo>) : super(context, resource, textViewResourceId, objects)

    constructor(context: Context, resource: Int, objects: Array<CastAleRankInfo>) : super(context, resource, objects)

    constructor(context: Context, resource: Int, objects: List<CastAleRankInfo>) : super(context, resource, objects)

    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: List<CastAleRankInfo>) : super(context, resource, textViewResourceId, objects)

    constructor(context: Context, resource: Int, textViewResourceId: Int) : super(context, resource, textViewResourceId)

    constructor(context: Context, resource: Int) : super(context, resource)

    constructor(context: Context) : super(context, 0)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val holder: ViewHolder
        var view = convertView
        // A null convertView means there is no recycled row, so one is inflated with attachToRoot
        // false because the list adds it itself; otherwise the holder set here earlier is read
        // back from the tag.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.ale_rank_item, parent, false)
            holder = ViewHolder(view!!)
            view.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        val castAleRankInfo = getItem(position)
        holder.aleName.text = castAleRankInfo!!.aleName
        holder.aleTagImg.setImageResource(R.drawable.end)
        holder.alePoint.text = castAleRankInfo.alePoint

        // A Glide failure is only printed, so the row is still returned with its text already
        // bound.
        try {
            Glide.with(context).load(castAleRankInfo.aleImgUrl).into(holder.aleImg)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        aleRank = position + 1
        // The text is cleared on every bind because a recycled row may still show an earlier
        // number; e.g. position 0 gives rank 1 and shows only the image, while position 4 gives
        // rank 5, clears the image and shows "5".
        holder.aleRankText.text = ""
        if (aleRank == 1) {
            holder.aleRankImg.setImageResource(R.drawable.end)
        } else if (aleRank == 2) {
            holder.aleRankImg.setImageResource(R.drawable.end)
        } else if (aleRank == 3) {
            holder.aleRankImg.setImageResource(R.drawable.end)
        } else {
            holder.aleRankImg.setImageDrawable(null)
            holder.aleRankText.text = aleRank.toString()
        }

        return view!!
    }
}

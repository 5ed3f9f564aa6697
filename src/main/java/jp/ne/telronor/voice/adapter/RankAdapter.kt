/*
 * Lists RankInfo entries as ranked rows from rank_item, filling in a name, three tags, a one-word
 * line, a Glide-loaded image and a state icon. The displayed rank comes from the list position and
 * not from the data, so the adapter's item order is the ranking. Tapping a row starts
 * CastProfileActivity with the cast's name, one-word text and image URL as extras. Recycled rows
 * are reached through the ViewHolder kept in each view's tag.
 */
package jp.ne.telronor.voice.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.info.RankInfo
import jp.ne.telronor.voice.ui.activity.CastProfileActivity
import jp.ne.telronor.voice.ui.view.CircleImageView

class RankAdapter : ArrayAdapter<RankInfo> {

    constructor(context: Context) : super(context, 0)
    constructor(context: Context, resource: Int) : super(context, resource)
    constructor(context: Context, resource: Int, layoutID: Int) : super(context, resource, layoutID)
    constructor(context: Context, resource: Int, layoutID: Int, infos: List<RankInfo>) : super(context, resource, layoutID, infos)
    constructor(context: Context, resource: Int, layoutID: Int, infos: Array<RankInfo>) : super(context, resource, layoutID, infos)
    constructor(context: Context, resource: Int, infos: List<RankInfo>) : super(context, resource, infos)
    constructor(context: Context, resource: Int, infos: Array<RankInfo>) : super(context, resource, infos)

    override fun getView(position: Int, contentView: View?, parent: ViewGroup): View {
        var convertView = contentView
        val viewHolder: ViewHolder
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.rank_item, parent, false)
            viewHolder = ViewHolder(convertView!!)
            convertView.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder
        }

        val info = getItem(position) as RankInfo
        viewHolder.castName.text = info.castName
        viewHolder.castTagOne.text = info.castTagOne
        viewHolder.castTagTow.text = info.castTagTow
        viewHolder.castTagThree.text = info.castTagThree
        viewHolder.castOneWord.text = info.castOneWord
        try {
            // A failure here is only printed, so the row still shows its text when the image
            // cannot be loaded.
            Glide.with(context).load(info.castImgUrl).into(viewHolder.castImg as ImageView)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // States 0 and 1 each map to a drawable; any other value leaves the ImageView unchanged.
        if (info.castState == 0) {
            viewHolder.castState.setImageResource(R.drawable.banner_point)
        } else if (info.castState == 1) {
            viewHolder.castState.setImageResource(R.drawable.bg_selector)
        }

        // The top three get an image, the rest show their rank as text
        rank = position + 1
        // Both rank views are cleared first because a recycled row may still hold an earlier rank.
        // For example, a row that showed the text 5 at position 4 and is reused at position 0 must
        // lose that text when it gets the rank image.
        viewHolder.castRankImg.setImageDrawable(null)
        viewHolder.castRankText.text = ""
        if (rank == 1) {
            viewHolder.castRankImg.setImageResource(R.drawable.end)
        } else if (rank == 2) {
            viewHolder.castRankImg.setImageResource(R.drawable.end)
        } else if (rank == 3) {
            viewHolder.castRankImg.setImageResource(R.drawable.end)
        } else {
            // Position 6 gives rank 7, which is shown as the text 7.
            viewHolder.castRankText.text = Integer.toString(rank)
        }

        // Each bind replaces the listener, so a recycled row opens the profile of the item it now
        // shows, which is captured here as info.
        convertView.setOnClickListener{
            openCastProfileActivity(info.castName, info.castOneWord, info.castImgUrl)
        }

        return convertView
    }

    class ViewHolder(view: View) {
        var castName: TextView = view.findViewById(R.id.cast_name)
        var castImg: CircleImageView = view.findViewById(R.id.follow_cast_img)
        var castTagOne: TextView = view.findViewById(R.id.cast_tag_one)
        var castTagTow: TextView = view.findViewById(R.id.cast_tag_two)
        var castTagThree: TextView = view.findViewById(R.id.cast_tag_three)
        var castState: ImageView = view.findViewById(R.id.state)
        var castOneWord: TextView = view.findViewById(R.id.one_word)
        var castRankImg: ImageView = view.findViewById(R.id.rank_num_img)
        var castRankText: TextView = view.findViewById(R.id.rank_num_text)
    }

    /**
     * It is overwritten on every getView call before it is read, so it holds only the rank of the
     * row bound last.
     */
    private var rank = 1

    private fun openCastProfileActivity( pname: String?, ponelinetext: String?, pimg: String?){

        val intent = Intent(this@RankAdapter.context, CastProfileActivity::class.java)
        intent.putExtra("name",pname)
        intent.putExtra("onelinetext",ponelinetext)
        intent.putExtra("img",pimg)
        // This flag lets startActivity work when the adapter's context is not an Activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        this@RankAdapter.context.startActivity(intent)

    }

}

/*
 * Binds top-level category entries into rows, each showing an icon and a label, and opens the
 * category screen when a row is tapped. getView reuses recycled rows through a ViewHolder kept in
 * the view's tag. It loads the icon with Glide from a fixed server base plus the entry's image
 * path, then attaches a click listener. A click records an action history entry and then starts
 * CatagoryActivity with the entry's text and flag.
 */
package jp.ne.telronor.voice.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.TopCategoryInfo
import jp.ne.telronor.voice.ui.activity.CatagoryActivity
import jp.ne.telronor.voice.ui.view.RoundImageView
import jp.ne.telronor.voice.utils.ActionHistoryUtil

class TopCategoryAdapter : ArrayAdapter<TopCategoryInfo> {
    constructor(context: Context, resource: Int) : super(context, resource)
    constructor(context: Context, resource: Int, textViewResourceId: Int)
            : super(context, resource, textViewResourceId)

    constructor(context: Context, resource: Int, objects: Array<TopCategoryInfo>)
            : super(context, resource, objects)

    constructor(
        context: Context,
        resource: Int,
        textViewResourceId: Int,
        objects: Array<TopCategoryInfo>
    ) : super(context, resource, textViewResourceId, objects)

    constructor(context: Context, resource: Int, objects: List<TopCategoryInfo>)
            : super(context, resource, objects)

    constructor(
        context: Context,
        resource: Int,
        textViewResourceId: Int,
        objects: List<TopCategoryInfo>
    ) : super(context, resource, textViewResourceId, objects)

    /**
     * getView inflates top_category_item itself, so the resource of 0 passed here is not used when
     * building rows.
     */
    constructor(context: Context) : super(context, 0)


    override fun getView(position: Int, contentView: View?, parent: ViewGroup): View {
        var view = contentView
        val holder: ViewHolder
        // A null contentView means no recycled row is available; the holder is stored in the tag
        // so later binds skip the findViewById lookups.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.top_category_item, parent, false)!!
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }

        val topCategoryInfo = getItem(position) as TopCategoryInfo

        val baseUrl = ServerConfig.ICON_FEEL_LINK
        val requestOptions = RequestOptions()
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .priority(Priority.HIGH)
        // imgPath must be non-null; a null value throws here, before the image request starts.
        val url = baseUrl + topCategoryInfo.imgPath!!
        Glide.with(context).load(url).apply(requestOptions).into(holder.feelImg)

        holder.fellText.text = topCategoryInfo.feelText

        // The listener is replaced on every bind, so a recycled row opens the entry now at this
        // position, not the one it showed before.
        view.setOnClickListener { openCatagoryActivity(topCategoryInfo.feelText, topCategoryInfo.fellFlg) }

        return view
    }

    private fun openCatagoryActivity(pname: String?, fellFlg: Int) {
        ActionHistoryUtil.addAction(ActionHistoryUtil.ACTION_NAME.home_category, fellFlg.toString())
        val intent = Intent(context, CatagoryActivity::class.java)
        intent.putExtra("name", pname)
        intent.putExtra("feel", fellFlg)
        // Rows from this adapter always open the category screen with isMore set to false.
        intent.putExtra("isMore", false)
        context.startActivity(intent)
    }

    class ViewHolder(view: View) {
        var feelImg: RoundImageView = view.findViewById(R.id.feel_img)
        var fellText: TextView = view.findViewById(R.id.feel_text)
    }
}

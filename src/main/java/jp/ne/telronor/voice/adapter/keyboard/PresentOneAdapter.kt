/*
 * Binds gift items to grid cells for the first gift page, loading each gift's picture from the
 * server's gift folder and showing its price. getView reuses recycled cells through a holder kept
 * in the view's tag, so the image and price views are looked up once per inflated cell rather than
 * on every bind.
 */
package jp.ne.telronor.voice.adapter.keyboard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.keyboard.GiftInfo

class PresentOneAdapter : ArrayAdapter<GiftInfo> {

    constructor(context: Context, resource: Int) : super(context, resource)

    constructor(context: Context, resource: Int, textViewResourceId: Int) : super(context, resource, textViewResourceId)

    constructor(context: Context, resource: Int, objects: Array<GiftInfo>) : super(context, resource, objects)

    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: Array<GiftInfo>) : super(context, resource, textViewResourceId, objects)

    constructor(context: Context, resource: Int, objects: List<GiftInfo>) : super(context, resource, objects)

    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: List<GiftInfo>) : super(context, resource, textViewResourceId, objects)

    /**
     * Passes 0 as the layout resource, which getView never reads because it inflates its own grid
     * layout.
     */
    constructor(context: Context) : super(context, 0)


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var presentContent = convertView
        val present = getItem(position) as GiftInfo

        val holder: ViewHolder
        if (presentContent == null) {
            // A fresh cell is inflated only when there is no recycled one, and attachToRoot is
            // false because the grid adds the returned view itself.
            presentContent = LayoutInflater.from(context).inflate(R.layout.gift_gird_item, parent, false)!!
            holder = ViewHolder(presentContent)
            presentContent.tag = holder
        } else {
            holder = presentContent.tag as ViewHolder
        }

        // The URL joins the base folder, the one/ subfolder and the image name, so imgName
        // gift.png gives PRESENT_FILE + one/gift.png. Loading into a recycled image view replaces
        // that view's earlier Glide load.
        Glide.with(context).load(ServerConfig.PRESENT_FILE + "one/" + present.imgName).into(holder.image)
        holder.price.text = present.giftPrice.toString()

        return presentContent
    }

    class ViewHolder(view: View) {
        var image: ImageView
        var price: TextView

        init {
            image = view.findViewById(R.id.chat_keyboard_gift_image)
            price = view.findViewById(R.id.gift_coin_price)
        }
    }
}

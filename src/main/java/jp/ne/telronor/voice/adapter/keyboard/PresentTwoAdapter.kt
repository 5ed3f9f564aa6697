/*
 * Binds gift items to grid cells for the second gift page, loading each picture from the server's
 * gift folder and showing its price. Each recycled cell carries a holder in its tag, so getView
 * inflates and looks up child views only for new cells and otherwise just rebinds the data.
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

class PresentTwoAdapter : ArrayAdapter<GiftInfo> {

    constructor(context: Context, resource: Int) : super(context, resource)

    constructor(context: Context, resource: Int, textViewResourceId: Int) : super(context, resource, textViewResourceId)

    constructor(context: Context, resource: Int, objects: Array<GiftInfo>) : super(context, resource, objects)

    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: Array<GiftInfo>) : super(context, resource, textViewResourceId, objects)

    constructor(context: Context, resource: Int, objects: List<GiftInfo>) : super(context, resource, objects)

    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: List<GiftInfo>) : super(context, resource, textViewResourceId, objects)

    /**
     * Passes 0 as the layout resource, which getView does not use because it inflates its own
     * layout.
     */
    constructor(context: Context) : super(context, 0)


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var presentContent = convertView
        val present = getItem(position) as GiftInfo
        val holder: ViewHolder
        if (presentContent == null) {
            presentContent = LayoutInflater.from(context).inflate(R.layout.gift_gird_item, parent, false)!!
            holder = ViewHolder(presentContent)
            // The holder saved here is read back by the else branch whenever this cell is handed
            // in again as convertView.
            presentContent.tag = holder
        } else {
            holder = presentContent.tag as ViewHolder
        }
        // With the two/ subfolder, imgName gift.png becomes PRESENT_FILE + two/gift.png; a
        // recycled view's earlier load is replaced by this one.
        Glide.with(context).load(ServerConfig.PRESENT_FILE + "two/" + present.imgName).into(holder.image)
        holder.price.text = present.giftPrice.toString()

        return presentContent
    }

    class ViewHolder(view: View) {
        /**
         * Both views are found once when the holder is built, so they must exist in the gift grid
         * item layout.
         */
        var image: ImageView = view.findViewById(R.id.chat_keyboard_gift_image)
        var price: TextView = view.findViewById(R.id.gift_coin_price)

    }
}

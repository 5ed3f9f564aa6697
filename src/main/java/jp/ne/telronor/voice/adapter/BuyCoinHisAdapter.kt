/*
 * Shows a purchase history of BuyCoinInfo entries, one row per purchase with price, coin count and
 * time. getView inflates buy_his_item only when the list supplies no recycled view. It keeps the
 * three TextViews in a ViewHolder stored in the tag, and on each call writes the item's
 * buyCoinPrice, buyCoin and buyCoinHis into them.
 */
package jp.ne.telronor.voice.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.info.BuyCoinInfo

class BuyCoinHisAdapter : ArrayAdapter<BuyCoinInfo> {
    /**
     * Resource 0 is passed because getView inflates buy_his_item itself.
     */
    constructor(context: Context) : super(context, 0)
    constructor(context: Context, resource: Int) : super(context, resource)
    constructor(context: Context, resource: Int, textViewResourceId: Int) : super(context, resource, textViewResourceId)
    constructor(context: Context, resource: Int, objects: Array<BuyCoinInfo>) : super(context, resource, objects)
    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: Array<BuyCoinInfo>) : super(context, resource, textViewResourceId, objects)
    constructor(context: Context, resource: Int, objects: List<BuyCoinInfo>) : super(context, resource, objects)
    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: List<BuyCoinInfo>) : super(context, resource, textViewResourceId, objects)

    override fun getView(position: Int, contentView: View?, parent: ViewGroup): View {
        var convertView = contentView
        val holder: ViewHolder

        // A null convertView means there is no recycled row, so one is inflated and its lookups
        // cached; otherwise the holder is reused from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.buy_his_item, parent, false)
            holder = ViewHolder(convertView)
            convertView!!.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        // Every field is overwritten on each bind, so a recycled row never keeps text from its
        // previous position.
        val info = getItem(position)

        // getItem must return non-null here; there is no try block, so a null item throws out of
        // getView.
        holder.coinPrice.setText(info!!.buyCoinPrice)
        holder.coin.setText(info!!.buyCoin)

        holder.coinHisTime.setText(info.buyCoinHis)

        return convertView
    }

    /**
     * Looks up the three TextViews once per inflated row; each id must exist in buy_his_item, or
     * the cast of the null lookup throws.
     */
    class ViewHolder(view: View) {
        var coinPrice: TextView
        var coin: TextView
        var coinHisTime: TextView

        init {
            coinPrice = view.findViewById(R.id.coin_price) as TextView
            coin = view.findViewById(R.id.buy_coin_count) as TextView
            coinHisTime = view.findViewById(R.id.his_time) as TextView
        }
    }
}

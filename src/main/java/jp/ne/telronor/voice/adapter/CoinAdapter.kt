/*
 * Binds a list of CoinInfo entries to rows inflated from R.layout.coin_item, showing a coin count,
 * a yen price, a subtitle, discount text and a ribbon chosen by the popular field. getView
 * inflates a row only when the ListView passes no recycled view, and keeps the row's child views
 * in a ViewHolder stored as the view's tag. Row taps go to an item click listener that getView
 * installs on the ListView, which passes the tapped position to the CallbackListener that
 * setListener stored.
 */
package jp.ne.telronor.voice.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import java.text.DecimalFormat

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.info.CoinInfo

class CoinAdapter : ArrayAdapter<CoinInfo> {

    /**
     * Receives the tapped row position; while it is null, the safe call makes taps do nothing.
     */
    var mListener: CallbackListener? = null
    /**
     * Groups thousands with commas and puts the yen sign in front, so a price of 1200 shows as
     * ¥1,200.
     */
    internal var yenFormat: DecimalFormat = DecimalFormat("¥###,###")

    interface CallbackListener {
        fun callbackClick(pos: Int)
    }

    constructor(context: Context) : super(context, 0)

    constructor(context: Context, resource: Int) : super(context, resource)

    constructor(context: Context, resource: Int, textViewResourceId: Int) : super(
        context,
        resource,
        textViewResourceId
    )

    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: List<CoinInfo>) : super(
        context,
        resource,
        textViewResourceId,
        objects
    )

    constructor(
        context: Context,
        resource: Int,
        textViewResourceId: Int,
        objects: Array<CoinInfo>
    ) : super(context, resource, textViewResourceId, objects)

    constructor(context: Context, resource: Int, objects: List<CoinInfo>) : super(
        context,
        resource,
        objects
    )

    constructor(context: Context, resource: Int, objects: Array<CoinInfo>) : super(
        context,
        resource,
        objects
    )

    /**
     * Looks up each child view once per inflated row, so recycled rows skip repeated findViewById
     * calls; the layout must contain all seven ids or construction fails.
     */
    class ViewHolder(view: View) {
        var coinNum: TextView = view.findViewById(R.id.coin_num)
        var coinImg: ImageView = view.findViewById(R.id.coin_img)
        var coinPrice: TextView = view.findViewById(R.id.coin_price)
        var coinDeal: TextView = view.findViewById(R.id.coin_deal_price)
        var coinFirst: ImageView = view.findViewById(R.id.coin_first)
        var coinSubTitle: TextView = view.findViewById(R.id.coin_sub_title)
        var coinTimeSpInfo: TextView = view.findViewById(R.id.coin_time_sp_info)
    }

    /**
     * A null contentView means there is no recycled row, so a new one is inflated along with its
     * holder; otherwise the holder is read back from the tag set at inflation.
     */
    override fun getView(position: Int, contentView: View?, parent: ViewGroup): View {
        var view = contentView
        val holder: ViewHolder
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.coin_item, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }

        (parent as ListView).setOnItemClickListener { _, _, i, _ -> mListener?.callbackClick(i) }

        val info = getItem(position) as CoinInfo
        holder.coinNum.text = info.coinCount
        holder.coinPrice.text = yenFormat.format(info.price)
        holder.coinSubTitle.text = info.coinSubTitle
        holder.coinDeal.text = info.coinDiscountInfo
        // Hidden by default and shown only for popular value 5, so a recycled row never keeps time
        // text from an earlier binding.
        holder.coinTimeSpInfo.visibility = View.INVISIBLE

        // Values 1 to 4 show the matching ribbon, 5 also shows the time info, and 0 hides the
        // ribbon; any other value changes neither the ribbon's visibility nor its image.
        if (info.popular == 0) {
            holder.coinFirst.visibility = View.INVISIBLE
        } else if (info.popular == 1) {
            holder.coinFirst.visibility = View.VISIBLE
            holder.coinFirst.setImageResource(R.drawable.icon_purchase_ribbon1)
        } else if (info.popular == 2) {
            holder.coinFirst.visibility = View.VISIBLE
            holder.coinFirst.setImageResource(R.drawable.icon_purchase_ribbon2)
        } else if (info.popular == 3) {
            holder.coinFirst.visibility = View.VISIBLE
            holder.coinFirst.setImageResource(R.drawable.icon_purchase_ribbon3)
        } else if (info.popular == 4) {
            holder.coinFirst.visibility = View.VISIBLE
            holder.coinFirst.setImageResource(R.drawable.icon_purchase_ribbon4)
        } else if (info.popular == 5) {
            holder.coinFirst.visibility = View.VISIBLE
            holder.coinTimeSpInfo.visibility = View.VISIBLE
            holder.coinTimeSpInfo.text = info.coinTimeSpInfo
            holder.coinFirst.setImageResource(R.drawable.icon_purchase_ribbon5)
        }
        return view!!
    }

    fun setListener(listener: CallbackListener) {
        mListener = listener
    }
}

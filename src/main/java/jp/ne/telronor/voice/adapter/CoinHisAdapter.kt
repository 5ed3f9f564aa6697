/*
 * Renders coin history rows from R.layout.buy_coin_his_item, describing coins gained when isGet is
 * true, or coins and points spent with another user when it is false. getView reuses recycled rows
 * through a ViewHolder kept in the view's tag, then records each bound holder in positionView so
 * getPositionView can return it by position. A tap on a row's review button does not call a
 * callback directly; it goes through the ListView's performItemClick, so the item click listener
 * handles it.
 */
package jp.ne.telronor.voice.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.info.CoinHisInfo
import jp.ne.telronor.voice.utils.Constant

class CoinHisAdapter : ArrayAdapter<CoinHisInfo> {

    private var listener: Listener? = null

    /**
     * Maps a position to the holder most recently bound there; getView overwrites the entry on
     * every bind.
     */
    var positionView = mutableMapOf<Int, ViewHolder>()

    constructor(context: Context) : super(context, 0)

    constructor(context: Context, resource: Int) : super(context, resource)

    constructor(context: Context, resource: Int, textViewResourceId: Int) : super(
        context,
        resource,
        textViewResourceId
    )

    constructor(context: Context, resource: Int, objects: Array<CoinHisInfo>) : super(
        context,
        resource,
        objects
    )

    constructor(
        context: Context,
        resource: Int,
        textViewResourceId: Int,
        objects: Array<CoinHisInfo>
    ) : super(context, resource, textViewResourceId, objects)

    constructor(context: Context, resource: Int, objects: List<CoinHisInfo>) : super(
        context,
        resource,
        objects
    )

    constructor(
        context: Context,
        resource: Int,
        textViewResourceId: Int,
        objects: List<CoinHisInfo>
    ) : super(context, resource, textViewResourceId, objects)

    /**
     * Caches the row's child views once at inflation; every id must exist in the layout.
     */
    class ViewHolder(view: View) {
        var castName: TextView = view.findViewById(R.id.cast_name)
        var coin: TextView = view.findViewById(R.id.tel_his_coin)
        var coinUsedType: TextView = view.findViewById(R.id.coin_use_type)
        var telTime: TextView = view.findViewById(R.id.tel_time_text)
        var telImg: ImageView = view.findViewById(R.id.imageView2)
        var reviewed: TextView = view.findViewById(R.id.reviewed)
        var reviewBtn: Button = view.findViewById(R.id.reviewing)
    }

    override fun getView(position: Int, contentView: View?, parent: ViewGroup): View {
        var view = contentView
        val holder: ViewHolder
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.buy_coin_his_item, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }

        val info = getItem(position) as CoinHisInfo
        holder.telTime.text = info.coinUsedTime
        // Gained entries hide castName and describe the source; a use type with no branch here
        // leaves coinUsedType showing whatever text it had before.
        if (info.isGet) {
            holder.castName.visibility = View.GONE

            when (info.coinUsedType) {
                Constant.CoinUseType.ADMIN -> {
                    holder.coinUsedType.text = info.reason
                }
                Constant.CoinUseType.BONUS -> {
                    holder.coinUsedType.text = "ランクアップのお祝いとして"
                }
                Constant.CoinUseType.RATE -> {
                    holder.coinUsedType.text = "コイン購入のランクボーナスとして"
                }
                Constant.CoinUseType.PURCHASE -> {
                    holder.coinUsedType.text = "コインショップから"
                }
            }
            var c = info.usedCoin.toString() + "コイン"
            holder.coin.text = c + "獲得しました。"
        } else {
            holder.castName.visibility = View.VISIBLE
            holder.castName.text = info.coinUsedUserName

            when (info.coinUsedType) {
                Constant.CoinUseType.GIFT -> {
                    holder.coinUsedType.text = "さんにギフトで"
                }
                Constant.CoinUseType.CALL -> {
                    holder.coinUsedType.text = "との通話で"
                }
            }
            var c = info.usedCoin.toString() + "コイン"
            val c1 = info.usedPoint.toString() + "ポイント"
            // Joins the coin and point amounts: 10 and 5 give 10コインと5ポイント, 0 and 5 give 5ポイント, 10
            // and 0 give 10コイン, and 0 and 0 leave nothing before 使用しました。
            if (info.usedCoin != 0 && info.usedPoint != 0) {
                c = c + "と" + c1
            } else {
                if (info.usedCoin == 0) {
                    c = if (info.usedPoint != 0) c1 else ""
                }
            }
            holder.coin.text = c + "使用しました。"
        }

        // Both review views are hidden first so a recycled row starts clean; an isReviewed of "0"
        // shows the button, "1" shows the reviewed label, and any other string shows neither.
        holder.reviewBtn.visibility = View.GONE
        holder.reviewed.visibility = View.GONE
        if (info.isReviewed == "0") {
            holder.reviewBtn.visibility = View.VISIBLE
        } else if (info.isReviewed == "1") {
            holder.reviewed.visibility = View.VISIBLE
        }
        // Stores this row's CoinHisInfo on the button under R.id.reviewing and passes the same id
        // as the item id, so the ListView's item click listener can tell a review tap from a plain
        // row tap and read the entry back from the button's tag.
        holder.reviewBtn.setOnClickListener {
            holder.reviewBtn.setTag(R.id.reviewing, info)
            (parent as ListView).performItemClick(holder.reviewBtn, position, R.id.reviewing.toLong())
        }

        positionView[position] = holder
        return view!!
    }

    /**
     * Returns null for any position that getView has not bound yet.
     */
    fun getPositionView(targetPosition: Int): CoinHisAdapter.ViewHolder? {
        return positionView[targetPosition]
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    interface Listener {
        fun showReviewPopup(callsid: String, youId: String)
    }
}

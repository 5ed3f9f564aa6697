/*
 * Binds SalesHisInfo items to rows inflated from sales_his_item, writing the time, the name, a
 * sentence about the amount earned and a phrase for the earning type into four TextViews. Rows are
 * recycled as in the review list: a ViewHolder stored in the row's tag keeps the looked-up views.
 * getItem supplies each item from the list given to the superclass.
 */
package jp.ne.telronor.voice.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.info.SalesHisInfo

class SalesHisAdapter : ArrayAdapter<SalesHisInfo> {

    constructor(context: Context): super(context, 0)

    constructor(context: Context, resource: Int): super(context, resource)

    constructor(context: Context, resource: Int, textViewResourceId: Int): super(context, resource, textViewResourceId)

    constructor(context: Context, resource: Int, textViewResourceId: Int,
                objects: MutableList<SalesHisInfo>): super(context, resource,  textViewResourceId, objects)

    constructor(context: Context, resource: Int, textViewResourceId: Int,
                objects: Array<out SalesHisInfo>): super(context, resource,  textViewResourceId, objects )

    constructor(context: Context, resource: Int, objects: MutableList<SalesHisInfo>): super(context, resource, objects)


    constructor(context: Context, resource: Int, objects: Array<out SalesHisInfo>): super(context,
            resource, objects)

    // ビューを保持する。クラス内クラスの利用
    class ViewHolder(view: View) {
        var salesTime: TextView = view.findViewById<View>(R.id.cast_earn_his_time) as TextView
        var userName: TextView = view.findViewById<View>(R.id.cast_earn_name) as TextView
        var usedCoin: TextView = view.findViewById<View>(R.id.cast_earn_tel_his_coin) as TextView
        var usedType: TextView = view.findViewById<View>(R.id.cast_coin_earn_type) as TextView
    }

    override fun getView(position: Int, contentView: View?, parent: ViewGroup): View {
        var contentView = contentView
        val holder: ViewHolder

        // convertViewは使い回しされている可能性があるのでnullの時のみ新しく作る
        if (contentView == null) {
            contentView = LayoutInflater.from(context).inflate(R.layout.sales_his_item, parent, false)

            holder = ViewHolder(contentView)
            contentView.tag = holder
        } else {

            holder = contentView.tag as ViewHolder
        }
        val dbInfoList = getItem(position)
        // The !! makes a null item at this position throw instead of binding an empty row.
        val salesHisInfo: SalesHisInfo = dbInfoList!!

        holder.salesTime.text = salesHisInfo.salesTime
        holder.userName.text = salesHisInfo.salesName
        // Both amounts are strings compared as text below, so a value like "00" is not treated as
        // zero; a null amount throws.
        val usedPoint = salesHisInfo.salesPoint!!
        val coin = salesHisInfo.salesCoin!!
        var usedText = ""
        // Example: coin "100" and point "50" give "100コインと50ポイント"; coin "0" with point "50" gives
        // "50ポイント".
        if(coin != "0" && usedPoint != "0"){
            usedText = "$coin"+"コイン"+"と"+"$usedPoint"+"ポイント"
        } else if( coin == "0" ){
            // When both amounts are "0", the amount text stays empty.
            usedText = if( usedPoint != "0"){
                 "$usedPoint"+"ポイント"
            } else{
                ""
            }
        } else{
            // Reached only when coin is not "0" and point is "0", e.g. coin "20" gives "20コイン".
            usedText = "$coin"+"コイン"
        }
        // The suffix is always appended, so the both-zero case shows only "獲得しました。".
        holder.usedCoin.text = usedText + "獲得しました。"
        // The type is matched against two fixed codes, each choosing the phrase shown after the
        // user's name: one about a gift, one about a call.
        if(salesHisInfo.salesType == "30010") holder.usedType.text = "さんのギフトにより"
        else if( salesHisInfo.salesType == "30030" ) holder.usedType.text = "さんとの通話により"

        return contentView
    }
}

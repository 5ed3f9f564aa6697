/*
 * Binds a list of PointHisInfo point-history entries to rows inflated from item_point_his, each
 * showing a reason, an expiry and a creation text. getView reuses a recycled row when the list
 * hands one back. It finds the row's three TextViews through the ViewHolder stored in the view's
 * tag, so findViewById runs only once per inflated row. Text colors are picked per item from
 * isExpired.
 */
package jp.ne.telronor.voice.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.info.PointHisInfo

class PointHisAdapter : ArrayAdapter<PointHisInfo> {

    /**
     * The 0 passed as the layout resource has no effect on rows, because the overridden getView
     * always inflates its own layout and never calls the superclass version; the same holds for
     * the resource given to any other constructor.
     */
    constructor(context: Context) : super(context, 0)
    constructor(context: Context, layoutResourceId: Int, textviewId: Int) : super(context, layoutResourceId, textviewId)
    constructor(context: Context, resource: Int) : super(context, resource)
    constructor(context: Context, resource: Int, textviewId: Int, objects: Array<PointHisInfo>) : super(context, resource, textviewId, objects)
    constructor(context: Context, resource: Int, objects: Array<PointHisInfo>) : super(context, resource, objects)
    constructor(context: Context, resource: Int, textviewId: Int, objects: List<PointHisInfo>) : super(context, resource, textviewId, objects)
    constructor(context: Context, resource: Int, objects: List<PointHisInfo>) : super(context, resource, objects)

    override fun getView(position: Int, contentView: View?, parent: ViewGroup): View {
        var contentView = contentView

        val viewHolder: ViewHolder
        if (contentView == null) {

            contentView = LayoutInflater.from(context).inflate(R.layout.item_point_his, parent, false)
            viewHolder = ViewHolder(contentView!!)
            contentView.tag = viewHolder

        } else {

            // A recycled view was inflated in the branch above, so its tag is always a ViewHolder.
            viewHolder = contentView.tag as ViewHolder

        }

        // Items must be non-null, since this cast throws when getItem returns null.
        val pointHisInfo = getItem(position) as PointHisInfo

        viewHolder.pointReasonLbl.text = pointHisInfo.required
        viewHolder.pointExpiredLbl.text = pointHisInfo.expiredAt
        viewHolder.pointCreatedLbl.text = pointHisInfo.createdAt
        // Expired points are greyed out
        if (pointHisInfo.isExpired == 1) {
            viewHolder.pointReasonLbl.setTextColor(context.getColor(R.color.ios_grey))
            viewHolder.pointExpiredLbl.setTextColor(context.getColor(R.color.ios_grey))
            viewHolder.pointCreatedLbl.setTextColor(context.getColor(R.color.ios_grey))
        } else {
            viewHolder.pointReasonLbl.setTextColor(context.getColor(R.color.colorMainText))
            viewHolder.pointExpiredLbl.setTextColor(context.getColor(R.color.ios_red))
            viewHolder.pointCreatedLbl.setTextColor(context.getColor(R.color.colorMainText))
        }

        return contentView
    }

    class ViewHolder(view: View) {

        var pointReasonLbl: TextView = view.findViewById(R.id.point_reason_lbl)
        var pointExpiredLbl: TextView = view.findViewById(R.id.point_expired_lbl)
        var pointCreatedLbl: TextView = view.findViewById(R.id.point_created_lbl)
    }

}

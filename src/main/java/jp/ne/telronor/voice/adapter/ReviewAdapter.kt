/*
 * Binds ReviewInfo items to rows inflated from review_item, showing either a comment with a star
 * rating or a no-comment label. getView reuses a recycled row when the list view supplies one and
 * reaches its child views through the ViewHolder kept in the row's tag, so inflation and lookups
 * run once per row. Row data comes from getItem, which reads the list handed to the superclass
 * constructor.
 */
package jp.ne.telronor.voice.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RatingBar
import android.widget.TextView

import java.util.ArrayList

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.info.ReviewInfo

class ReviewAdapter: ArrayAdapter<ReviewInfo> {
    // コンテキストを保持することがある
    private lateinit var mContext: Context
    private var items = ArrayList<ReviewInfo>()

    constructor(context: Context): super(context, 0) {
        mContext = context
    }

    constructor(context: Context, resource: Int): super(context, resource)

    constructor(context: Context, resource: Int, textViewResourceId: Int): super(context, resource, textViewResourceId)

    constructor(context: Context, resource: Int, textViewResourceId: Int,
                objects: MutableList<ReviewInfo>): super(context, resource,  textViewResourceId, objects)

    constructor(context: Context, resource: Int, textViewResourceId: Int,
                objects: Array<out ReviewInfo>): super(context, resource,  textViewResourceId, objects )

    constructor(context: Context, resource: Int, objects: ArrayList<ReviewInfo>): super(context, resource,  objects) {
        this.mContext = context
        this.items = objects
    }

    constructor(context: Context, resource: Int, objects: Array<out ReviewInfo>): super(context,
            resource, objects)

    // ビューを保持する。クラス内クラスの利用
    class ViewHolder(view: View) {
        // Looked up once per inflated row; the casts assume review_item defines these ids with
        // these widget types.
        var reviewComment: TextView = view.findViewById<View>(R.id.review_comment) as TextView
        var reviewRating: RatingBar = view.findViewById<View>(R.id.review_rating) as RatingBar
        var noComment: TextView = view.findViewById<View>(R.id.review_nocomment) as TextView
    }

    override fun getView(position: Int, contentView: View?, parent: ViewGroup): View {
        var contentView = contentView
        val holder: ViewHolder

        // convertViewは使い回しされている可能性があるのでnullの時のみ新しく作る
        if (contentView == null) {
            // Inflates through the adapter's own context, so it works whichever constructor built
            // the adapter.
            contentView = LayoutInflater.from(context).inflate(R.layout.review_item, parent, false)

            holder = ViewHolder(contentView)
            contentView.tag = holder
        } else {

            holder = contentView.tag as ViewHolder
        }
        val dbInfoList = getItem(position)
        // The !! makes a null item at this position throw instead of binding an empty row.
        val reviewInfo: ReviewInfo = dbInfoList!!
        // A null evaluate also throws here; the resulting Float picks the branch below.
        val rating: Float = (reviewInfo.evaluate)!!.toFloat()

        // A rating of -1 marks an item without a review; INVISIBLE hides the comment and stars but
        // keeps their space in the layout.
        if(rating==-1f) {
            holder.noComment.visibility = View.VISIBLE
            holder.reviewComment.visibility = View.INVISIBLE
            holder.reviewRating.visibility = View.INVISIBLE
        } else {
            // Both branches set all three visibilities because a recycled row may still show the
            // state of its previous item.
            holder.noComment.visibility = View.GONE
            holder.reviewComment.visibility = View.VISIBLE
            holder.reviewRating.visibility = View.VISIBLE
            holder.reviewComment.text = reviewInfo.reviewComments
            holder.reviewRating.rating = rating
        }
        return contentView
    }


}

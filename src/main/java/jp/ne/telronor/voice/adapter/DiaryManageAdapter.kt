/*
 * Shows diary entries in a list and lets the user delete one after a yes/no prompt. The
 * constructors only forward to `ArrayAdapter`, which holds the entries. `getView` reuses row
 * views, finding each row's child views once through a `ViewHolder` kept in the view's tag. It
 * then fills the name, image, contents and good count from the entry at that position. A delete
 * click removes that entry from the adapter's own list and redraws the rows.
 */
package jp.ne.telronor.voice.adapter

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.info.DiaryManageInfo
import jp.ne.telronor.voice.ui.view.CircleImageView

class DiaryManageAdapter : ArrayAdapter<DiaryManageInfo> {

    /**
     * The resource is 0 because `getView` inflates `diary_manage_item` itself instead of relying
     * on `ArrayAdapter`'s default row view.
     */
    constructor(context: Context) : super(context, 0)

    constructor(context: Context, resource: Int) : super(context, resource)

    constructor(context: Context, resource: Int, textViewResourceId: Int) : super(context, resource, textViewResourceId)

    constructor(context: Context, resource: Int, objects: Array<DiaryManageInfo>) : super(context, resource, objects)

    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: Array<DiaryManageInfo>) : super(context, resource, textViewResourceId, objects)

    constructor(context: Context, resource: Int, objects: List<DiaryManageInfo>) : super(context, resource, objects)

    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: List<DiaryManageInfo>) : super(context, resource, textViewResourceId, objects)

    override fun getView(position: Int, contentView: View?, parent: ViewGroup): View {
        var view = contentView
        var holder: ViewHolder
        // With no recycled view, the row is inflated without attaching it, since the list attaches
        // it. The holder is stored in the tag so later reuse skips the `findViewById` lookups.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.diary_manage_item, parent, false)
            holder = ViewHolder(view!!)
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }

        val info = getItem(position) as DiaryManageInfo
        holder.castName.text = info.castName
        // Any exception thrown while starting the image load is only printed, so the text fields
        // below are still filled.
        try {
            Glide.with(context).load(info.castImgUrl).into(holder.castImg)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        holder.diaryContents.text = info.castDiaryContents
        holder.goodCount.text = info.goodCount
        // A new builder and listener are made on every bind. A recycled row's delete button
        // therefore always acts on the entry currently shown in it, not on the one it showed
        // before.
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)

        holder.deleteButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                builder.setMessage("該当日記よろしいでしょうか").setPositiveButton("はい", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // `remove` drops the first element equal to `info` from the adapter's
                        // list. Refreshing then redraws the rows without it.
                        this@DiaryManageAdapter.remove(info)
                        this@DiaryManageAdapter.notifyDataSetChanged()
                    }
                }).setNegativeButton("いいえ", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // The dialog closes itself after either button, so "no" leaves the list
                        // unchanged.
                        return
                    }
                })
                val dialog: AlertDialog = builder.create()
                dialog.show()
            }
        })

        return view!!
    }

    class ViewHolder {
        var castName: TextView
        var castImg: CircleImageView
        var castState: ImageView
        var diaryContents: TextView
        var goodImg: ImageView
        var goodCount: TextView
        var playButton: Button
        var deleteButton: Button

        /**
         * Every id must exist in `diary_manage_item`, because each lookup is assigned to a
         * non-null field.
         */
        constructor(view: View) {
            castName = view.findViewById(R.id.cast_name_diary)
            castImg = view.findViewById(R.id.cast_img_diary)
            castState = view.findViewById(R.id.cast_state_diary)
            diaryContents = view.findViewById(R.id.diary_contents_manage)
            goodImg = view.findViewById(R.id.good_img_diary)
            goodCount = view.findViewById(R.id.good_count_diary)
            playButton = view.findViewById(R.id.play_diary)
            deleteButton = view.findViewById(R.id.delete_button)
        }
    }
}

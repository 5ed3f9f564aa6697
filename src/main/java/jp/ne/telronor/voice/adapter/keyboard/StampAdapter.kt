/*
 * Fills a stamp grid by turning each item's name into a packaged drawable resource id and having
 * Glide load that id into the cell. Cells are recycled through a holder kept in the view tag, so
 * inflation and view lookup happen once per new cell. Stamp images come from app resources rather
 * than from the server.
 */
package jp.ne.telronor.voice.adapter.keyboard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView

import com.bumptech.glide.Glide

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.keyboard.StampsPresent
import jp.ne.telronor.voice.utils.LogUtils
import jp.ne.telronor.voice.utils.Utils

class StampAdapter : ArrayAdapter<StampsPresent> {
    /**
     * Set only by the (context, resource) constructor, where it takes the same value passed to the
     * parent as the layout resource; every other constructor leaves it null.
     */
    private var fragmentIdx: Int? = null

    constructor(context: Context, resource: Int, textViewResourceId: Int) : super(context, resource, textViewResourceId)

    constructor(context: Context, resource: Int, objects: Array<StampsPresent>) : super(context, resource, objects)

    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: Array<StampsPresent>) : super(context, resource, textViewResourceId, objects)

    constructor(context: Context, resource: Int, objects: List<StampsPresent>) : super(context, resource, objects)

    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: List<StampsPresent>) : super(context, resource, textViewResourceId, objects)

    /**
     * The resource argument goes both to ArrayAdapter and into fragmentIdx.
     */
    constructor(context: Context, resource: Int) : super(context, resource) {
        this.fragmentIdx = resource
    }

    constructor(context: Context) : super(context, 0)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var stampContent = convertView
        val stamp = getItem(position) as StampsPresent
        val holder: ViewHolder
        if (stampContent == null) {
            stampContent = LayoutInflater.from(context).inflate(R.layout.stamp_gird_item, parent, false)!!
            holder = ViewHolder(stampContent)
            stampContent.tag = holder
        } else {
            holder = stampContent.tag as ViewHolder
        }
        // The stamp image is a bundled drawable named after the file name without its extension
        val imgName = stamp.name!!
        // Keeps the text before the first dot, so stamp_01.png gives stamp_01; a name with no dot
        // is used whole.
        val resouceName = imgName.split(".")[0]
        val idx = Utils.getResourceIdByString(context, resouceName)
        LogUtils.outd("STAMP_FILE", ServerConfig.STAMP_FILE, "", "${stamp.name!!}")
        // Glide receives the looked-up resource id rather than a URL, so ServerConfig.STAMP_FILE
        // only appears in the log line above.
        Glide.with(context).load(idx).into(holder.image)
        return stampContent
    }

    class ViewHolder(view: View) {
        var image: ImageView = view.findViewById(R.id.chat_keyboard_stamp_present_image)

    }
}

/*
 * Caches the child views of one cast row once, when the holder is created. An adapter can then
 * bind the name, one-line text, images, three tag labels, online indicator and promotion text
 * without repeating lookups.
 */
package jp.ne.telronor.voice.ui.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import jp.ne.telronor.voice.R

class HomeFragmentCastViewHolder : RecyclerView.ViewHolder {

    var name: TextView
    var onelineText: TextView
    var image: ImageView
    var playImage: ImageView
    var tagOneText: TextView
    var tagTwoText: TextView
    var tagThreeText: TextView
    var onOffLine: ImageView
    var tagsLayout: LinearLayout
    /**
     * The constructor never sets this, so it stays null until code outside this class assigns it.
     */
    var isOnline: String? = null
    var promInfoTextV: TextView

    constructor(view: View) : super(view) {
        name = view.findViewById(R.id.tname)
        onelineText = view.findViewById(R.id.onelineText)
        image = view.findViewById(R.id.topuserimg)
        playImage = view.findViewById(R.id.soundPlay)
        tagOneText = view.findViewById(R.id.tag1)
        tagTwoText = view.findViewById(R.id.tag2)
        tagThreeText = view.findViewById(R.id.tag3)
        // The explicit cast throws ClassCastException if the view with this id is not an
        // ImageView.
        onOffLine = view.findViewById<View>(R.id.grid_onoffline) as ImageView
        tagsLayout = view.findViewById(R.id.cast_tags_layout)
        promInfoTextV = view.findViewById(R.id.cast_prom_info_textview)
    }

}

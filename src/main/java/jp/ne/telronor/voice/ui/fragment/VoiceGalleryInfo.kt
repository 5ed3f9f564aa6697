/*
 * Holds the image, title and play-button views of one gallery row, plus its position and whether
 * it is playing.
 */
package jp.ne.telronor.voice.ui.fragment

import android.widget.ImageView
import android.widget.TextView

class VoiceGalleryInfo(iamge: ImageView, playBtn: ImageView, title: TextView, pos: Int) {
    var iv: ImageView
    var tv: TextView
    var position: Int
    var isPlaying: Boolean = false
    var btn: ImageView

    init {
        iv = iamge
        tv = title
        btn = playBtn
        this.position = pos
    }
}

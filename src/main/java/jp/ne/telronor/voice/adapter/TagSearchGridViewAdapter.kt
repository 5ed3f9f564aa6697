/*
 * Shows TagUserInfo entries in grid cells inflated from tag_grid_items and plays a user's intro
 * voice when asked. getView reuses the ViewHolder stored in each cell's tag. It fills the text,
 * loads the image through Glide, chooses status icons from isNew and isOnline, and attaches the
 * click handlers. A tap on the image passes the user's id to listener if one is set. A tap on the
 * play icon starts a new thread that calls playCastVoice, which owns the one MediaPlayer shared by
 * every cell.
 */
package jp.ne.telronor.voice.adapter

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide

import java.io.IOException

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.info.TagUserInfo
import jp.ne.telronor.voice.ui.adapter.TopGridViewAdapter

class TagSearchGridViewAdapter : ArrayAdapter<TagUserInfo> {

    /**
     * One player for all cells; playCastVoice releases the previous player before it creates the
     * next, so a new intro replaces the one that was playing.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Receives image taps; while it is null, a tap does nothing.
     */
    private var listener: TopGridViewAdapter.ClickListener? = null

    interface ClickListener {
        fun callbackClick(id:String)
    }

    constructor(context: Context, resource: Int) : super(context, resource)

    constructor(context: Context, resource: Int, textViewResourceId: Int) : super(
        context,
        resource,
        textViewResourceId
    )

    constructor(context: Context, resource: Int, objects: Array<out TagUserInfo>) : super(
        context,
        resource,
        objects
    )

    constructor(
        context: Context,
        resource: Int,
        textViewResourceId: Int,
        objects: Array<out TagUserInfo>
    ) : super(context, resource, textViewResourceId, objects)

    constructor(context: Context, resource: Int, objects: MutableList<TagUserInfo>) : super(
        context,
        resource,
        objects
    )

    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: MutableList<TagUserInfo>) : super(
        context,
        resource,
        textViewResourceId,
        objects
    )

    constructor(context: Context) : super(context, 0)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        lateinit var holder: ViewHolder
        var v: View
        // A new view is inflated, and its holder stored in the tag, only when convertView is null;
        // a recycled view gets its holder back from the tag instead.
        if (convertView == null) {
            v = LayoutInflater.from(context).inflate(R.layout.tag_grid_items, parent, false)
            holder = ViewHolder(v)
            v.tag = holder
        } else {
            v = convertView
            holder = v.tag as ViewHolder
        }
        val userInfo: TagUserInfo = getItem(position) as TagUserInfo
        holder.name.text = userInfo.name
        holder.onelineText.text = userInfo.onelinetext
        // A Glide failure is only logged, so the rest of the cell still binds.
        try {
            Glide.with(context).load(userInfo.url).into(holder.image)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The icon is set only when isNew is below 3: a value of 2 sets it, while 3 leaves the
        // view as it was.
        if (userInfo.isNew < 3) {
            holder.newImage.setImageResource(R.drawable.btn_recorder_normal)
        }
        // Values other than 0 and 1 leave the status icon unchanged.
        if (userInfo.isOnline == 0) {
            holder.onOffLine.setImageResource(R.drawable.banner_point)
        } else if (userInfo.isOnline == 1) {
            holder.onOffLine.setImageResource(R.drawable.bg_selector)
        }
        holder.image.setOnClickListener {
            listener?.let {
                it.callbackClick(userInfo.id)
            }
        }
        holder.playImage.setOnClickListener {
            // Player setup runs off the UI thread, and each tap starts its own thread;
            // @Synchronized on playCastVoice makes these threads take turns.
            var t = Thread(Runnable { kotlin.run {playCastVoice(userInfo.profileCustomerIntroVoiceFile)} })
            t.start()
        }
        return v
    }

    /**
     * Runs under the adapter's lock so that two taps on different threads cannot interleave the
     * release of mediaPlayer with its replacement.
     */
    @Synchronized
    fun playCastVoice(path: String) {
        mediaPlayer?.release()
        mediaPlayer = MediaPlayer()
        val player = mediaPlayer
        player!!.reset()
        player.setAudioStreamType(AudioManager.STREAM_MUSIC)
        // Playback starts only after the asynchronous prepare finishes, so the calling thread
        // returns without waiting for the source to load.
        player.setOnPreparedListener {
            it.start()
        }
        try {
            player.setDataSource(path)
            player.prepareAsync()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Finds the six child views once for each inflated cell, so a recycled cell skips
     * findViewById.
     */
    class ViewHolder(itemView: View) {

        var name: TextView
        var onelineText: TextView
        var image: ImageView
        var playImage: ImageView
        var newImage: ImageView
        var onOffLine: ImageView

        init {
            this.name = itemView.findViewById(R.id.tname)
            this.onelineText = itemView.findViewById(R.id.onelineText)
            this.image = itemView.findViewById(R.id.topuserimg)
            this.playImage = itemView.findViewById(R.id.soundPlay)
            this.newImage = itemView.findViewById(R.id.new_icon)
            this.onOffLine = itemView.findViewById(R.id.onoffline)
        }
    }

}

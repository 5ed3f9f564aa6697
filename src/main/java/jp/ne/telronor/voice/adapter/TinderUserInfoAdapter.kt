/*
 * Shows UserInfo entries as cards inflated from tinder_layout and toggles voice playback through
 * MediaManager. getView reuses the ViewHolder kept in each view's tag, fills in the text and the
 * image, and wires up the voice button. Three things together track which row is playing: the
 * button's frame animation, the adapter-wide pos, and the item's isPlaying flag. The callback
 * passed to playSound sets pos back to -1. resetAnim records every button animation it is given,
 * so each tap can stop all of them first.
 */
package jp.ne.telronor.voice.adapter

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.info.UserInfo
import jp.ne.telronor.voice.ui.manager.MediaManager
import jp.ne.telronor.voice.ui.view.CircleImageView

class TinderUserInfoAdapter : ArrayAdapter<UserInfo> {

    /**
     * Position of the row most recently started, or -1 when none is active.
     */
    var pos = -1
    /**
     * Entries are only added, once per distinct animation, and never removed.
     */
    internal var mAnimationDrawables: MutableList<AnimationDrawable> =
        ArrayList<AnimationDrawable>()

    constructor(context: Context) : super(context, 0)
    constructor(context: Context, resource: Int) : super(context, resource)
    constructor(context: Context, resource: Int, textViewResourceId: Int) : super(
        context,
        resource,
        textViewResourceId
    )

    constructor(
        context: Context,
        resource: Int,
        textViewResourceId: Int,
        objects: MutableList<UserInfo>
    ) : super(context, resource, textViewResourceId, objects)

    constructor(
        context: Context,
        resource: Int,
        textViewResourceId: Int,
        objects: Array<out UserInfo>
    ) : super(context, resource, textViewResourceId, objects)

    constructor(context: Context, resource: Int, objects: MutableList<UserInfo>) : super(
        context,
        resource,
        objects
    )

    constructor(context: Context, resource: Int, objects: Array<out UserInfo>) : super(
        context,
        resource,
        objects
    )

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        lateinit var holder: ViewHolder
        var v: View
        if (convertView == null) {
            v = LayoutInflater.from(context).inflate(R.layout.tinder_layout, parent, false)
            holder = ViewHolder(v)
            v.tag = holder
        } else {
            v = convertView
            holder = v.tag as ViewHolder

        }
        val userinfo: UserInfo = getItem(position) as UserInfo
        holder.name.text = userinfo.name
        holder.onelinetext.text = userinfo.onelinetext
        holder.intro.text = userinfo.intro
        Glide.with(context).load(userinfo.url).into(holder.image)
        val voicePlay = holder.voicePlay
        // Every tap first rewinds and stops all known animations, then leaves frame 1 showing on
        // this button.
        holder.voicePlay.setOnClickListener { view ->
            val animation = voicePlay.background as AnimationDrawable
            resetAnim(animation)
            animation.selectDrawable(1)
            animation.stop()
            // A second tap on the playing row stops it. For example, the first tap on row 2 sets
            // pos to 2 and starts the sound; the next tap on row 2 finds isPlaying true, so it
            // clears the flag, releases the sound and shows frame 0.
            if (pos == position) {
                if (userinfo.isPlaying) {
                    userinfo.isPlaying = false
                    MediaManager.release()
                    animation.stop()
                    animation.selectDrawable(0)
                    return@setOnClickListener
                } else {
                    // The same row when it is not playing falls through and restarts, just like a
                    // new row.
                    userinfo.isPlaying = true
                }
            }
            // Any other row becomes current, and whatever sound was playing is released before the
            // new one starts.
            pos = position
            userinfo.isPlaying = true
            MediaManager.release()
            // The !! throws if soundUrl is null. The callback puts this button back on frame 0 and
            // clears pos.
            MediaManager.playSound(userinfo.soundUrl!!) {
                animation.selectDrawable(0)
                animation.stop()
                pos = -1
            }
        }
        return v
    }

    /**
     * Rewinding every registered animation to frame 0 makes sure no other button keeps showing an
     * active frame.
     */
    fun resetAnim(animationDrawable: AnimationDrawable) {
        if (!mAnimationDrawables.contains(animationDrawable)) mAnimationDrawables.add(
            animationDrawable
        )
        for (anim in mAnimationDrawables) {
            anim.selectDrawable(0)
            anim.stop()
        }
    }

    /**
     * Finds the five child views once for each inflated card.
     */
    class ViewHolder(itemView: View) {
        var name: TextView
        var onelinetext: TextView
        var intro: TextView
        var image: CircleImageView
        var voicePlay: ImageView

        init {
            this.name = itemView.findViewById(R.id.tname)
            this.onelinetext = itemView.findViewById(R.id.ponelinetext)
            this.intro = itemView.findViewById(R.id.description1)
            this.voicePlay = itemView.findViewById(R.id.voice_play)
            this.image = itemView.findViewById(R.id.userimg)
        }
    }

}

/*
 * Binds user entries to grid cells showing a name, one-line text, a Glide-loaded photo, tags, a
 * promo label and a status icon, with separate taps for the photo and a voice sample. Voice
 * playback goes through one shared MediaPlayer, with pos naming the row whose sample started;
 * closeVoice releases it before each new start. A Handler loop, begun only by the one-argument
 * constructor, flips telIconAnim each second and repaints the icon of every recorded Active
 * holder; getView reads the same flag so new bindings match the current phase. stopTelIcon ends
 * that loop.
 */
package jp.ne.telronor.voice.ui.adapter

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.media.MediaPlayer
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import java.io.IOException

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.info.TopGridViewUserInfo
import jp.ne.telronor.voice.utils.ActionHistoryUtil
import jp.ne.telronor.voice.utils.Flags

class TopGridViewAdapter : ArrayAdapter<TopGridViewUserInfo> {

    /**
     * Position of the row whose voice sample was started last, or -1 after closeVoice; the play
     * listener compares it with its own position to decide between stopping and starting.
     */
    var pos = -1
    private var listener: ClickListener? = null

    private var telIconAnim: Boolean = false // 電話アイコンのアニメーションフラグ
    /**
     * Created on first use inside switchTelIcon, which the one-argument constructor calls, so it
     * posts to the looper of the thread that constructed the adapter.
     */
    private val telIconHandler by lazy { Handler() }
    internal var mAnimationDrawables: MutableList<AnimationDrawable> = mutableListOf() // アニメーション用のコレクション
    /**
     * One player shared by all rows; at most one sample plays at a time because every play tap
     * releases the previous player first.
     */
    var mediaPlayer : MediaPlayer? = null
    private var status: Int = 0
    private var userType: Int = 0
    private var json_string: String? = null
    private var userId: String? = null
    /**
     * Filled by getView without duplicates; because cells are recycled it holds at most one entry
     * per inflated cell, and switchTelIcon walks it on every tick.
     */
    internal var mTelIconImageViews: MutableList<ViewHolder> = mutableListOf() // 電話アイコン用のコレクション

    var isFromHome : Boolean? = false

    /**
     * Caches the child views of one grid_items cell; isOnline keeps the bound user's status so
     * switchTelIcon can repaint the icon without the model.
     */
    class ViewHolder(view: View) {
        var name: TextView = view.findViewById(R.id.tname)
        var onelineText: TextView = view.findViewById(R.id.onelineText)
        var image: ImageView = view.findViewById(R.id.topuserimg)
        var playImage: ImageView = view.findViewById(R.id.soundPlay)
        var tagOneText: TextView = view.findViewById(R.id.tag1)
        var tagTwoText: TextView = view.findViewById(R.id.tag2)
        var tagThreeText: TextView = view.findViewById(R.id.tag3)
        var onOffLine: ImageView = view.findViewById(R.id.grid_onoffline)
        var tagsLayout: LinearLayout = view.findViewById(R.id.cast_tags_layout)
        var promInfoTextV: TextView = view.findViewById(R.id.cast_prom_info_textview)
        var isOnline: String? = null
    }



    /**
     * Only this constructor starts the icon timer; adapters made through the other constructors
     * never flip telIconAnim, so Active rows stay on the waiting icon.
     */
    constructor(context: Context) : super(context, 0) {
        switchTelIcon()
    }

    constructor(context: Context, resource: Int) : super(context, resource)

    constructor(context: Context, resource: Int, textViewResourceId: Int) : super(
        context,
        resource,
        textViewResourceId
    )

    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: List<TopGridViewUserInfo>) : super(
        context,
        resource,
        textViewResourceId,
        objects
    )

    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: Array<TopGridViewUserInfo>) : super(
        context,
        resource,
        textViewResourceId,
        objects
    )

    constructor(context: Context, resource: Int, objects: List<TopGridViewUserInfo>) : super(
        context,
        resource,
        objects
    )

    constructor(context: Context, resource: Int, objects: Array<TopGridViewUserInfo>) : super(
        context,
        resource,
        objects
    )

    /**
     * Reuses convertView when one is given, reading its ViewHolder from the tag; otherwise
     * inflates grid_items and stores a new holder in the tag.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var HomeConvertView = convertView
        val holder: ViewHolder?
        if (HomeConvertView == null) {
            HomeConvertView = LayoutInflater.from(context).inflate(R.layout.grid_items, parent, false)
            holder = ViewHolder(HomeConvertView!!)
            HomeConvertView.tag = holder
        } else {
            holder = HomeConvertView.tag as ViewHolder
        }
        if (position >= 0) {
            val model = getItem(position) as TopGridViewUserInfo
            holder.name.text = model.name
            holder.onelineText.text = model.onelinetext

            // Glide's into() replaces any earlier request on the same ImageView, so a recycled
            // cell does not keep loading the previous user's photo; the default thumbnail shows
            // while loading and on failure.
            val reduceRequest = Glide.with(context)
                .load(model.url)
                .apply(RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.def_user_thumb)
                    .error(R.drawable.def_user_thumb)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH))
            reduceRequest.into(holder.image)

            val promColorInt: Int = model.promColor
            // promColor 0 means no promotion: the label is hidden but still takes its space in the
            // layout.
            if (promColorInt == 0) {
                holder.promInfoTextV.visibility = View.INVISIBLE
            } else {
                holder.promInfoTextV.visibility = View.VISIBLE
            }

            holder.tagsLayout.visibility = View.VISIBLE

            holder.tagOneText.text = model.tagOne
            holder.tagTwoText.text = model.tagTwo
            holder.tagThreeText.text = model.tagThree

            if (holder.promInfoTextV.visibility == View.VISIBLE) {
                val promData = model.promInfo
                holder.promInfoTextV.text = promData

                // Determine which color style to apply based on the prom color value
                val colorStyle: Int = when (promColorInt) {
                    // Values 1 to 7 pick their matching style; any other non-zero value, for
                    // example 9, falls back to style 7.
                    1 -> R.drawable.prom_color_style_1
                    2 -> R.drawable.prom_color_style_2
                    3 -> R.drawable.prom_color_style_3
                    4 -> R.drawable.prom_color_style_4
                    5 -> R.drawable.prom_color_style_5
                    6 -> R.drawable.prom_color_style_6
                    7 -> R.drawable.prom_color_style_7
                    else -> R.drawable.prom_color_style_7
                }

                // Set the resolved color style to background
                holder.promInfoTextV.setBackgroundResource(colorStyle)
            }

            holder.isOnline = model.isOnline
            // Inactive hides the icon, Active shows the phone or waiting icon for the current
            // phase, Busy shows the calling icon; any other value leaves the icon as the recycled
            // cell had it.
            if(model.isOnline == Flags.UserLoginFlags.Inactive.value) {
                holder.onOffLine.visibility = View.INVISIBLE
            } else if (model.isOnline == Flags.UserLoginFlags.Active.value) {
                holder.onOffLine.visibility = View.VISIBLE
                if(telIconAnim) {
                    holder.onOffLine.setImageResource(R.drawable.top_tel_ok_icon)
                } else {
                    holder.onOffLine.setImageResource(R.drawable.top_taiki_icon)
                }
            } else if (model.isOnline == Flags.UserLoginFlags.Busy.value) {
                holder.onOffLine.visibility = View.VISIBLE
                holder.onOffLine.setImageResource(R.drawable.top_calling_icon)
            }
            // Records the holder for the timer; the contains check keeps a rebound holder from
            // being added twice.
            if (!mTelIconImageViews.contains(holder))
                mTelIconImageViews.add(holder)


            // Stores the tapped user's id in userId, logs a home icon action when isFromHome is
            // true, then hands the id to the listener if one is set.
            holder.image.setOnClickListener {
                userId = model.userId
                if (isFromHome!!) {
                    ActionHistoryUtil.addAction(ActionHistoryUtil.ACTION_NAME.home_icon, userId!!)
                }
                listener?.callbackClick(userId)
            }
            val playImage: ImageView = holder.playImage
            holder.playImage.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    // The play button's background must be an AnimationDrawable or this cast
                    // throws. resetAnim returns every animation seen so far to frame 0, then this
                    // one is held still on frame 1.
                    val anim = playImage.background
                    val animationDrawable = anim as AnimationDrawable
                    resetAnim(animationDrawable)
                    animationDrawable.selectDrawable(1)
                    animationDrawable.stop() // ここでボイスアイコンアニメーションを停止

                    // Trace for row 3: the first tap finds pos -1, so it releases any player and
                    // starts one with pos 3; a second tap finds pos 3 and isPlaying true, so it
                    // releases the player, shows frame 0 and returns with pos -1; a third tap
                    // plays again.
                    if(pos == position) { // 再度tap、stop voice
                        closeVoice()
                        if(model.isPlaying) { // stop voice
                            model.isPlaying = false
                            animationDrawable.stop()
                            animationDrawable.selectDrawable(0)
                            return
                        }  else { // play voice
                            model.isPlaying = true
                        }
                    } else {
                        closeVoice()
                    }
                    pos = position
                    model.isPlaying = true

                    if (isFromHome!!) {
                        ActionHistoryUtil.addAction(ActionHistoryUtil.ACTION_NAME.home_voice_play, model.userId!!)
                    }

                    // A new player is made for each tap; if setDataSource throws IOException, the
                    // catch releases it and resets pos.
                    mediaPlayer = MediaPlayer()

                    try {
                        mediaPlayer!!.setDataSource(model.profileCustomerIntroVoiceFile!!)
                        // prepareAsync() returns at once, and start() follows when the source is
                        // ready.
                        mediaPlayer!!.setOnPreparedListener { it.start() }
                        mediaPlayer!!.prepareAsync()
                        // When the sample ends the icon goes back to frame 0 and the player is
                        // released, leaving pos at -1, so the next tap on any row starts playback;
                        // the Runnable runs inline right away.
                        mediaPlayer!!.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                            override fun onCompletion(mediaPlayer: MediaPlayer?) {
                                val r: Runnable = object : Runnable {
                                    override fun run() {
                                        animationDrawable.selectDrawable(0)
                                        animationDrawable.stop()
                                        closeVoice()
                                    }
                                }
                                r.run()
                            }
                        })


                    } catch (e: IOException) {
                        closeVoice()
                    }

                }
            })

        }
        return HomeConvertView!!

    }

    /**
     * Can be called when nothing plays: with no player it only resets pos to -1.
     */
    fun closeVoice() {
        if(mediaPlayer != null) {
            mediaPlayer!!.release()
            mediaPlayer = null
        }
        pos = -1
    }


    // 電話アイコンの切り替え（タイマーで定期実行）
    private fun switchTelIcon() {
        // Runs every 1000 ms and reschedules itself until stopTelIcon is called. Each run flips the
        // phase, so an Active row alternates between the two icons about once a second.
        telIconAnim = !telIconAnim
        // Only holders whose last bound user was Active are touched; Inactive and Busy icons keep
        // what getView set.
        for(holder in mTelIconImageViews) {
            if( holder.isOnline == Flags.UserLoginFlags.Active.value) {
                holder.onOffLine.visibility = View.VISIBLE
                if(telIconAnim) {
                    holder.onOffLine.setImageResource(R.drawable.top_tel_ok_icon)
                } else {
                    holder.onOffLine.setImageResource(R.drawable.top_taiki_icon)
                }
            }
        }
        telIconHandler.postDelayed( {
            switchTelIcon()
        }, 1000)
    }

    // 電話アイコンの切り替えを止める（画面を閉じる時）
    fun stopTelIcon() {
        // Passing null removes every pending callback on this handler, which ends the
        // self-rescheduling loop; nothing in this class restarts it afterwards.
        telIconHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Collects each play-button animation once and resets them all, so starting a sample on one
     * row clears the playing frame shown on any row tapped earlier.
     */
    internal fun resetAnim(mAnimDrawable: AnimationDrawable) {
        if (!mAnimationDrawables.contains(mAnimDrawable)) {
            mAnimationDrawables.add(mAnimDrawable)
        }
        for(anim in mAnimationDrawables) {
            anim.selectDrawable(0)
            anim.stop()
        }
    }

    /**
     * Receives the user id of a tapped photo; the id may be null if the model's userId is.
     */
    interface ClickListener {
        fun callbackClick(id: String?)
    }

    fun setListener(listener: ClickListener) {
        this.listener = listener
    }

    /**
     * Marks every item disabled so the grid itself handles no item clicks; taps reach only the
     * photo and play-button listeners set in getView.
     */
    override fun isEnabled(position: Int): Boolean {
        return false
    }

}

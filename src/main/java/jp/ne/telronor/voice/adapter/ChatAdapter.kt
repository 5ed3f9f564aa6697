/*
 * Displays a chat conversation in a RecyclerView, using one layout for messages the current user
 * sent and another for messages received, and handles voice playback from the server.
 * getItemViewType picks the layout by comparing the sender id with UserDetailInfo.userId, and
 * onBindViewHolder routes each row to setMyChat or setYourChat. Those two methods hand the row to
 * each other whenever the holder class does not match, so each holder is always filled by its own
 * method. One shared MediaPlayer, together with pos and each ChatInfo's isPlaying flag, tracks
 * which row is playing, and resetAnim stops every speaker animation before a new one starts.
 */
package jp.ne.telronor.voice.adapter

import android.app.Activity
import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import java.io.IOException

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.ChatInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.GoProfileTask
import jp.ne.telronor.voice.ui.viewholder.ChatMyViewHolder
import jp.ne.telronor.voice.ui.viewholder.ChatViewHolder
import jp.ne.telronor.voice.ui.viewholder.ChatYourViewHolder
import jp.ne.telronor.voice.utils.ActionHistoryUtil
import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.utils.Utils

/**
 * Holds the message list by reference, so addAll changes the caller's list and the adapter sees
 * changes made to that list.
 */
class ChatAdapter(private val activity: Activity, private val list: List<ChatInfo>) : RecyclerView.Adapter<ChatViewHolder>() {
    private var listener: Listener? = null
    private lateinit var mContext: Context
    private var parent: ViewGroup? = null
    /**
     * Only one player exists at a time; starting another row releases the current one first.
     */
    var mediaPlayer: MediaPlayer? = null
    /**
     * Adapter position of the row whose voice is playing, or -1 when none is playing.
     */
    var pos = -1
    /**
     * Every speaker AnimationDrawable that has been clicked, kept so resetAnim can stop them all
     * together.
     */
    internal var mAnimationDrawables: MutableList< AnimationDrawable> = ArrayList<AnimationDrawable>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder {
        mContext = parent.context
        this.parent = parent
        if (viewType == 0) {
            val view = LayoutInflater.from(mContext).inflate(R.layout.chat_my_item, parent, false)
            val viewHolder = ChatMyViewHolder(view)
            // Reads adapterPosition when the click happens rather than when the row is bound, so
            // rows shifted by addAll still play the right message.
            viewHolder.meIVRecord.setOnClickListener { view -> playback(viewHolder.adapterPosition, viewHolder.meIVRecord) }
            return viewHolder
        } else if (viewType == 1) {
            val view: View
            view = LayoutInflater.from(mContext).inflate(R.layout.chat_your_item, parent, false)
            val viewHolder = ChatYourViewHolder(view)
            // For voice messages, setYourChat replaces this listener with its own handler when the
            // row is bound.
            viewHolder.youIVRecord.setOnClickListener { view -> playback(viewHolder.adapterPosition, viewHolder.youIVRecord) }
            return viewHolder
        } else {
            throw NullPointerException()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // View type 0 selects the sent-message layout and 1 the received layout;
        // onCreateViewHolder depends on these two values.
        return if (list[position].fromUserId == UserDetailInfo.userId)
            0
        else
            1
    }

    override fun onBindViewHolder(vh: ChatViewHolder, position: Int) {
        // The listener is told every position as it binds, for example as the user scrolls through
        // the list.
        if(listener!=null)listener!!.sendPos(position)
        // Routing uses the recipient id, while the view type uses the sender id, so the redirects
        // at the top of setMyChat and setYourChat settle which method fills the holder.
        if(list[position].toUserId!=UserDetailInfo.userId) setMyChat(vh,position)
        else setYourChat(vh,position)
    }

    override fun getItemCount(): Int {
        return list.size
    }


    private fun setMyChat(vh: ChatViewHolder, position: Int) {
        if (vh is ChatYourViewHolder) {
            setYourChat(vh, position)
            return
        }
        val info = list[position]
        (vh as ChatMyViewHolder).meDate.text = info.msgTime
        // Stamps and gifts store a file name in msgText; the part before the first dot names a
        // drawable, so "cake.png" loads the resource named "cake".
        if (info.msgType == Flags.ChatMsgType.Stamp.value || info.msgType == Flags.ChatMsgType.Gift.value) {
            vh.meVoiceRecord.visibility = View.GONE
            vh.meBubbleLayout.visibility = View.GONE
            vh.meImgMsg.visibility = View.VISIBLE
            val imgName = info.msgText!!.split(".")[0] // file name without extension is the drawable name
            val drawableId = Utils.getResourceIdByString(mContext, imgName)
            Glide.with(mContext).load(drawableId).into(vh.meImgMsg)
        } else if (info.msgType == Flags.ChatMsgType.Voice.value) {
            vh.meImgMsg.visibility = View.GONE
            vh.meBubbleLayout.visibility = View.GONE
            vh.meVoiceRecord.visibility = View.VISIBLE
        } else if (info.msgType == Flags.ChatMsgType.Call.value || info.msgType == Flags.ChatMsgType.MissedCall.value) {
            vh.meVoiceRecord.visibility = View.GONE
            vh.meImgMsg.visibility = View.GONE
            vh.meBubbleLayout.visibility = View.VISIBLE
            vh.meTotalTime.text = info.callTotalTime
            vh.meTotalTime.visibility = View.VISIBLE
        }
    }

    private fun setYourChat(vh: ChatViewHolder, position: Int) {
        if (vh is ChatMyViewHolder) {
            setMyChat(vh, position)
            return
        }
        val chatInfo = list[position]
        val viewHolder = vh as ChatYourViewHolder
        viewHolder.youDate.text = chatInfo.msgTime

        // Hides both buttons first; initSaveVoiceBtn then shows exactly one of them for voice
        // messages.
        viewHolder.youDelVoice.visibility = View.GONE
        viewHolder.youSaveVoice.visibility = View.GONE


        var imgUrl = ""

        // Default images and uploaded images are read from different server base URLs.
        if (chatInfo.fromUserImgType == Flags.ImgType.Default.value) {
            imgUrl = ServerConfig.DEF_IMG_URL + chatInfo.fromUserImg
        } else if (chatInfo.fromUserImgType == Flags.ImgType.Upload.value) {
            imgUrl = ServerConfig.UPLOAD_IMG_LINK + chatInfo.fromUserImg
        }
        // The default thumbnail is shown both while loading and when the load fails.
        val options = RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.def_user_thumb)
                .error(R.drawable.def_user_thumb)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)
        try {
            if (chatInfo.fromUserImg != "user_thumb_1.png" || chatInfo.fromUserImg != null || chatInfo.fromUserImg != "")
                Glide.with(mContext).load(imgUrl).apply(options).into(vh.youImg)

            // Tapping the avatar opens the sender's profile through GoProfileTask, using the
            // sender's type and id.
            vh.youImg.setOnClickListener{
                 GoProfileTask(activity,chatInfo.fromUserType!!,chatInfo.fromUserId!!).execute()
            }
        } catch (e:Exception){e.printStackTrace()}

        if (chatInfo.msgType == Flags.ChatMsgType.Stamp.value || chatInfo.msgType == Flags.ChatMsgType.Gift.value) {
            viewHolder.youVoiceRecord.visibility = View.GONE
            viewHolder.youBubbleLayout.visibility = View.GONE
            viewHolder.youImgMsg.visibility = View.VISIBLE
            val imgName = chatInfo.msgText!!.split(".")[0] // file name without extension is the drawable name
            val drawableId = Utils.getResourceIdByString(mContext, imgName)
            Glide.with(mContext).load(drawableId).into(viewHolder.youImgMsg)
        } else if (chatInfo.msgType == Flags.ChatMsgType.Voice.value) {
            viewHolder.youImgMsg.visibility = View.GONE
            viewHolder.youBubbleLayout.visibility = View.GONE
            viewHolder.youVoiceRecord.visibility = View.VISIBLE

            initSaveVoiceBtn(viewHolder, chatInfo.msgText,chatInfo.fromUserId,position)
            // With position 3, the save button is tagged 3000 and the delete button 3.
            viewHolder.youSaveVoice.tag = position*1000
            viewHolder.youDelVoice.tag = position
            // Captures position as it was at bind time; the toggle below compares it with pos.
            viewHolder.youIVRecord.setOnClickListener { view ->
                val frameAnimation = viewHolder.youIVRecord.background as AnimationDrawable
                // Stops every known animation, then parks this one on frame 1 and keeps it
                // stopped.
                resetAnim(frameAnimation)
                frameAnimation.selectDrawable(1)
                frameAnimation.stop()
                // Releasing before the toggle check means a second tap on the playing row also
                // stops the sound.
                if (mediaPlayer != null) {
                    mediaPlayer!!.release()
                    mediaPlayer = null
                }
                // A tap on the row that is already playing and still flagged as playing clears the
                // flag and ends without starting a new player.
                if (pos == position) {
                    if (chatInfo.isPlaying!!) {
                        chatInfo.isPlaying = false
                        frameAnimation.stop()
                        frameAnimation.selectDrawable(0)
                        return@setOnClickListener
                    } else {
                        chatInfo.isPlaying = true
                    }
                }
                pos = position
                chatInfo.isPlaying = true

                mediaPlayer = MediaPlayer()
                try {
                    mediaPlayer!!.setDataSource(ServerConfig.CHAT_SOUND_URL + chatInfo.msgText!!)
                    // The start listener is set before prepareAsync so that playback begins as
                    // soon as preparation finishes.
                    mediaPlayer!!.setOnPreparedListener { it.start() }
                    mediaPlayer!!.prepareAsync()
                    // On completion the row's frame is reset and the player is released, so pos
                    // returns to -1 and nothing is playing.
                    mediaPlayer!!.setOnCompletionListener { mp ->
                        frameAnimation.selectDrawable(0)
                        frameAnimation.stop()
                        pos = -1
                        if (mediaPlayer != null) {
                            mediaPlayer!!.release()
                            mediaPlayer = null
                        }
                    }
                } catch (e: IOException) {
                    // setDataSource failed, so the row is rolled back to its idle state.
                    mediaPlayer!!.release()
                    mediaPlayer = null
                    chatInfo.isPlaying = false
                    pos = -1
                    frameAnimation.selectDrawable(0)
                }
            }
        } else if (chatInfo.msgType == Flags.ChatMsgType.Call.value || chatInfo.msgType == Flags.ChatMsgType.MissedCall.value) {
            viewHolder.youVoiceRecord.visibility = View.GONE
            viewHolder.youImgMsg.visibility = View.GONE
            viewHolder.youBubbleLayout.visibility = View.VISIBLE
            viewHolder.youTotalTime.text = chatInfo.callTotalTime
            viewHolder.youTotalTime.visibility = View.VISIBLE
        }
    }

    /**
     * Handles taps on sent voice messages: a second tap on the row that is playing stops it, and
     * any other tap stops the current sound and streams the one for the tapped row.
     */
    private fun playback(position: Int, playImage: ImageView) {
        val info = list[position]
        val frameAnimation = playImage.background as AnimationDrawable
        resetAnim(frameAnimation)
        frameAnimation.selectDrawable(1)
        frameAnimation.stop()

        if (mediaPlayer != null) {
            mediaPlayer!!.release()
            mediaPlayer = null
        }
        // Both conditions must hold; if the row finished on its own, pos is already -1 and a tap
        // plays the message again.
        if (pos == position && info.isPlaying) {
            info.isPlaying = false
            frameAnimation.stop()
            frameAnimation.selectDrawable(0)
            pos = -1
            return
        }
        pos = position
        info.isPlaying = true
        // Logged only when playback starts, with the sender id and the voice file name.
        ActionHistoryUtil.addAction(ActionHistoryUtil.ACTION_NAME.chat_voice_receive,*arrayOf(info.fromUserId!!,info.msgText!!))
        mediaPlayer = MediaPlayer()
        try {
            // The URL is the server's sound base URL followed by the file name stored in msgText.
            mediaPlayer!!.setDataSource(ServerConfig.CHAT_SOUND_URL + info.msgText!!)
        } catch (e: IOException) {
            mediaPlayer!!.release()
            mediaPlayer = null
            info.isPlaying = false
            pos = -1
            frameAnimation.selectDrawable(0)
            return
        }
        // prepareAsync() readies the stream without blocking the calling thread; playback starts once prepared.
        mediaPlayer!!.setOnPreparedListener { mp -> mp.start() }
        mediaPlayer!!.prepareAsync()
        // Clears the shared player and pos only after the clip ends naturally; stopping by tap is
        // handled by the release at the top of this method.
        mediaPlayer!!.setOnCompletionListener {
            frameAnimation.selectDrawable(0)
            frameAnimation.stop()
            if (mediaPlayer != null) {
                mediaPlayer!!.release()
                mediaPlayer = null
            }
            pos = -1
        }
    }

    private fun initSaveVoiceBtn(vh:ChatYourViewHolder,voiceName:String?,castId:String?,pos:Int){

        // The favourites are a comma-separated string, and trailing empty items are dropped, so
        // "a.mp3,b.mp3," gives [a.mp3, b.mp3].
        val favoVoiceArr = UserDetailInfo.favoVoice.split(",".toRegex()).dropLastWhile { it.isEmpty() }

        // A saved voice shows the delete button and an unsaved one shows the save button, never
        // both.
        if(favoVoiceArr.contains(voiceName))
            vh.youDelVoice.visibility = View.VISIBLE
        else vh.youSaveVoice.visibility = View.VISIBLE

        // The save click is passed to the listener with the file name, sender id and bind-time
        // position.
        vh.youSaveVoice.setOnClickListener{listener!!.saveBtnClicked(voiceName,castId,pos)}
    }

    /**
     * Each distinct drawable is added once and then kept, so every later call stops all of them,
     * including drawables on rows that have scrolled off screen.
     */
    internal fun resetAnim(animationDrawable: AnimationDrawable) {
        if (!mAnimationDrawables.contains(animationDrawable)) {
            mAnimationDrawables.add(animationDrawable)
        }
        for (anim in mAnimationDrawables) {
            anim.selectDrawable(0)
            anim.stop()
        }
    }

    /**
     * Receives per-position bind notices and save-button clicks from the adapter.
     */
    interface Listener {
        fun callbackClickVoice(recordPath: String, recordDrawable: AnimationDrawable)
        fun saveBtnClicked(voiceName: String?,castId: String?,pos: Int)
        fun sendPos(pos:Int)
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * Inserts the data at the front of the list, for example earlier messages, and rebinds every
     * row. The list passed to the constructor must be mutable at runtime for the cast to succeed.
     */
    fun addAll(data: List<ChatInfo>) {
        (list as MutableList<ChatInfo>?)!!.addAll(0, data)
        notifyDataSetChanged()
    }
}

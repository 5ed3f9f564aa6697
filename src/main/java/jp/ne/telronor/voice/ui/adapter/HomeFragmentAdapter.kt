/*
 * Builds a home screen list whose rows (a top header, cast cards, a middle section, diary entries
 * and a bottom section) are chosen by the states list, and binds each row from castInfoList or
 * diaryInfoList. Cast cards and diary entries can each play one voice clip through a single shared
 * MediaPlayer, and closeVoice resets whichever row was playing, so at most one clip plays at a
 * time. switchTelIcon runs a self-reposting one-second loop that flips the online icon of every
 * cast holder it has seen. stopTimers must be called when the screen goes away, to end that loop
 * and the banner scrolling of the header and middle holders.
 */
package jp.ne.telronor.voice.ui.adapter

import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.media.MediaPlayer
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import java.io.IOException
import java.util.ArrayList
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.DiaryAdapter
import jp.ne.telronor.voice.info.DiaryInfo
import jp.ne.telronor.voice.info.TopGridViewUserInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.ui.activity.LikeUserActivity
import jp.ne.telronor.voice.ui.viewholder.HomeFragmentMiddleViewHolder
import jp.ne.telronor.voice.ui.viewholder.HomeFragmentTopViewHolder
import jp.ne.telronor.voice.utils.ActionHistoryUtil
import jp.ne.telronor.voice.utils.DiaryUtil
import jp.ne.telronor.voice.utils.Flags

/**
 * states sets both the item count and the view type of each position, while castInfoList must be
 * non-null whenever a cast, middle or diary row is bound, because those paths dereference it with
 * !!.
 */
class HomeFragmentAdapter constructor(
    var context: Context,
    var castInfoList: ArrayList<TopGridViewUserInfo>?,
    val diaryInfoList: List<DiaryInfo>,
    private val states: List<RecyclerState>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receives the cast user id when a cast card's image is tapped.
     */
    private var listener: ClickListener? = null
    private var diaryListener: DiaryAdapter.PosListener? = null

    // Tracks the currently playing media player
    var mediaPlayer: MediaPlayer? = null

    // Cast holders whose online icon is toggled by switchTelIcon
    internal var mTelIconImageViews: MutableList<HomeFragmentCastViewHolder> = ArrayList()

    /**
     * The holder and model index of the clip now playing; closeVoice uses them to put the play
     * frame back and clears them again.
     */
    private var playingCastViewHolder: HomeFragmentCastViewHolder? = null
    private var playingDiaryViewHolder: DiaryAdapter.DiaryViewHolder? = null
    private var castImg: ImageView? = null
    private var userId: String? = null
    /**
     * Current phase of the online icon loop, read at bind time so that freshly bound cards match
     * the phase already shown on the others.
     */
    private var telIconAnim: Boolean = false
    private val telIconHandler by lazy { Handler() }
    // Stops the banner timers of the header and middle holders, run by stopTimers
    private val bannerStops = ArrayList<() -> Unit>()
    /**
     * Remembered only once a view has a nonzero width, because width reads 0 before the view has
     * been laid out.
     */
    private var textWidth: Int = 0
    private var voiceBtnWidth: Int = 0
    /**
     * Index into castInfoList of the playing cast clip, or -1 when none plays; posDiary does the
     * same for diaryInfoList.
     */
    var posCast: Int = -1
    /**
     * When true, profile taps and voice plays on cast cards are recorded through
     * ActionHistoryUtil.
     */
    var isFromHome: Boolean? = false
    var posDiary: Int = -1

    /**
     * Header and middle holders register their bannerStopScroll here, so stopTimers can halt every
     * banner that was created, including holders that have scrolled off screen.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (RecyclerType.fromInt(viewType)) {
            RecyclerType.TOP -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_home_recycler_top, parent, false)
                return HomeFragmentTopViewHolder(parent.context, view).also { bannerStops.add(it::bannerStopScroll) }
            }
            RecyclerType.MIDDLE -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_home_recycler_middle, parent, false)
                return HomeFragmentMiddleViewHolder(parent.context, view).also { bannerStops.add(it::bannerStopScroll) }
            }
            RecyclerType.BOTTOM -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_home_recycler_bottom, parent, false)
                return HomeFragmentBottomViewHolder(parent.context, view)
            }
            RecyclerType.CAST -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.grid_items, parent, false)
                return HomeFragmentCastViewHolder(view)
            }
            RecyclerType.DIARY -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.top_diary_item, parent, false)
                return DiaryAdapter.DiaryViewHolder(view)
            }
        }
    }

    /**
     * The branch is chosen by the holder's runtime class, so each holder class must match the view
     * type that onCreateViewHolder made for that position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HomeFragmentTopViewHolder) {
            // The header is set up once per holder; rebinding the same holder leaves its state as
            // it is.
            if (!holder.isInitialized) {
                holder.initialize()
            }
        } else if (holder is HomeFragmentCastViewHolder) {
            // Cast rows are taken to start right after one leading row, so position 1 maps to
            // castInfoList[0].
            val pos = position - 1
            val castInfo = castInfoList!![pos]

            holder.name.text = castInfo.name
            holder.onelineText.text = castInfo.onelinetext

            val requestOptions = RequestOptions()
            requestOptions.centerCrop()
                .placeholder(R.drawable.def_user_thumb)
                .error(R.drawable.def_user_thumb)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)
            Glide.with(context)
                .load(castInfo.url)
                .apply(requestOptions)
                .into(holder.image)

            // A promColor of 0 hides the badge; 1 to 7 pick a matching background, and any other
            // nonzero value falls back to style 7.
            val promNum = castInfo.promColor
            holder.promInfoTextV!!.visibility = if (promNum == 0) View.INVISIBLE else View.VISIBLE
            holder.tagsLayout!!.visibility = View.VISIBLE

            holder.tagOneText!!.text = castInfo.tagOne
            holder.tagTwoText!!.text = castInfo.tagTwo
            holder.tagThreeText!!.text = castInfo.tagThree

            if (holder.promInfoTextV!!.visibility == View.VISIBLE) {
                holder.promInfoTextV!!.text = castInfo.promInfo

                when (promNum) {
                    1 -> holder.promInfoTextV!!.setBackgroundResource(R.drawable.prom_color_style_1)
                    2 -> holder.promInfoTextV!!.setBackgroundResource(R.drawable.prom_color_style_2)
                    3 -> holder.promInfoTextV!!.setBackgroundResource(R.drawable.prom_color_style_3)
                    4 -> holder.promInfoTextV!!.setBackgroundResource(R.drawable.prom_color_style_4)
                    5 -> holder.promInfoTextV!!.setBackgroundResource(R.drawable.prom_color_style_5)
                    6 -> holder.promInfoTextV!!.setBackgroundResource(R.drawable.prom_color_style_6)
                    7 -> holder.promInfoTextV!!.setBackgroundResource(R.drawable.prom_color_style_7)
                    else -> holder.promInfoTextV!!.setBackgroundResource(R.drawable.prom_color_style_7)
                }
            }

            holder.isOnline = castInfo.isOnline

            // A status equal to none of the three flags leaves the icon's visibility and image as
            // the recycled holder last had them.
            if (castInfo.isOnline == Flags.UserLoginFlags.Inactive.value) {
                // Offline
                holder.onOffLine!!.visibility = View.INVISIBLE
            } else if (castInfo.isOnline == Flags.UserLoginFlags.Active.value) {
                // Online
                holder.onOffLine!!.visibility = View.VISIBLE
                // Online casts show the image matching the current loop phase, so a card bound
                // mid-cycle doesn't lag behind switchTelIcon.
                if (telIconAnim) {
                    holder.onOffLine!!.setImageResource(R.drawable.top_tel_ok_icon)
                } else {
                    holder.onOffLine!!.setImageResource(R.drawable.top_taiki_icon)
                }
            } else if (castInfo.isOnline == Flags.UserLoginFlags.Busy.value) {
                // On call
                holder.onOffLine!!.visibility = View.VISIBLE
                holder.onOffLine!!.setImageResource(R.drawable.top_calling_icon)
            }

            // Holders are recycled, so the contains check keeps the loop from visiting the same
            // holder twice; isOnline was refreshed above, so the loop always reads the latest
            // status.
            if (!mTelIconImageViews.contains(holder)) {
                mTelIconImageViews.add(holder)
            }

            holder.image.setOnClickListener(object : View.OnClickListener {
                // user profile click
                override fun onClick(v: View) {
                    // The tapped id is stored in a field as well as being passed to the listener.
                    userId = castInfo.userId
                    if (isFromHome!!) {
                        ActionHistoryUtil.addAction(ActionHistoryUtil.ACTION_NAME.home_icon, userId!!)
                    }

                    listener?.callbackClick(userId)
                }
            })

            // animation voice btn
            var drawable = holder.playImage!!.background as AnimationDrawable
            // isPlaying on the model restores the right frame after a row is recycled: frame 1 is
            // the pause image, frame 0 the play image.
            if (castInfo.isPlaying) {
                drawable.selectDrawable(1)  // pause button
            } else {
                drawable.selectDrawable(0)  // play button
            }
            // stop() freezes the animation on the chosen frame, using it as a two-state toggle and
            // not a running animation.
            drawable.stop()

            holder.playImage!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Tapping a different card stops any current clip, cast or diary, and starts
                    // this one; tapping the card that is already playing only stops it.
                    if (posCast != pos) {
                        closeVoice()
                        playingCastViewHolder = holder as HomeFragmentCastViewHolder
                        posCast = pos
                        castInfo.isPlaying = true

                        drawable!!.selectDrawable(1)
                        drawable.stop()

                        if (isFromHome!!) {
                            ActionHistoryUtil.addAction(ActionHistoryUtil.ACTION_NAME.home_voice_play, castInfo.userId!!)
                        }
                        // A new player is made for each play; closeVoice releases the previous one
                        // before this point.
                        mediaPlayer = MediaPlayer()

                        try {
                            mediaPlayer!!.setDataSource(castInfo.profileCustomerIntroVoiceFile!!)
                            // Playback starts only after the asynchronous prepare completes, so
                            // the UI thread doesn't block while the remote file loads.
                            mediaPlayer!!.setOnPreparedListener { it.start() }
                            mediaPlayer!!.prepareAsync()
                            // When the clip ends, closeVoice releases the player and puts the card
                            // back to its play frame.
                            mediaPlayer!!.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                                override fun onCompletion(mp: MediaPlayer) {
                                    closeVoice()
                                }
                            })
                        } catch (e: IOException) {
                            // If the data source can't be set, the player is released and the
                            // row's state is reset at once.
                            closeVoice()
                        }

                    } else {
                        closeVoice()
                    }
                }
            })
        } else if (holder is HomeFragmentMiddleViewHolder) {
            // The middle section is given the cast list only on its first bind; later changes to
            // castInfoList don't reach an initialized holder.
            if (!holder.isInitialized) {
                holder.initialize(castInfoList!!)
            }
        } else if (holder is DiaryAdapter.DiaryViewHolder) {
            // Diary rows are taken to follow the header, every cast row and one more row; with 10
            // casts, position 12 maps to diaryInfoList[0].
            val pos = position - castInfoList!!.size - 2
            // Reports each bound diary index to the listener.
            diaryListener?.sendPos(pos)
            // 日記注入
            val diaryInfo = diaryInfoList[pos]
            // Click handlers capture this index and its DiaryInfo, so they are rebound on every
            // bind to follow recycling.
            setListener(holder, pos)

            // diary contents
            holder.diaryContents.text = diaryInfo.text
            if (holder.diaryContents.width != 0) {
                textWidth = holder.diaryContents.width
            }
            // cast name
            holder.castName.text = diaryInfo.profileName
            // cast img
            castImg = holder!!.castImg

            val requestOptions = RequestOptions()
            requestOptions.centerCrop()
                .placeholder(R.drawable.def_user_thumb)
                .error(R.drawable.def_user_thumb)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)

            try {
                Glide.with(context)
                    .load(diaryInfo.profileImg)
                    .apply(requestOptions)
                    .into(castImg!!)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            // diary img
            val pathImg = diaryInfo.imgUrl!!.substring(diaryInfo.imgUrl!!.length - 12)
            // Both URLs end in their folder name when a diary has no file; the last 12 characters
            // are exactly "diary_image/", so a matching tail hides the image and anything else
            // shows it.
            if (pathImg != "diary_image/") {
                holder.diaryImg.visibility = View.VISIBLE
                Glide.with(context).load(diaryInfo.imgUrl).into(holder.diaryImg)
            } else {
                holder.diaryImg.visibility = View.GONE
            }
            if (holder.voiceBtn.width != 0) {
                voiceBtnWidth = holder.voiceBtn.width
            }
            // diary voice
            val pathVoice = diaryInfo.voiceUrl!!.substring(diaryInfo.voiceUrl!!.length - 12)
            // Same test for voice, where "diary_voice/" is also 12 characters long.
            if (pathVoice != "diary_voice/") {
                holder.voiceBtn.visibility = View.VISIBLE
            } else {
                holder.voiceBtn.visibility = View.GONE
            }
            // diary delete
            if (diaryInfo.castId != UserDetailInfo.userId) {
                holder.deleteView.visibility = View.INVISIBLE
            } else {
                holder.deleteView.visibility = View.VISIBLE
            }
            // posted date
            holder.postedDate.text = diaryInfo.postedDate

            val regex = Regex(",")
            // Splitting ",a,b" gives ["", "a", "b"]; trailing empty entries are dropped, so ""
            // gives an empty list.
            val arrayUserId = diaryInfo.likedBy!!.split(regex, 0).dropLastWhile { it.isEmpty() }

            // One is subtracted for the leading empty entry, so ",a,b" shows 2 likes; an empty
            // list gives -1, which is raised to 0.
            holder.likeCnt.text = (arrayUserId.size - 1).coerceAtLeast(0).toString()
            // user likes
            if (holder.likeCnt.text == null ||
                !(holder.likeCnt.text == "0" ||
                        (UserDetailInfo.userId != null && UserDetailInfo.userId != diaryInfo.castId))) {
                // The liked-users button is enabled only when the count isn't "0" and the viewer
                // either has no user id or is the cast who wrote the diary.
                holder.userBtn.isEnabled = true
            } else {
                holder.userBtn.isEnabled = false
            }

            // A viewer already found in likedBy sees the filled heart and can't like the entry
            // again.
            if (arrayUserId.contains(UserDetailInfo.userId)) {
                holder.likeImg.setBackgroundResource(R.drawable.diary_heart_2)
                holder.likeBtn.isEnabled = false
            } else {
                holder.likeImg.setBackgroundResource(R.drawable.diary_heart_1)
                holder.likeBtn.isEnabled = true
            }

            // diary footer spacing
            if (UserDetailInfo.castFlag != null && UserDetailInfo.castFlag == "1") {
                // Only for cast accounts: the footer gets 20dp, and a "footer" entry also gets a
                // fifth of the display's x size; with x = 1080, that adds 216 px.
                val size = android.graphics.Point()
                val wm = context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                wm.defaultDisplay.getSize(size)
                val height = size.x
                val margin20 = DiaryAdapter.convertDp2Px(20.0f, context).toInt()
                val convertSize = if (diaryInfo.diaryType == "footer") margin20 + height / 5 else margin20

                val layoutParam = holder.footerView.layoutParams
                layoutParam.height = convertSize
                holder.footerView.layoutParams = layoutParam
            }

            // animation voice btn
            var drawable = holder.voiceBtn.background as AnimationDrawable
            // Same two-frame toggle as on cast cards, driven by the diary model's isPlaying.
            if (diaryInfo.isPlaying) {
                drawable.selectDrawable(1)  // pause button
            } else {
                drawable.selectDrawable(0)  // play button
            }
            drawable.stop()

        } else if (holder is HomeFragmentBottomViewHolder) {
            if (!holder.isInitialized) {
                holder.initialize()
            }
        }
    }

    /**
     * The int held by each RecyclerState type is handed to onCreateViewHolder, which turns it back
     * with RecyclerType.fromInt.
     */
    override fun getItemViewType(position: Int): Int {
        return states[position].type.int
    }

    override fun getItemCount(): Int {
        return states.size
    }

    /**
     * Disconnects and cleans up the MediaPlayer when used.
     */
    fun closeVoice() {
        if (mediaPlayer != null) {
            mediaPlayer!!.release()
            mediaPlayer = null
        }

        // change back to play btn
        if (posCast != -1) {
            // The model flag is cleared as well, so a row that was recycled while playing rebinds
            // showing the play frame.
            castInfoList!![posCast].isPlaying = false

            val d = playingCastViewHolder?.playImage?.background as AnimationDrawable
            d.selectDrawable(0)
            d.stop()
        }
        // Both the cast and diary branches are checked, since either kind of row may own the
        // current clip.
        if (posDiary != -1) {
            diaryInfoList[posDiary].isPlaying = false
            // change back to play btn
            val d = playingDiaryViewHolder?.voiceBtn?.background as AnimationDrawable
            d.selectDrawable(0)
            d.stop()
        }

        playingCastViewHolder = null
        playingDiaryViewHolder = null

        // Resetting both indices to -1 means the next tap on any row counts as a new clip.
        posCast = -1
        posDiary = -1
    }

    // Toggles the online icons between the call-ready and standby images every second
    fun switchTelIcon() {
        // Each call flips the phase and then repaints only the holders whose status is Active.
        telIconAnim = !telIconAnim

        for (holder in mTelIconImageViews) {
            if (holder.isOnline == Flags.UserLoginFlags.Active.value) {
                holder.onOffLine!!.visibility = View.VISIBLE

                if (telIconAnim) {
                    // call ready
                    holder.onOffLine!!.setImageResource(R.drawable.top_tel_ok_icon)
                } else {
                    // standby
                    holder.onOffLine!!.setImageResource(R.drawable.top_taiki_icon)
                }
            }
        }

        // The method posts itself again after 1000 ms, so a single call keeps the loop running
        // until stopTimers removes the callbacks.
        telIconHandler.postDelayed(Runnable {
            switchTelIcon()
        }, 1000) // 1000ms = 1sec
    }

    // Ends the icon loop and the banner timers when the home screen is destroyed
    fun stopTimers() {
        // Passing null removes every pending callback on this handler, which ends the icon loop.
        telIconHandler.removeCallbacksAndMessages(null)
        // Runs the bannerStopScroll of every header and middle holder created so far.
        bannerStops.forEach { it() }
    }

    /**
     * Implemented by the host to open a cast's profile from the id passed in.
     */
    interface ClickListener {
        fun callbackClick(id: String?)
    }
    fun setListener(listener: ClickListener) {
        this.listener = listener
    }

    /**
     * position here is already a diaryInfoList index, not an adapter position.
     */
    private fun setListener(holder: DiaryAdapter.DiaryViewHolder, position: Int) {
        val diaryInfo = diaryInfoList[position]
        // user profile img click
        holder.castImg.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                diaryListener!!.callbackClickImg(diaryInfo.castId)
            }
        })

        // user btn click
        holder.userBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Opens the list of users who liked the diary, keyed by its diaryId extra.
                var intent = Intent(context, LikeUserActivity::class.java)
                intent.putExtra("diaryId", diaryInfo.diaryId)
                context.startActivity(intent)
            }
        })
        // like btn click
        holder.likeBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val regex = Regex(",")
                val arrayUserId = diaryInfo.likedBy!!.split(regex, 0).dropLastWhile { it.isEmpty() }

                // The like list is parsed again at click time, so a like made after the last bind
                // is still seen.
                if (!arrayUserId.contains(UserDetailInfo.userId)) {
                    holder.likeImg.setBackgroundResource(R.drawable.diary_heart_2)
                    // The screen updates at once, before the request finishes: a count showing "2"
                    // becomes "3".
                    holder.likeCnt.text = ((holder.likeCnt.text as String).toInt() + 1).toString()
                    holder.likeBtn.isEnabled = false
                    // The id is appended after a comma, keeping the leading-comma form that the
                    // count at bind time subtracts for.
                    diaryInfo.likedBy = diaryInfo.likedBy + "," + UserDetailInfo.userId

                    // The updated likedBy string is sent along with the diary and user ids.
                    var likeTask = DiaryUtil.SetLikeTask()
                    likeTask.execute(diaryInfo.diaryId, diaryInfo.likedBy, UserDetailInfo.userId)
                }
            }
        })
        holder.voiceBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // change button to pause
                if (posDiary != position) {
                    // Same toggle as on cast cards: tapping another diary stops the current clip
                    // first, and tapping the playing diary only stops it.
                    closeVoice()
                    val d = holder.voiceBtn.background as AnimationDrawable
                    d.selectDrawable(1)
                    d.stop()

                    // Recorded so closeVoice can find this holder and set its icon back to play.
                    playingDiaryViewHolder = holder
                    posDiary = position
                    diaryInfo.isPlaying = true

                    val finalUrl = diaryInfo.voiceUrl
                    mediaPlayer = MediaPlayer()
                    try {
                        // The voice URL is read with !!, so a diary bound with a null voiceUrl
                        // fails here instead of playing.
                        mediaPlayer!!.setDataSource(finalUrl!!)
                        mediaPlayer!!.setOnPreparedListener { it.start() }
                        mediaPlayer!!.prepareAsync()
                        mediaPlayer!!.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                            override fun onCompletion(mp: MediaPlayer) {
                                closeVoice()
                            }
                        })
                    } catch (e: IOException) {
                        closeVoice()
                    }
                } else {
                    closeVoice()
                }
            }
        })
    }

    /**
     * Gets the bound diary index through sendPos and handles taps on a diary's author image.
     */
    fun setDiaryListener(listener: DiaryAdapter.PosListener) {
        this.diaryListener = listener
    }
}

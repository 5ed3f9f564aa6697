/*
 * Binds DiaryInfo items to rows inflated from top_diary_item for a ListView, reusing each row's
 * ViewHolder through the view tag. getView sizes the diary image and voice button from whether
 * each URL points at an attachment, loads pictures with Glide, fills in the like count and heart,
 * and passes each button tap to the parent ListView through performItemClick, using the button's
 * resource id as the item id so the list's listener can tell the taps apart. Voice playback is
 * coordinated across rows by the pos field, MediaManager and resetAnim. The cast and diary ids in
 * the companion object are shared by every adapter instance.
 */
package jp.ne.telronor.voice.adapter

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.info.DiaryInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.ui.manager.MediaManager
import jp.ne.telronor.voice.utils.afterMeasured

class DiaryInfoAdapter : ArrayAdapter<DiaryInfo> {
    /**
     * Collects every voice-button AnimationDrawable passed to resetAnim, so all of them can be
     * rewound at once; entries are only ever added.
     */
    internal var mAnimationDrawables: MutableList<AnimationDrawable> = mutableListOf()
    internal val posList = mutableListOf<Int>()
    /**
     * Position of the row whose voice is playing, or -1 when none is; the playback completion
     * callback sets it back to -1.
     */
    private var pos = -1
    private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    internal var prePos = 0
    /**
     * Holds the profile image view of the row bound most recently, since each getView call
     * overwrites it.
     */
    private var castImg: ImageView? = null

    constructor(context: Context) : super(context, 0)

    constructor(context: Context, resource: Int) : super(context, resource)

    constructor(context: Context, resource: Int, textViewResourceId: Int) : super(context, resource, textViewResourceId)

    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: MutableList<DiaryInfo>) : super(context, resource, textViewResourceId, objects)

    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: Array<DiaryInfo>) : super(context, resource, textViewResourceId, objects)

    constructor(context: Context, resource: Int, objects: MutableList<DiaryInfo>) : super(context, resource, objects)

    constructor(context: Context, resource: Int, objects: Array<DiaryInfo>) : super(context, resource, objects)



    /**
     * Looks up a row's child views once, when the row is inflated, so recycled rows skip
     * findViewById.
     */
    class ViewHolder(view: View) {
        var castName: TextView = view.findViewById(R.id.cast_name)
        var castImg: ImageView = view.findViewById(R.id.prof_img)
        var diaryImg: ImageView = view.findViewById(R.id.diary_img)
        var diaryContents: TextView = view.findViewById(R.id.diary_content)
        var deleteBtn: Button = view.findViewById(R.id.delete_btn)
        var voiceBtn: ImageView = view.findViewById(R.id.voice)
        var likeBtn: Button = view.findViewById(R.id.like_btn)
        var likeCnt: TextView = view.findViewById(R.id.cnt_txt)
        var likeImg: ImageView = view.findViewById(R.id.like_img)
        var userBtn: Button = view.findViewById(R.id.user_btn)
        var postedDate: TextView = view.findViewById(R.id.posted_date)
        var deleteView: FrameLayout = view.findViewById(R.id.delete_view)
        var allView: LinearLayout = view.findViewById(R.id.all_view)

    }

    /**
     * These values are static, so they are shared across all instances. castId is written just
     * before the profile-image tap is passed on, so the ListView's item-click handler can read it.
     */
    companion object {
        var diaryId: String? = null
        var castId: String? = null
    }

    fun setDiaryId(diaryId: String) {
        DiaryInfoAdapter.diaryId = diaryId
    }

    private fun setCastId(castId: String?) {
        DiaryInfoAdapter.castId = castId
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        val view: View
        // Starts at 700 and adds the attachment heights, but it is only used in the height log
        // below.
        var dateDisplay = 700
        val diaryInfo = this.getItem(position) as DiaryInfo


        if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            view = inflater.inflate(R.layout.top_diary_item, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
            view = convertView
        }

        // A URL ending in the bare directory name means nothing was attached
        val voiceStr: String = diaryInfo!!.voiceUrl!!.substring(diaryInfo!!.voiceUrl!!.length-12)
        // Both take the last 12 characters, which is exactly the length of "diary_image/" and
        // "diary_voice/". A URL shorter than 12 characters throws here.
        val imgStr: String = diaryInfo!!.imgUrl!!.substring(diaryInfo!!.imgUrl!!.length-12)

        val voiceBtnHeight = holder.voiceBtn.layoutParams
        val diaryImgHeight = holder.diaryImg.layoutParams

        if (imgStr != "diary_image/") {
            dateDisplay += holder.diaryImg.height
            // Height copies the current width to keep the image square; a view not yet laid out
            // reports a width of 0, so the height is set again once the row is measured.
            diaryImgHeight.height = holder.diaryImg.width
            if (holder.diaryImg.width == 0) view.afterMeasured { diaryImgHeight.height = holder.diaryImg.width; holder.diaryImg.layoutParams = diaryImgHeight }
        } else {
            // A zero height collapses the image area when the diary has no picture, including on a
            // recycled row that showed one before.
            diaryImgHeight.height = 0
        }

        if (voiceStr != "diary_voice/") {
            dateDisplay += holder.voiceBtn.width / 8
            // The voice button is given one eighth of its width as height: for example, a 640 px
            // wide button gets 80 px.
            voiceBtnHeight.height = holder.voiceBtn.width / 8
            voiceBtnHeight.height = holder.voiceBtn.width / 8
            if (holder.voiceBtn.width == 0) view.afterMeasured { voiceBtnHeight.height = holder.voiceBtn.width / 8; holder.voiceBtn.layoutParams = voiceBtnHeight }
        } else {
            voiceBtnHeight.height = 0
        }

        // The changed layout params are assigned again so the new heights are applied to the
        // views.
        holder.voiceBtn.layoutParams = voiceBtnHeight
        holder.diaryImg.layoutParams = diaryImgHeight

        Log.i("height: ", (dateDisplay + holder.diaryContents.height).toString())

        Log.i("position", position.toString())

        // Resets the row root to full width and wrap-content height, so the row grows or shrinks
        // with the sized children.
        val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        holder.allView.layoutParams = params

        holder.castName.text = diaryInfo!!.profileName
        this.castImg = holder.castImg

        try {
            val opt: RequestOptions = RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.def_user_thumb)
                    .error(R.drawable.def_user_thumb)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH)

            // Shows the profile picture center-cropped, with the default thumbnail while loading
            // or when loading fails, cached on disk at high priority.
            Glide.with(context)
                    .load(diaryInfo!!.profileImg)
                    .apply(opt)
                    .into(this.castImg!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Makes the profile image square the same way as the diary image, and sets it again after
        // measuring if the width is still 0.
        val castImgHeight: ViewGroup.LayoutParams = this.castImg!!.layoutParams
        castImgHeight.height = holder.castImg.width
        holder.castImg.layoutParams = castImgHeight
        if (holder.castImg.width == 0) view.afterMeasured { castImgHeight.height = holder.castImg.width; holder.castImg.layoutParams = castImgHeight }

        try {
            // Loads the diary picture without options; when there is no attachment, the view
            // already has zero height.
            Glide.with(context)
                    .load(diaryInfo.imgUrl)
                    .into(holder.diaryImg)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        holder.postedDate.text = diaryInfo.postedDate

        // likedBy is a comma-separated list of user ids with trailing empty entries dropped. The
        // count is size minus one, never below 0: for example, ",a,b" splits into three entries
        // and shows 2.
        val likeSplit = diaryInfo.likedBy!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }

        holder.likeCnt.text = (likeSplit.size - 1).coerceAtLeast(0).toString()

        // A filled heart shows that the current user's id is in the list.
        if (likeSplit.contains(UserDetailInfo.userId)) {
            holder.likeImg.setBackgroundResource(R.drawable.diary_heart_2)
        } else {
            holder.likeImg.setBackgroundResource(R.drawable.diary_heart_1)
        }

        holder.diaryContents.text = diaryInfo.text

        // Only the author of the diary sees the delete area; INVISIBLE keeps its space in the
        // layout.
        if (diaryInfo.castId != UserDetailInfo.userId) {
            holder.deleteView.visibility = View.INVISIBLE
        } else {
            holder.deleteView.visibility = View.VISIBLE
        }

        // The user button is disabled whenever the shown count is "0".
        if (holder.likeCnt.text == "0") {
            holder.userBtn.isEnabled = false
        } else {
            holder.userBtn.isEnabled = true
        }

        Log.i("position", position.toString())

        // The cast id is stored before the click is passed on, so the handler already sees it.
        holder.castImg.setOnClickListener { view ->
            setCastId(diaryInfo.castId)
            (parent as ListView).performItemClick(view, position, R.id.prof_img.toLong())
        }

        holder.deleteBtn.setOnClickListener { view -> (parent as ListView).performItemClick(view, position, R.id.delete_btn.toLong()) }

        holder.userBtn.setOnClickListener { view -> (parent as ListView).performItemClick(view, position, R.id.user_btn.toLong()) }

        // Adds a like only if the current user's id is not in likedBy. The heart and the count are
        // updated here before the click is passed on.
        holder.likeBtn.setOnClickListener { view ->
            val likeArray = diaryInfo.likedBy!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }

            if (!likeArray.contains(UserDetailInfo.userId)) {
                holder.likeImg.setBackgroundResource(R.drawable.diary_heart_2)
                // The shown count text is parsed and incremented: for example, "2" becomes "3".
                holder.likeCnt.text = ((holder.likeCnt.text as String).toInt() + 1).toString()
                (parent as ListView).performItemClick(view, position, R.id.like_btn.toLong())
            }
        }

        // Every registered animation is rewound first. Tapping the row that is playing stops and
        // releases the sound. Any other tap releases the current sound, records this position and
        // plays this row's voice URL.
        holder.voiceBtn.setOnClickListener {
            val animationDrawable = holder.voiceBtn.background as AnimationDrawable
            resetAnim(animationDrawable)
            animationDrawable.selectDrawable(1)
            animationDrawable.stop()
            // Only a second tap on the row already marked in pos can toggle playback off.
            if (pos == position) {
                if (diaryInfo.isPlaying) {
                    diaryInfo.isPlaying = false
                    MediaManager.release()
                    animationDrawable.stop()
                    animationDrawable.selectDrawable(0)
                    return@setOnClickListener
                } else {
                    diaryInfo.isPlaying = true

                }
            }
            pos = position
            diaryInfo.isPlaying = true
            MediaManager.release()
            diaryInfo.voiceUrl
            print(diaryInfo.voiceUrl)
            // When the sound finishes, the callback rewinds this button's animation, clears pos
            // and releases the player.
            MediaManager.playSound(diaryInfo.voiceUrl!!) {
                animationDrawable.selectDrawable(0)
                animationDrawable.stop()
                pos = -1
                MediaManager.release()
            }
        }


        return view
    }


    /**
     * Registers the drawable once, then sets every registered drawable to frame 0 and stops it, so
     * no other row's voice button keeps animating.
     */
    internal fun resetAnim(animationDrawable: AnimationDrawable) {
        if (!mAnimationDrawables.contains(animationDrawable))
            mAnimationDrawables.add(animationDrawable)
        for (a in mAnimationDrawables) {
            a.selectDrawable(0)
            a.stop()
        }
    }
}

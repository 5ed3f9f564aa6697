/*
 * Shows a list of diary posts in a RecyclerView and plays each post's voice clip with a single
 * MediaPlayer that the adapter owns. Each bind fills a row from a DiaryInfo, decides which of the
 * image, voice, delete and liked-users controls are shown or enabled, and wires click handlers
 * through setListener. The field pos and each DiaryInfo.isPlaying flag together record which row
 * is playing, and rebinding a row redraws its voice icon from that flag. Events go out through
 * PosListener, which setListener(PosListener) must install before rows are bound or tapped.
 */
package jp.ne.telronor.voice.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import java.io.IOException

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.info.DiaryInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.ui.activity.LikeUserActivity
import jp.ne.telronor.voice.ui.manager.MediaManager
import jp.ne.telronor.voice.utils.DiaryUtil

/**
 * The list is the adapter's own data: like and play state are written back into its DiaryInfo
 * objects, and a successful delete removes an item from it.
 */
class DiaryAdapter(private val list: List<DiaryInfo>) :
    RecyclerView.Adapter<DiaryAdapter.DiaryViewHolder>() {

    private var context: Context? = null
    /**
     * Created on each voice tap and released before the next one, so at most one clip is held at a
     * time.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Adapter index of the row whose clip is playing, or -1 when none is.
     */
    private var pos = -1
    private var listener: PosListener? = null
    /**
     * Only the most recently bound holder, so closeVoice can reset just that row's icon directly.
     */
    private var viewHolder: DiaryViewHolder? = null
    private var castImg: ImageView? = null
    private var parent: ViewGroup? = null
    private var textWidth: Int = 0
    private var voiceBtnWidth: Int = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiaryViewHolder {
        // Kept from the parent for Glide loads, the footer sizing, dialogs and starting activities
        // from click handlers.
        context = parent.context
        this.parent = parent
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.top_diary_item, parent, false)
        return DiaryViewHolder(view)
    }

    override fun onBindViewHolder(holder: DiaryViewHolder, position: Int) {
        listener?.sendPos(position)
        viewHolder = holder
        val diary = list[position]
        setListener(holder, position)
        holder.diaryContents.text = diary.text
        // The width is still 0 before the first layout pass, so only a measured width replaces the
        // stored value.
        if (holder.diaryContents.width != 0) {
            textWidth = holder.diaryContents.width
        }
        holder.castName.text = diary.profileName
        castImg = holder.castImg
        // Glide shows the default thumbnail while the profile image loads and also when it fails.
        val options = RequestOptions()
            .centerCrop()
            .placeholder(R.drawable.def_user_thumb)
            .error(R.drawable.def_user_thumb)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .priority(Priority.HIGH)
        try {
            Glide.with(context!!)
                .load(diary.profileImg)
                .apply(options)
                .into(
                    castImg!!
                )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // 画像の貼り付け
        if (diary.imgUrl!!.substring(diary.imgUrl!!.length - 12) != "diary_image/") {
            // The URL counts as having no image when its last 12 characters are exactly the folder
            // name diary_image/ with no file after it; the voice URL below is checked the same
            // way.
            holder.diaryImg.visibility = View.VISIBLE
            Glide.with(context!!)
                .load(diary.imgUrl)
                .into(holder.diaryImg)
        } else {
            holder.diaryImg.visibility = View.GONE
        }
        if (holder.voiceBtn.width != 0) {
            voiceBtnWidth = holder.voiceBtn.width
        }
        // 音声の貼り付け
        if (diary.voiceUrl!!.substring(diary.voiceUrl!!.length - 12) != "diary_voice/") {
            holder.voiceBtn.visibility = View.VISIBLE
        } else {
            holder.voiceBtn.visibility = View.GONE
        }
        // 日記の投稿人と消す人が一緒ならば消せる
        if (diary.castId != UserDetailInfo.userId) {
            // INVISIBLE rather than GONE keeps the delete area's space in the layout for other
            // users' posts.
            holder.deleteView.visibility = View.INVISIBLE
        } else {
            holder.deleteView.visibility = View.VISIBLE
        }
        // 日記を投稿した時間を表示
        holder.postedDate.text = diary.postedDate
        // いいね機能
        val likedArr = diary.likedBy!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // いいねの数をセット
        holder.likeCnt.text = (likedArr.size - 1).coerceAtLeast(0).toString()
        // likedBy is a comma list with trailing empty entries dropped, and the shown count is its
        // size minus one. For example ",u1,u2" splits into three entries, so the count is 2, and
        // an empty string gives no entries, so the count is clamped to 0.
        if (likedArr.contains(UserDetailInfo.userId)) {
            // すでにいいねがあればボタンをタップできないようにする
            holder.likeImg.setBackgroundResource(R.drawable.diary_heart_2)
            holder.likeBtn.isEnabled = false
        } else {
            holder.likeImg.setBackgroundResource(R.drawable.diary_heart_1)
            holder.likeBtn.isEnabled = true
        }
        // いいねが0件か、自分の日記でなければいいねしたユーザーの一覧を見られない
        if (holder.likeCnt.text != null) {
            // The liked-users list opens only when there is at least one like and the signed-in
            // user wrote the post; a null userId skips the ownership test.
            if (holder.likeCnt.text == "0" || (UserDetailInfo.userId != null && UserDetailInfo.userId != diary.castId)) {
                holder.userBtn.isEnabled = false
            } else {
                holder.userBtn.isEnabled = true
            }
        } else {
            holder.userBtn.isEnabled = true
        }
        // キャストならばフッターの高さを調整する
        if (UserDetailInfo.castFlag != null && UserDetailInfo.castFlag == "1") {
            // Footer height is 20dp in pixels, plus a fifth of the screen width for a "footer"
            // row. At density 3 on a 1080-pixel-wide screen that gives 60 + 216 = 276 px.
            val point = Point()
            val windowManager = context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.defaultDisplay.getSize(point)
            val width = point.x
            var footerHeight = convertDp2Px(20f, context!!).toInt()
            if (diary.diaryType == "footer") {
                footerHeight += width / 5
            }
            val layoutParams = holder.footerView.layoutParams
            layoutParams.height = footerHeight
            holder.footerView.layoutParams = layoutParams
        }
        // Holders are recycled, so the voice icon is always reset from the item's flag rather than
        // left from an earlier row.
        if (diary.isPlaying) {
            holder.voiceBtn.setBackgroundResource(R.drawable.diary_voice_playing)
        } else {
            holder.voiceBtn.setBackgroundResource(R.drawable.diary_voice)
        }

    }

    internal fun releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer!!.release()
            mediaPlayer = null
        }
    }

    /**
     * Stops playback from outside the adapter and clears every item's playing flag, so rows bound
     * later show the idle icon.
     */
    fun closeVoice() {
        releaseMediaPlayer()
        listener!!.sendVoiceClick(false)
        for (diary in list) {
            diary.isPlaying = false
        }
        if (viewHolder != null) viewHolder!!.voiceBtn.setBackgroundResource(R.drawable.diary_voice)
        pos = -1
    }

    override fun getItemCount(): Int {
        return list.size
    }

    private fun setListener(holder: DiaryViewHolder, position: Int) {
        val diary = list[position]
        // The handlers capture the diary and position at bind time, so they act on the item this
        // row showed when it was last bound.
        holder.castImg.setOnClickListener { listener!!.callbackClickImg(diary.castId) }
        // 日記を消す
        holder.deleteBtn.setOnClickListener {
            val diaryUtil = DiaryUtil()
            diaryUtil.setOnCallBack(object : DiaryUtil.CallBackTask() {
                override fun CallBack(result: String) {
                    super.CallBack(result)
                    // Only the exact result "success" removes the row from the list; the listener
                    // is then told which position to remove from the view.
                    if (result == "success") {
                        (list as MutableList<DiaryInfo>).removeAt(position)
                        listener!!.sendDeleteClick(position)
                    }
                }
            })
            diaryUtil.showDeleteAlertDialog(context!!, diary.diaryId!!, holder)

        }
        // いいねしたユーザーの一覧へ行く
        holder.userBtn.setOnClickListener {
            val intent = Intent(context, LikeUserActivity::class.java)
            intent.putExtra("diaryId", diary.diaryId)
            context!!.startActivity(intent)
        }
        // いいね機能
        holder.likeBtn.setOnClickListener {
            val likedArr = diary.likedBy!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            // A user already in likedBy cannot like again. Otherwise the icon, count and button
            // change at once, before the task is run.
            if (!likedArr.contains(UserDetailInfo.userId)) {
                holder.likeImg.setBackgroundResource(R.drawable.diary_heart_2)
                holder.likeCnt.text = (Integer.parseInt(holder.likeCnt.text as String) + 1).toString()// いいねの数を増やす
                holder.likeBtn.isEnabled = false
                // Appending ",id" keeps the same comma format that the bind code splits and
                // counts.
                diary.likedBy = diary.likedBy + "," + UserDetailInfo.userId
                val info = DiaryUtil.SetLikeTask()
                info.execute(diary.diaryId, diary.likedBy, UserDetailInfo.userId)
            }
        }
        // 音声再生
        holder.voiceBtn.setOnClickListener {
            listener!!.sendVoiceClick(true)
            releaseMediaPlayer()
            // Marks the previously playing row idle and rebinds it so its icon updates.
            if (pos != -1) {
                list[pos].isPlaying = false
                notifyItemChanged(pos)
            }
            // A tap on a different row starts its clip, while a second tap on the playing row only
            // stops it.
            if (pos != position) {
                pos = position
                diary.isPlaying = true
                holder.voiceBtn.setBackgroundResource(R.drawable.diary_voice_playing)
                val voicePath = diary.voiceUrl
                mediaPlayer = MediaPlayer()
                try {
                    mediaPlayer!!.setDataSource(voicePath!!)
                    // prepareAsync() returns at once, and start() follows when the source is ready.
                    mediaPlayer!!.setOnPreparedListener { it.start() }
                    mediaPlayer!!.prepareAsync()
                    // When the clip finishes, the row and pos go back to idle and the player is
                    // freed, as on a data-source error below.
                    mediaPlayer!!.setOnCompletionListener { mp ->
                        listener!!.sendVoiceClick(false)
                        diary.isPlaying = false
                        holder.voiceBtn.setBackgroundResource(R.drawable.diary_voice)
                        pos = -1
                        releaseMediaPlayer()
                    }
                } catch (e: IOException) {
                    listener!!.sendVoiceClick(false)
                    diary.isPlaying = false
                    holder.voiceBtn.setBackgroundResource(R.drawable.diary_voice)
                    pos = -1
                    releaseMediaPlayer()
                }
            } else {
                // The adapter's own player was already released above, so this branch only resets
                // the row's state and icon.
                diary.isPlaying = false
                MediaManager.release()
                holder.voiceBtn.setBackgroundResource(R.drawable.diary_voice)
                pos = -1
            }
        }
    }

    fun setListener(listener: PosListener) {
        this.listener = listener
    }

    class DiaryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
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
        var allView: ConstraintLayout = view.findViewById(R.id.all_view)
        var footerView: View = view.findViewById(R.id.footer)
        var diaryItem: LinearLayout = view.findViewById(R.id.diary_item)
    }

    /**
     * sendVoiceClick(true) is sent when a voice tap starts, and false when playback ends, fails or
     * is closed.
     */
    interface PosListener {
        fun sendPos(pos: Int)
        fun callbackClickImg(id: String?)
        fun sendVoiceClick(stop: Boolean)
        fun sendDeleteClick(pos: Int)
    }

    companion object {

        /**
         * Multiplies by the display density. For example 20dp at density 2.0 gives 40 px.
         */
        fun convertDp2Px(dp: Float, context: Context): Float {
            val resources = context.resources
            val metrics = resources.displayMetrics
            return dp * metrics.density
        }
    }
}

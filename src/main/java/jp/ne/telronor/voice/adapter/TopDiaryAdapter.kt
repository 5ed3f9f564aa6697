/*
 * Binds diary entries to rows of a list that show the poster's thumbnail, text, optional image and
 * voice button, the like count and heart, and a delete area. getView reuses or inflates a row,
 * reports the bound position to the listener, then sizes each part by hand and adds up those
 * heights to set the row's total height. setListener attaches click handlers for opening a
 * profile, listing the users who liked the entry, liking it, and playing its voice. The voice
 * handlers share the adapter-wide pos field and the drawables list that resetAnim keeps, so only
 * one row's animation is shown running at a time.
 */
package jp.ne.telronor.voice.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.info.DiaryInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.GoProfileTask
import jp.ne.telronor.voice.ui.activity.LikeUserActivity
import jp.ne.telronor.voice.ui.manager.MediaManager
import jp.ne.telronor.voice.utils.DiaryUtil

/**
 * Only the single-argument constructor stores the context in mContext; the other constructors pass
 * their arguments straight to ArrayAdapter.
 */
class TopDiaryAdapter : ArrayAdapter<DiaryInfo> {

    private var mContext: Context? = null

    constructor(context: Context) : super(context, 0) {
        mContext = context
    }

    constructor(context: Context, resource: Int) : super(context, resource) {}

    constructor(context: Context, resource: Int, textViewResourceId: Int) : super(
        context,
        resource,
        textViewResourceId
    ) {
    }

    constructor(
        context: Context, resource: Int,
        textViewResourceId: Int, objects: Array<DiaryInfo>
    ) : super(context, resource, textViewResourceId, objects) {
    }

    constructor(context: Context, resource: Int, objects: Array<DiaryInfo>) : super(
        context,
        resource,
        objects
    ) {
    }

    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: List<DiaryInfo>) : super(
        context,
        resource,
        textViewResourceId,
        objects
    )

    constructor(context: Context, resource: Int, objects: List<DiaryInfo>) : super(context, resource, objects)

    /**
     * Set through the public setListener(listener) overload; while it is null, getView reports no
     * positions.
     */
    private var listener: DiaryAdapter.PosListener? = null

    /**
     * Last non-zero width measured for a thumbnail, kept across rows because freshly inflated
     * views report width 0 until they are laid out.
     */
    private var profImgWidth: Int = 0
    private var diaryImgWidth: Int = 0
    private var castImg: ImageView? = null
    /**
     * Position of the row whose voice was last started; -1 means none, and the playback completion
     * callback sets it back to -1.
     */
    private var pos: Int = -1

    /**
     * Every distinct voice-button animation seen so far, so that resetAnim can rewind all of them
     * before one starts.
     */
    internal var mAnimationDrawables: MutableList<AnimationDrawable> = ArrayList()

    /**
     * Caches the row's child views so that a recycled row skips findViewById; it is stored in the
     * row view's tag.
     */
    class TopDiaryViewHolder constructor(view: View) {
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
        var footerView: View = view.findViewById(R.id.footer)
        var diaryItem: LinearLayout = view.findViewById(R.id.diary_item)
    }

    override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
        var view = view

        val holder: TopDiaryViewHolder

        // A null view means there is no row to recycle, so one is inflated and given a new holder;
        // otherwise the holder comes from the tag.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.top_diary_item, viewGroup, false)
            holder = TopDiaryViewHolder(view)
            view!!.tag = holder
        } else {
            holder = view.tag as TopDiaryViewHolder
        }

        //表示位置を通知する
        listener?.sendPos(i)

        val recyclerObject = getItem(i)

        //各項目をセットしていく
        holder.diaryContents.text = recyclerObject!!.text
        holder.castName.text = recyclerObject.profileName
        castImg = holder.castImg

        //画像を描画する
        try {
            Glide.with(context).load(recyclerObject.profileImg)
                .apply(
                    RequestOptions()
                        .centerCrop()
                        .placeholder(R.drawable.def_user_thumb)
                        .error(R.drawable.def_user_thumb)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .priority(Priority.HIGH)
                ).into(castImg!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The thumbnail height is set to the cached width so it shows as a square; it stays 0
        // until some thumbnail has been laid out.
        val castLayoutParms = castImg!!.layoutParams
        if (holder.castImg.width != 0) profImgWidth = holder.castImg.width
        castLayoutParms.height = profImgWidth
        holder.castImg.layoutParams = castLayoutParms

        // imgAfterH collects the heights of the parts below the text, starting with half the
        // thumbnail width, e.g. 100 for a 200px thumbnail.
        var imgAfterH = profImgWidth / 2

        //画像を描画する
        Glide.with(context).load(recyclerObject.imgUrl)
            .into(holder.diaryImg)

        val diaryImgParm = holder.diaryImg.layoutParams

        // A URL whose last 12 characters are the bare folder "diary_image/" carries no file name,
        // so the image is collapsed to height 0, as it is when the view has not been measured yet.
        if (recyclerObject.imgUrl!!.substring(recyclerObject.imgUrl!!.length - 12) == "diary_image/" || holder.diaryImg.width == 0) {
            diaryImgParm.height = 0
        } else {
            diaryImgWidth = holder.diaryImg.width
            imgAfterH += diaryImgWidth
            diaryImgParm.height = diaryImgWidth
        }

        holder.diaryImg.layoutParams = diaryImgParm

        val buttonParm = holder.voiceBtn.layoutParams
        // The voice button follows the same rule with "diary_voice/"; when shown, its height is
        // one eighth of its width, e.g. 400px wide gives 50px.
        if (recyclerObject.voiceUrl!!.substring(recyclerObject.voiceUrl!!.length - 12) == "diary_voice/" || holder.voiceBtn.width == 0) {
            buttonParm.height = 0
        } else {
            imgAfterH += holder.voiceBtn.width / 8
            buttonParm.height = holder.voiceBtn.width / 8
        }
        holder.voiceBtn.layoutParams = buttonParm

        holder.postedDate.text = recyclerObject.postedDate

        // The trailing empty entry is dropped, so "a,b," gives two entries and a count of 1. The
        // count is the number of entries minus one, floored at 0.
        val userList = recyclerObject.likedBy?.split(",".toRegex())?.dropLastWhile({ it.isEmpty() })?.toTypedArray()
        holder.likeCnt.text = (userList!!.size - 1).coerceAtLeast(0).toString()


        // If the current user is already in the list, the filled heart is shown and the like
        // button is disabled so the same user cannot like twice.
        if (userList.toList().indexOf(UserDetailInfo.userId) != -1) {
            holder.likeImg.setBackgroundResource(R.drawable.diary_heart_2)
            holder.likeBtn.isEnabled = false
        } else {
            holder.likeImg.setBackgroundResource(R.drawable.diary_heart_1)
            holder.likeBtn.isEnabled = true
        }

        //キャストの場合はフッターの高さを調整する
        if (UserDetailInfo.castFlag == "1") {
            // At a density of 2.0 the footer is 160px for the "footer" entry and 40px otherwise.
            val foot_size = if(recyclerObject.diaryType == "footer") 80 else 20
            val footerParams = holder.footerView.layoutParams
            footerParams.height = convertDp2Px(foot_size.toFloat(), context).toInt()
            holder.footerView.layoutParams = footerParams
        }

        // Measuring with UNSPECIFIED ignores the row width, so the height covers only explicit
        // line breaks; the estimate below adds height for wrapped lines.
        holder.diaryContents.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))


        val diaryHeight = holder.diaryContents.measuredHeight

        val contentLines = holder.diaryContents.text!!.split("\n".toRegex()).toTypedArray()

        var l_num = 0

        //文字数 / 20 - 改行文字数(全角換算)
        val disC = holder.diaryContents.text.length / 20 - (contentLines.size - 1)

        l_num = if (disC < 0) {
            0
        } else {
            holder.diaryContents.text.length / 20 - (contentLines.size - 1)
        }

        // Each extra line adds 16dp, so one line at a density of 3.0 adds 48px.
        val lineH = (Companion.convertDp2Px(4 + 12.toFloat(), context) * l_num.toFloat()).toInt()

        var allH = diaryHeight + lineH + imgAfterH

        val allViewParms = holder.allView.layoutParams
        // The row is never shorter than 1.1 times the thumbnail width, e.g. 220px for a 200px
        // thumbnail.
        allViewParms.height = if (allH < profImgWidth * 1.1) (profImgWidth * 1.1).toInt() else allH
        holder.allView.layoutParams = allViewParms

        //自分が自分の投稿を見た時だけidが一致してるのでその時だけ使えるようにする
        if (recyclerObject.castId != UserDetailInfo.userId) {
            // INVISIBLE keeps the delete area's space, so rows keep the same layout whether or not
            // the post is the viewer's own.
            holder.deleteView.visibility = View.INVISIBLE
        } else {
            holder.deleteView.visibility = View.VISIBLE
        }

         // The liked-users button is enabled only when the count is not "0" and the current user
         // id equals castId.
         if (holder.likeCnt.text == "0" || UserDetailInfo.userId != recyclerObject.castId) {
            holder.userBtn.isEnabled = false
        } else {
            holder.userBtn.isEnabled = true
        }

        // Listeners are attached again on every bind because the row view may be recycled for a
        // different entry.
        setListener(holder, i)

        return view
    }

    /**
     * The handlers capture the entry at position i when the row is bound, not when it is clicked.
     */
    private fun setListener(holder: TopDiaryViewHolder, i: Int) {
        val recyclerObject = getItem(i)!!


        holder.castImg.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The adapter must be built with an Activity context, or this cast fails.
                val tAct = context as Activity
                GoProfileTask(tAct, "", recyclerObject.castId!!).execute()
            }
        })


        holder.userBtn.setOnClickListener { view ->
            val intent = Intent(context, LikeUserActivity::class.java)
            intent.putExtra("diaryId", recyclerObject.diaryId) //値を指定しつつセット
            getContext()!!.startActivity(intent)
        }

        // The UI is updated before the server task runs: the heart fills, the shown count goes up
        // by one, and the button is disabled.
        holder.likeBtn.setOnClickListener { view ->

            val userList =
                recyclerObject.likedBy!!.split(",".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()

            //まだいいねしていない場合のみ
            if (userList.toList().indexOf(UserDetailInfo.userId) == -1) {

                holder.likeImg.setBackgroundResource(R.drawable.diary_heart_2)
                holder.likeCnt.text = (Integer.parseInt(holder.likeCnt.text as String) + 1).toString()
                holder.likeBtn.isEnabled = false

                //いいね処理
                DiaryUtil.SetLikeTask().execute(recyclerObject.diaryId,
                        recyclerObject.likedBy,
                        UserDetailInfo.userId)
                // The task is given likedBy as it was before the local append; the appended list
                // lets a later bind show the entry as liked.
                recyclerObject.likedBy = (userList.toList() + UserDetailInfo.userId).joinToString(",")
            }
        }

        // The button's background must be an AnimationDrawable. All animations are rewound first,
        // then this one is held on frame 1.
        holder.voiceBtn.setOnClickListener { view ->

            val anim = holder.voiceBtn.background as AnimationDrawable
            resetAnim(anim)
            anim.selectDrawable(1); //1フレーム目で
            anim.stop()               //停止

            //次の再生時にposが同じ場合はストップ
            if (pos == i) {
                //再生中のものを再生しようとしたとき
                if (recyclerObject.isPlaying) { //再生中のものを再生しようとしたとき
                    recyclerObject.isPlaying = false //再生停止 これで辛うじて表示上はとまれるはず
                    MediaManager.release()     //再生しない
                    anim.stop()               //停止
                    anim.selectDrawable(0); //0フレームで
                    return@setOnClickListener
                } else { //再生中以外のときで存在するとき
                    recyclerObject.isPlaying = true //このまま何もせず下の再生処理へ
                }
            }
            // Any other tap releases the current playback and starts this entry. The completion
            // callback returns the animation to frame 0 and clears pos.
            pos = i
            recyclerObject.isPlaying = true
            MediaManager.release()

            MediaManager.playSound(recyclerObject.voiceUrl!!,
                    {
                        anim.selectDrawable(0)
                        anim.stop()
                        pos = -1
                        MediaManager.release()
                    })
        }
    }

    /**
     * アニメーションを初期化する.他のアニメーションを初期位置へ
     * @param ad
     */
    internal fun resetAnim(ad: AnimationDrawable) {
        // Adds each drawable once, then stops every registered drawable on frame 0, including the
        // one just passed in.
        if (!mAnimationDrawables.contains(ad)) {
            mAnimationDrawables.add(ad)
        }
        for (i in mAnimationDrawables.indices) {
            val a = mAnimationDrawables[i]
            a.selectDrawable(0); //0フレームで
            a.stop()
        }
    }

    fun setListener(listener: DiaryAdapter.PosListener) {
        this.listener = listener
    }

    companion object {
        /**
         * Multiplies by the display density, e.g. 16dp at 2.0 gives 32px.
         */
        fun convertDp2Px(dp: Float, context: Context): Float {
            val resources = context.resources
            val metrics = resources.displayMetrics
            return dp * metrics.density
        }
    }

}

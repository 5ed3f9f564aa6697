/*
 * Binds a list of follow/follower entries into rows that show an avatar, a name, an online-state
 * icon, a block button and a follow toggle. onCreateViewHolder captures the parent's context, and
 * onBindViewHolder later uses it for Glide loads, analytics and block dialogs, so binding relies
 * on a holder having been created first. Values from each row are copied into adapter fields and
 * companion fields on every bind and click, so those fields hold whichever row was bound or
 * clicked last. Pressing the follow button sends a follow or unfollow request, flips that item's
 * followState in place, swaps the button image and logs an analytics event.
 */
package jp.ne.telronor.voice.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.analytics.FirebaseAnalytics

import java.util.HashMap

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.FollowfollowerInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.FollowBackgroundTask
import jp.ne.telronor.voice.task.UnFollowTask
import jp.ne.telronor.voice.ui.view.CircleImageView
import jp.ne.telronor.voice.utils.BlockUtil
import jp.ne.telronor.voice.utils.FAUtil
import jp.ne.telronor.voice.utils.Flags

/**
 * Items in list are changed in place: the follow button toggles followState on the bound item.
 */
class FollowFollowerAdapter(val list: List<FollowfollowerInfo>) : RecyclerView.Adapter<FollowFollowerAdapter.FollowFollowerViewHolder>() {


    /**
     * Set in onCreateViewHolder and stays null until the first holder exists; onBindViewHolder
     * dereferences it with !!.
     */
    private var mContext: Context? = null

    private var listener: ClickListener? = null

    private var yourId:String? = null
    private var myId:String? = null
    private var yourName:String? = null
    private var blockList:String? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    private var parent: ViewGroup? = null

    /**
     * A single value shared by all rows, overwritten from followState on each bind and follow
     * click.
     */
    private var isFollowed: Boolean? = false

    fun setListener(listener: ClickListener) {
        this.listener = listener
    }

    class FollowFollowerViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var userImg: CircleImageView = view.findViewById(R.id.follow_cast_img)
        var userState: ImageView = view.findViewById(R.id.user_state)
        var userName: TextView = view.findViewById(R.id.mypage_user_name)
        var followFollower: Button = view.findViewById(R.id.follow_follower_button)
        var blockBtn: Button = view.findViewById(R.id.block_btn_in_follow)
        var starImg: ImageView = view.findViewById(R.id.star_img)
    }

    /**
     * callbackClick receives the tapped avatar's userId and userType; sendPos receives each
     * position as it is bound.
     */
    interface ClickListener {
        fun callbackClick(id: String?, userType: String?)
        fun sendPos(pos: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FollowFollowerViewHolder {
        mContext = parent.context
        this.parent = parent
        val view = LayoutInflater.from(parent.context).inflate(R.layout.follow_follower_item, parent, false)
        return FollowFollowerViewHolder(view)
    }

    override fun onBindViewHolder(holder: FollowFollowerViewHolder, position: Int) {

        // Called on every bind, so rebinds during scrolling report positions again.
        listener?.sendPos(position)

        val info = list[position]


        userType = info.userType

        var url=""
        // imgType picks which server base is prefixed to imgUrl; imgUrl must be non-null for
        // either of these two types.
        if (info.imgType == Flags.ImgType.Default.value) {
            url = ServerConfig.DEF_IMG_URL + info.imgUrl!!
        } else if (info.imgType == Flags.ImgType.Upload.value) {
            url = ServerConfig.UPLOAD_IMG_LINK + info.imgUrl!!
        }

        val options = RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.def_user_thumb)
                .error(R.drawable.def_user_thumb)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)
        // Exceptions thrown while starting the load are caught and printed, so binding continues
        // for the rest of the row.
        try {
            Glide.with(mContext!!).load(url).apply(options).into(holder.userImg)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        holder.userName.text = info.userName

        yourId = info.userId
        myId = UserDetailInfo.userId
        yourName = info.userName
        blockList = UserDetailInfo.blockList ?: ""

        // INVISIBLE hides the block button but keeps its space in the layout.
        if (UserDetailInfo.castFlag != "1") {
            holder.blockBtn.visibility = View.INVISIBLE
        }

        // userId, the viewer's userId and userName must all be non-null here or !! throws;
        // checkBlock chooses between the blocking and block images.
        if (BlockUtil(yourId!!, myId!!, blockList, yourName!!).checkBlock()) {
            holder.blockBtn.setBackgroundResource(R.drawable.chat_list_blocking)
        } else {
            holder.blockBtn.setBackgroundResource(R.drawable.chat_list_for_block)
        }

        // The star is shown only when the viewer's castFlag is "1" and this user's isPurchased is
        // "1".
        if ((UserDetailInfo.castFlag == "1") and (info.isPurchased == "1")) {

            holder.starImg.visibility = View.VISIBLE

            // For example, a coinCnt of 749 gives the purple star and 750 gives the pink one.
            if (info.coinCnt >= 750) {
                holder.starImg.setBackgroundResource(R.drawable.star_pink)
            } else {
                holder.starImg.setBackgroundResource(R.drawable.star_pur)
            }


        } else {
            holder.starImg.visibility = View.GONE
        }


        holder.userImg.setOnClickListener {
            userId = info.userId
            listener?.callbackClick(userId, info.userType)
        }



        when {
            // A null followState matches neither branch, so neither the image nor isFollowed is
            // set for that row.
            info.followState == false -> {
                holder.followFollower.setBackgroundResource(R.drawable.btn_follow4)
                isFollowed = false
            }
            info.followState == true -> {
                holder.followFollower.setBackgroundResource(R.drawable.btn_follow3)
                isFollowed = true
            }
        }

        // Any userState other than Active or Busy, including null, shows the offline icon.
        when(info.userState) {
            Flags.UserLoginFlags.Active.value -> holder.userState.setImageResource(R.drawable.ic_icon_online)
            Flags.UserLoginFlags.Busy.value ->  holder.userState.setImageResource(R.drawable.ic_icon_busy)
            else -> holder.userState.setImageResource(R.drawable.ic_icon_offline)
        }


        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext!!)

        // blockList is read again at click time, so a block change made after binding decides
        // which dialog opens; the clicked view is passed to the dialog.
        holder.blockBtn.setOnClickListener {

            userId = info.userId

            yourId = info.userId
            yourName = info.userName
            blockList = UserDetailInfo.blockList ?: ""

            val blockUtil = BlockUtil(yourId!!, myId!!, blockList, yourName!!)
            if (blockUtil.checkBlock()) {
                blockUtil.showResetBlockAlertDialog(mContext!!, it)
            } else {
                blockUtil.showSetBlockAlertDialog(mContext!!, it)
            }
        }

        // Reading info here matters because isFollowed holds whichever row was bound last, not
        // this one.
        holder.followFollower.setOnClickListener {
            // The follow state of the clicked row decides the action
            isFollowed = info.followState == true
            if (isFollowed!!) {

                // position is the value captured at bind time, so this is the same item as info
                // while the list is unchanged.
                unFollowId = list[position].userId
                val uTemp = HashMap<String, String?>()
                uTemp.put("followers", UserDetailInfo.userId)
                uTemp.put("following", unFollowId)
                // The button and info.followState change right after the task starts, without
                // waiting for a server response.
                UnFollowTask(uTemp).execute(ServerConfig.UN_FOLLOW_URL)
                holder.followFollower.setBackgroundResource(R.drawable.btn_follow4)
                // Writing back into info makes a rebind of this item show the new state.
                info.followState = false
                isFollowed = false

                //Firebaseアナリティクス（フォロー解除）
                val followUnBundle = Bundle()
                // The bundle pairs the viewer's own profile fields with the target's id and name;
                // the follow branch below builds the same fields.
                followUnBundle.putString(FAUtil.EVENT_PARAM.USER_ID, FAUtil.setStr(UserDetailInfo.userId))//me
                followUnBundle.putString(FAUtil.EVENT_PARAM.USER_NAME, FAUtil.setStr(UserDetailInfo.userName))//me
                followUnBundle.putString(FAUtil.EVENT_PARAM.USER_TYPE, FAUtil.setStr(UserDetailInfo.userType))//me
                followUnBundle.putString(FAUtil.EVENT_PARAM.GENDER, FAUtil.setInt(UserDetailInfo.userGender))//me
                followUnBundle.putString(FAUtil.EVENT_PARAM.USER_FEEL, FAUtil.setInt(UserDetailInfo.feelType))//me
                followUnBundle.putString(FAUtil.EVENT_PARAM.TARGET_USER_ID, FAUtil.setStr(unFollowId))//you
                followUnBundle.putString(FAUtil.EVENT_PARAM.TARGET_USER_NAME, FAUtil.setStr(info.userName))//you
                FAUtil.addFAnalyticsEventLog(mFirebaseAnalytics!!, FAUtil.EVENT_NAME.UNFOLLOW, FAUtil.EVENT_DETAIL.UNFOLLOW, followUnBundle)


            } else {

                followId = list[position].userId
                val temp = HashMap<String, String?>()
                // The same keys as unfollow: "followers" is the viewer and "following" is the
                // target.
                temp["followers"] = UserDetailInfo.userId
                temp["following"] = followId
                FollowBackgroundTask(temp).execute(ServerConfig.FOLLOW_URL)
                holder.followFollower.setBackgroundResource(R.drawable.btn_follow3)
                info.followState = true
                isFollowed = true

                //Firebaseアナリティクス（フォロー）
                val followBundle = Bundle()
                followBundle.putString(FAUtil.EVENT_PARAM.USER_ID, FAUtil.setStr(UserDetailInfo.userId))//me
                followBundle.putString(FAUtil.EVENT_PARAM.USER_NAME, FAUtil.setStr(UserDetailInfo.userName))//me
                followBundle.putString(FAUtil.EVENT_PARAM.USER_TYPE, FAUtil.setStr(UserDetailInfo.userType))//me
                followBundle.putString(FAUtil.EVENT_PARAM.GENDER, FAUtil.setInt(UserDetailInfo.userGender))//me
                followBundle.putString(FAUtil.EVENT_PARAM.USER_FEEL, FAUtil.setInt(UserDetailInfo.feelType))//me
                followBundle.putString(FAUtil.EVENT_PARAM.TARGET_USER_ID, FAUtil.setStr(followId))//you
                followBundle.putString(FAUtil.EVENT_PARAM.TARGET_USER_NAME, FAUtil.setStr(info.userName))//you
                FAUtil.addFAnalyticsEventLog(mFirebaseAnalytics!!, FAUtil.EVENT_NAME.FOLLOW, FAUtil.EVENT_DETAIL.FOLLOW, followBundle)


            }

        }

        // The bound position is stored on the button; this adapter does not read it.
        holder.followFollower.tag = position


    }

    override fun getItemCount(): Int {
        return list.size
    }


    /**
     * These fields are shared by every instance of the adapter; the public userId holds the user
     * whose avatar or block button was tapped last.
     */
    companion object {
        var userId: String? = null
        private var unFollowId: String? = null
        private var followId: String? = null
        private val json_string: String?=null
        private var userType: String?=null
    }

}

/*
 * Shows UserListInfo items as user_item rows with a name, a prefixed like count, a profile image
 * loaded through Glide and an optional star badge. The image URL's base depends on the item's
 * image type. When the row's image is tapped, the tap is passed to the parent ListView as an item
 * click, so the list's item-click listener handles image taps as well as row taps. Before passing
 * the tap on, the handler writes the user id into the companion's userId. That field is shared by
 * every instance, so it always holds the last image tapped.
 */
package jp.ne.telronor.voice.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.UserListInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.ui.activity.ChatActivity
import jp.ne.telronor.voice.ui.view.CircleImageView
import jp.ne.telronor.voice.utils.Flags

class LikeUserAdapter : ArrayAdapter<UserListInfo> {
    private var myId: String? = null
    private var status: Int = 0
    var userStatus: String? = null
    var getUserStatusJsonUrl: String? = null
    private var roomId: String? = null
    private var blockList: String? = null
    private var yourId: String? = null


    private var block: List<String>? = null

    constructor(context: Context, resource: Int) : super(context, resource)

    constructor(context: Context, resource: Int, textViewResourceId: Int) : super(context, resource, textViewResourceId)

    constructor(context: Context, resource: Int, objects: Array<UserListInfo>) : super(context, resource, objects)

    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: Array<UserListInfo>) : super(context, resource, textViewResourceId, objects)

    constructor(context: Context, resource: Int, objects: List<UserListInfo>) : super(context, resource, objects)

    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: List<UserListInfo>) : super(context, resource, textViewResourceId, objects)

    constructor(context: Context) : super(context, 0)

    override fun getView(position: Int, contentView: View?, parent: ViewGroup): View {
        var contentView = contentView
        val viewHolder: ViewHolder

        // The ViewHolder caches the four child views so that recycled rows skip findViewById, and
        // the cast in the else branch assumes every row came from this branch.
        if (contentView == null) {
            contentView = LayoutInflater.from(context).inflate(R.layout.user_item, parent, false)
            viewHolder = ViewHolder(contentView)
            contentView!!.tag = viewHolder
        } else {
            viewHolder = contentView.tag as ViewHolder
        }

        val entry = getItem(position) as UserListInfo
        viewHolder.lastSender.text = entry.lastSender
        // timeElapsed must be non-null here, since the !! throws before the row is returned.
        viewHolder.timeElapsed.text = "いいね：" + entry.timeElapsed!!

        // Report the image tap to the ListView as an item click tagged with the row's user
        viewHolder.lastSenderImg.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Stored in the companion object, so the value is shared across adapters and is
                // overwritten by each later tap.
                userId = entry.userId
                // Giving the tapped view this id lets the item-click listener tell an image tap
                // from a plain row tap.
                view.setId(R.id.lastSenderImg)


                // A keyed tag carries the whole entry without replacing the ViewHolder, which sits
                // in the untagged slot of the row root.
                view.setTag(R.id.lastSenderImg, entry)
                // Assumes the adapter is attached to a ListView; any other parent throws
                // ClassCastException here.
                val lw = parent as ListView
                // The resource id is passed in the id argument, so the listener receives
                // R.id.lastSenderImg as the clicked item's id.
                lw.performItemClick(view, position, R.id.lastSenderImg.toLong())
            }
        })

        var imgurl = ""
        // The image type picks the base URL and lastSenderImgUrl is appended. A null
        // lastSenderImgUrl throws at the !!, outside the try below.
        if (entry.imgType == Flags.ImgType.Default.value) {
            imgurl = ServerConfig.DEF_IMG_URL + entry.lastSenderImgUrl!!
        } else if (entry.imgType == Flags.ImgType.Upload.value) {
            imgurl = ServerConfig.UPLOAD_IMG_LINK + entry.lastSenderImgUrl!!
        }

        // Exceptions thrown while setting up the load are only printed, and the row is still
        // returned.
        try {
            // The default thumbnail is shown while loading and on failure. DiskCacheStrategy.ALL
            // caches both the fetched and the cropped image.
            val options = RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.def_user_thumb)
                    .error(R.drawable.def_user_thumb)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH)
            Glide.with(context).load(imgurl).apply(options).into(viewHolder.lastSenderImg)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        yourId = entry.userId
        // The star appears only when castFlag is "1" and the user has purchased. A coinCnt of 750
        // shows the pink star and 749 the purple one. Setting GONE in the else branch clears a
        // star left over on a recycled row.
        if (UserDetailInfo.castFlag == "1" && entry.isPurchased) {
            viewHolder.starImg.visibility = View.VISIBLE
            if (entry.coinCnt >= 750) {
                viewHolder.starImg.setBackgroundResource(R.drawable.star_pink)
            } else {
                viewHolder.starImg.setBackgroundResource(R.drawable.star_pur)
            }
        } else {
            viewHolder.starImg.visibility = View.GONE
        }


        return contentView

    }


    /**
     * Starts ChatActivity with each argument put under its own extra key.
     */
    private fun openChatActivity(lastSenderName: String?, senderImgUrl: String?,
                                 userId: String?, roomId: String?,
                                 userType: String?,
                                 senderImgUrlType: String?, loginStatus: String?) {
        val openActivityIntent = Intent(context, ChatActivity::class.java)
        openActivityIntent.putExtra("lastsendername", lastSenderName)
        openActivityIntent.putExtra("lastsenderimg", senderImgUrl)
        openActivityIntent.putExtra("lastsenderimgtype", senderImgUrlType)
        openActivityIntent.putExtra("lastsenderid", userId)
        openActivityIntent.putExtra("hisroomid", roomId)
        openActivityIntent.putExtra("usertype", userType)
        openActivityIntent.putExtra("userstatus", loginStatus)
        context.startActivity(openActivityIntent)
    }


    class ViewHolder(view: View) {
        var lastSenderImg: CircleImageView = view.findViewById<View>(R.id.lastSenderImg) as CircleImageView
        var lastSender: TextView = view.findViewById<View>(R.id.lastSender) as TextView
        var timeElapsed: TextView = view.findViewById<View>(R.id.timeElapsed) as TextView

        var starImg: ImageView = view.findViewById<View>(R.id.star_img) as ImageView

    }

    /**
     * Members here belong to the class, not to one adapter, so userId is visible without an
     * adapter reference.
     */
    companion object {

        private val json_string: String? = null
        private val userType: String? = null
        var userId: String? = null
    }
}

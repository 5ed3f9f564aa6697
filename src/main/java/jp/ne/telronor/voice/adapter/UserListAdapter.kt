/*
 * Renders user rows for a ListView, each with a name, a last-login label, a round avatar and an
 * optional star. getView reuses rows through a ViewHolder in the view tag and reports each bound
 * position to an optional Listener. It picks the avatar URL base from the row's image type and
 * loads the avatar with Glide. An avatar tap is sent back through the ListView's item-click path,
 * and the tapped user's id is stored in the shared companion field.
 */
package jp.ne.telronor.voice.adapter

import android.content.Context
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
import jp.ne.telronor.voice.ui.view.CircleImageView
import jp.ne.telronor.voice.utils.Flags

class UserListAdapter : ArrayAdapter<UserListInfo> {
    constructor(context: Context, resource: Int) : super(context, resource)
    constructor(context: Context, resource: Int, textViewResourceId: Int)
            : super(context, resource, textViewResourceId)

    constructor(context: Context, resource: Int, objects: Array<UserListInfo>)
            : super(context, resource, objects)

    constructor(
        context: Context,
        resource: Int,
        textViewResourceId: Int,
        objects: Array<UserListInfo>
    ) : super(context, resource, textViewResourceId, objects)

    constructor(context: Context, resource: Int, objects: List<UserListInfo>)
            : super(context, resource, objects)

    constructor(
        context: Context,
        resource: Int,
        textViewResourceId: Int,
        objects: List<UserListInfo>
    ) : super(context, resource, textViewResourceId, objects)

    constructor(context: Context) : super(context, 0)

    private var status: Int = 0

    override fun getView(position: Int, contentView: View?, parent: ViewGroup): View {
        var view = contentView
        val viewHolder: ViewHolder
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.user_item, parent, false)!!
            viewHolder = ViewHolder(view)
            view.tag = viewHolder
        } else {
            viewHolder = view.tag as ViewHolder
        }
        // This fires on every bind, including rebinds of recycled rows, so a listener may receive
        // the same position many times.
        listener?.callbackPos(position)

        val info = getItem(position) as UserListInfo

        viewHolder.lastSender.text = info.lastSender
        // The elapsed-time value is prefixed with a last-login label; a null timeElapsed throws.
        viewHolder.timeElapsed.text = "最終ログイン：${info.timeElapsed!!}"
        viewHolder.lastSenderImg.setOnClickListener { clicked ->
            userId = info.userId
            // The id and the tag keyed by R.id.lastSenderImg let the ListView's
            // OnItemClickListener tell an avatar tap from a row tap through the id argument, and
            // read the UserListInfo back from the view.
            clicked.id = R.id.lastSenderImg
            clicked.setTag(R.id.lastSenderImg, info)
            (parent as ListView).performItemClick(clicked, position, R.id.lastSenderImg.toLong())
        }

        var imgUrl = ""
        // Default and Upload images use different server bases; any other imgType leaves imgUrl
        // empty.
        if (info.imgType == Flags.ImgType.Default.value) {
            imgUrl = ServerConfig.DEF_IMG_URL + info.lastSenderImgUrl!!
        } else if (info.imgType == Flags.ImgType.Upload.value) {
            imgUrl = ServerConfig.UPLOAD_IMG_LINK + info.lastSenderImgUrl!!
        }


        val requestOptions = RequestOptions()
            .centerCrop()
            .placeholder(R.drawable.def_user_thumb) // load中に利用する画像
            .error(R.drawable.def_user_thumb)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .priority(Priority.HIGH)

        // An exception while starting the load is printed, and the row is still returned without a
        // fresh image.
        try {
            Glide.with(context).load(imgUrl).apply(requestOptions).into(viewHolder.lastSenderImg)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // The star shows only when castFlag is "1" and the user has purchased; a coinCnt of 750
        // gives the pink star, 749 the purple one.
        if (UserDetailInfo.castFlag == "1" && info.isPurchased) {
            viewHolder.starImg.visibility = View.VISIBLE
            if (info.coinCnt >= 750) {
                viewHolder.starImg.setBackgroundResource(R.drawable.star_pink)
            } else {
                viewHolder.starImg.setBackgroundResource(R.drawable.star_pur)
            }

        } else {
            // Hiding the star here clears one left over on a recycled row.
            viewHolder.starImg.visibility = View.GONE
        }

        return view
    }

    //set listener
    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    interface Listener {
        fun callbackPos(pos: Int)
    }

    class ViewHolder(view: View) {
        var lastSenderImg: CircleImageView = view.findViewById(R.id.lastSenderImg)
        var lastSender: TextView = view.findViewById(R.id.lastSender)
        var timeElapsed: TextView = view.findViewById(R.id.timeElapsed)
        var starImg: ImageView = view.findViewById(R.id.star_img)
    }

    companion object {
        /**
         * A single value is shared by every instance and overwritten on each avatar tap, so it
         * holds the user id from the most recent tap.
         */
        var userId: String? = null
    }
}

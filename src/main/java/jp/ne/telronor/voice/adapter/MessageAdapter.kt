/*
 * Binds each MessageListInfo to a recycled row through ViewHolder. It turns avatar and
 * block-button taps into ListView item clicks with distinct ids, so one OnItemClickListener can
 * tell them apart. Every bind also reports its position to PosListener. Whether the block button
 * shows, and which drawable it uses, depends on UserDetailInfo's user type and its comma-separated
 * blockList. The avatar URL prefix depends on imgType.
 */
package jp.ne.telronor.voice.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.MessageListInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.ui.view.CircleImageView
import jp.ne.telronor.voice.utils.Flags

/**
 * Rows of the message list: avatar, name, last message, unread count and time. Row, avatar and
 * block button taps reach the ListView's item-click listener with the view ids msg_adapter,
 * lastSenderImg and block_btn, each carrying the row's MessageListInfo.
 */
class MessageAdapter(context: Context) : ArrayAdapter<MessageListInfo>(context, 0) {

    /**
     * Optional; while unset, bind positions are simply not reported.
     */
    private var listener: PosListener? = null

    fun setListener(listener: PosListener) {
        this.listener = listener
    }

    interface PosListener {
        fun sendPos(pos: Int)
    }

    override fun getView(position: Int, contentView: View?, parent: ViewGroup): View {
        var view = contentView
        val viewHolder: ViewHolder
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.message_item, parent, false)!!
            viewHolder = ViewHolder(view)
            view.tag = viewHolder
        } else {
            // A recycled row keeps its ViewHolder in the plain tag, so findViewById runs only once
            // per inflated row.
            viewHolder = view.tag as ViewHolder
        }
        // Reported on every bind, so the fragment can load the next page at the last row.
        listener?.sendPos(position)

        val info = getItem(position) as MessageListInfo
        // The row root has the id msg_adapter, so a plain row click carries the info under it.
        view.setTag(R.id.msg_adapter, info)

        viewHolder.lastSender.text = info.lastSender
        viewHolder.lastMessage.text = info.lastMessage
        viewHolder.timeElapsed.text = info.timeElapsed
        val unread = info.unreadCount
        // The text "null" is hidden as well as an empty value and "0"; any other value, such as
        // "3", is shown as it is.
        if (unread.isNullOrEmpty() || unread == "0" || unread == "null") {
            viewHolder.unreadCount.visibility = View.GONE
        } else {
            viewHolder.unreadCount.text = unread
            viewHolder.unreadCount.visibility = View.VISIBLE
        }

        // Listeners are set again on every bind because a recycled row must click through with its
        // current info and position.
        viewHolder.lastSenderImg.setOnClickListener { clicked ->
            clicked.id = R.id.lastSenderImg
            // The view id is switched to lastSenderImg before clicking through, and the info rides
            // on a keyed tag; the block button instead uses the plain tag of its own view.
            clicked.setTag(R.id.lastSenderImg, info)
            (parent as ListView).performItemClick(clicked, position, R.id.lastSenderImg.toLong())
        }

        // Blocking is offered to casts only, as in the chat screen.
        if (UserDetailInfo.userType == Flags.UserType.Cast.value) {
            // Matching is on whole entries: with blockList "12,34", userId "34" shows the blocking
            // drawable, while "3" does not match.
            val blocked = (UserDetailInfo.blockList ?: "").split(",").contains(info.userId)
            viewHolder.blockBtn.setBackgroundResource(if (blocked) R.drawable.chat_list_blocking else R.drawable.chat_list_for_block)
            viewHolder.blockBtn.visibility = View.VISIBLE
            viewHolder.blockBtn.setOnClickListener { clicked ->
                clicked.tag = info
                (parent as ListView).performItemClick(clicked, position, R.id.block_btn.toLong())
            }
        } else {
            viewHolder.blockBtn.visibility = View.GONE
        }

        var imgUrl = ""
        // An imgType other than Default or Upload leaves imgUrl empty; both known types need a
        // non-null lastSenderImgUrl.
        if (info.imgType == Flags.ImgType.Default.value) {
            imgUrl = ServerConfig.DEF_IMG_URL + info.lastSenderImgUrl!!
        } else if (info.imgType == Flags.ImgType.Upload.value) {
            imgUrl = ServerConfig.UPLOAD_IMG_LINK + info.lastSenderImgUrl!!
        }
        // Placeholder and error share the default thumb, so a row whose image fails looks the same
        // as one still loading.
        val requestOptions = RequestOptions()
            .centerCrop()
            .placeholder(R.drawable.def_user_thumb)
            .error(R.drawable.def_user_thumb)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .priority(Priority.HIGH)
        // A failure while starting the load is only printed, so the row is still returned.
        try {
            Glide.with(context).load(imgUrl).apply(requestOptions).into(viewHolder.lastSenderImg)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return view
    }

    /**
     * Holds the row's views, looked up once per inflated row.
     */
    class ViewHolder(view: View) {
        var lastSenderImg: CircleImageView = view.findViewById(R.id.lastSenderImg)
        var lastSender: TextView = view.findViewById(R.id.lastSender)
        var lastMessage: TextView = view.findViewById(R.id.lastMessage)
        var unreadCount: TextView = view.findViewById(R.id.unreadCount)
        var timeElapsed: TextView = view.findViewById(R.id.timeElapsed)
        var blockBtn: View = view.findViewById(R.id.block_btn)

        init {
            // A focusable button would keep the ListView from getting row clicks.
            blockBtn.isFocusable = false
        }
    }
}

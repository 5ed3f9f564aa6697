/*
 * Renders the rows of a cast management list from MypageItemInfo items and wires each row to an
 * action, choosing the layout and click behaviour by comparing the item's title against fixed
 * strings and patterns. Two rows, "活動開始" and "プロフィール変更", send a follower notification through
 * NotifyFollowersTask after a confirmation dialog. Each of those two is rate limited by a
 * next-allowed time saved in SharedPreferences: isNotifyOk gates the dialog by reading that time,
 * the positive button writes a new one before sending, and notifyDone reports it. Other rows open
 * ReviewActivity, AnalyticsActivity, NewsDetailActivity or SalesHisActivity, and the notify rows
 * share the notifyType field between the row click and the dialog button.
 */
package jp.ne.telronor.voice.adapter

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.ligl.android.widget.iosdialog.IOSDialog

import java.util.Date

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.MypageItemInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.NotifyFollowersTask
import jp.ne.telronor.voice.ui.activity.AnalyticsActivity
import jp.ne.telronor.voice.ui.activity.CastManagmentActivity
import jp.ne.telronor.voice.ui.activity.NewsDetailActivity
import jp.ne.telronor.voice.ui.activity.ReviewActivity
import jp.ne.telronor.voice.ui.activity.SalesHisActivity
import jp.ne.telronor.voice.ui.view.HorizontalListView
import jp.ne.telronor.voice.utils.LogUtils
import jp.ne.telronor.voice.utils.Utils

/**
 * Extends ArrayAdapter so the hosting list can supply items through any ArrayAdapter constructor,
 * while getView builds every row from its own layout.
 */
class CastManagmentAdapter : ArrayAdapter<MypageItemInfo>{

    /**
     * Set by a notify row's click to "login" or "profile" and read afterwards both by isNotifyOk
     * and by the dialog's positive button, so the value sent in the request is the one from
     * whichever notify row was clicked last.
     */
    var notifyType = ""
    /**
     * Used both as the SharedPreferences file name and as the key inside that file, for the login
     * notice's next-allowed time; the profile key below works the same way.
     */
    val nextLoginNotifyTimeKey = "nextLoginNotifyTime"
    val nextProfileNotifyTimeKey = "nextProfileNotifyTime"

    /**
     * Passes 0 as the resource; getView here inflates R.layout.cast_managment_item itself and
     * never reads the resource id.
     */
    constructor(context: Context) : super(context, 0) {
    }

    constructor(context: Context, resource: Int) : super(context, resource) {
    }

    constructor(context: Context, resource: Int, textViewResourceId: Int) : super(context, resource, textViewResourceId) {
    }

    constructor(context: Context, resource: Int, objects: Array<MypageItemInfo>) : super(context, resource, objects) {
    }

    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: Array<MypageItemInfo>) : super(context, resource, textViewResourceId, objects) {
    }

    constructor(context: Context, resource: Int, objects: List<MypageItemInfo>) : super(context, resource, objects) {
    }

    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: List<MypageItemInfo>) : super(context, resource, textViewResourceId, objects) {
    }

    override fun getView(position: Int, contentView: View?, parent: ViewGroup): View {

        var view: View
        val holder: ViewHolder

        // A null contentView means there is no recycled row, so a new one is inflated and its
        // ViewHolder attached as the tag; every row inflated here carries that tag, which is what
        // lets the else branch cast it back.
        if(contentView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.cast_managment_item, parent, false)

            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = contentView
            holder = view.tag as ViewHolder
        }

        // A null item throws NullPointerException on the next line, so every position must hold an
        // item; later branches also force the title to be non-null with !!.
        val info: MypageItemInfo? = getItem(position)

        with(holder.title) {
            this.text = info!!.title
        }

        // Rows are recycled, so these four lines undo a clickable or hidden description and a row
        // click listener that a previous item may have left, before the title branches set their
        // own.
        holder.discript.text = info?.discript
        holder.discript.isClickable = false
        holder.discript.visibility = View.VISIBLE
        view.setOnClickListener(null)

        // Branches are tested in order: the exact titles "活動開始" and "プロフィール変更" win first, and a
        // title matching CastManagmentActivity.txtNotice becomes the notice row even if it also
        // contains "レビュー一覧" or "分析". A title matching none of them keeps only the reset done
        // above.
        if(info?.title == "活動開始") {
            holder.arrow.visibility = View.INVISIBLE
            view.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    // Assigned before isNotifyOk so the check reads the login time; the same value
                    // goes into the request's "type" parameter if the user confirms.
                    notifyType = "login"

                    if (!isNotifyOk(notifyType)) {
                        //既に通知済みの場合何もせず返す
                        return
                    }

                    //通知ＯＫの場合ポップアップ出す
                    IOSDialog.Builder(this@CastManagmentAdapter.context)
                            .setTitle(R.string.NotifyLoginTitle)
                            .setMessage(R.string.NotifyLoginMsg)
                            .setPositiveButton(R.string.ButtonNotify, DialogInterface.OnClickListener {
                                // The new next-allowed time is stored before the request starts,
                                // so a repeat click right after confirming is already blocked by
                                // isNotifyOk.
                                di: DialogInterface, i: Int ->
                                //1時間後の時間
                                val nextTime = Utils.getAHourLaterDateByFormat()
                                //1時間後の時間を保存
                                val editor = this@CastManagmentAdapter.context.getSharedPreferences(nextLoginNotifyTimeKey,Context.MODE_PRIVATE) .edit()
                                editor.putString(nextLoginNotifyTimeKey, nextTime)
                                // commit writes synchronously, so the saved time is in place
                                // before notifyDone displays it and before any later isNotifyOk
                                // reads it.
                                editor.commit()

                                LogUtils.outd("","活動開始","通知-----NextTime","" + nextTime)

                                //通知リクエストしてフォロワーに通知出す
                                val param = HashMap<String, String>()
                                // UserDetailInfo.userId and notifyType are read when the button is
                                // pressed, not when the row was bound.
                                param.put("id", UserDetailInfo.userId)
                                param.put("type", notifyType)

                                NotifyFollowersTask(param).execute(ServerConfig.NOTIFY_FOLLOWERS)
                                //サンクスのポップアップ出す
                                notifyDone(nextTime)
                            })
                            .setNegativeButton(R.string.alert_cancle, DialogInterface.OnClickListener {
                                // Cancel only closes the dialog; no time is saved, so the row can
                                // be used again at once.
                                di: DialogInterface, i: Int -> di.dismiss()
                            })
                            .show()
                }
            })
            holder.title.visibility = View.VISIBLE
            // The image and the horizontal list belong to other row kinds and are hidden for this
            // one.
            holder.aleImg.visibility = View.INVISIBLE
            holder.rankTop.visibility = View.INVISIBLE

            // setMargins takes pixel values, so the right margin becomes 16 pixels whatever the
            // screen density; the cast requires the description's layout params to be
            // MarginLayoutParams.
            val para = holder.discript.getLayoutParams() as ViewGroup.MarginLayoutParams
            para.setMargins(para.leftMargin, para.topMargin, 16, para.bottomMargin)
            holder.discript.setLayoutParams(para)

            holder.discript.text = info?.discript
        } else if (info?.title == "プロフィール変更") {
            holder.arrow.visibility = View.INVISIBLE
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Same flow as the login row but with the profile key and "profile" type, so
                    // the two notices are limited independently of each other.
                    notifyType = "profile"

                    if (!isNotifyOk(notifyType)) {
                        //既に通知済みの場合何もせず返す
                        return
                    }

                    //通知ＯＫの場合ポップアップ出す
                    IOSDialog.Builder(this@CastManagmentAdapter.context)
                            .setTitle(R.string.NotifyProfTitle)
                            .setMessage(R.string.NotifyProfMsg)
                            .setPositiveButton(R.string.ButtonNotify, DialogInterface.OnClickListener {
                                di: DialogInterface, i: Int ->
                                //1時間後の時間
                                val nextTime = Utils.getAHourLaterDateByFormat()
                                //1時間後の時間を保存
                                val editor = this@CastManagmentAdapter.context.getSharedPreferences(nextProfileNotifyTimeKey,Context.MODE_PRIVATE) .edit()
                                editor.putString(nextProfileNotifyTimeKey, nextTime)
                                editor.commit()

                                LogUtils.outd("","プロフィール変更","通知-----NextTime","" + nextTime)

                                //通知リクエストしてフォロワーに通知出す
                                val param = HashMap<String, String>()
                                param.put("id", UserDetailInfo.userId)
                                param.put("type", notifyType)

                                NotifyFollowersTask(param).execute(ServerConfig.NOTIFY_FOLLOWERS)
                                //サンクスのポップアップ出す
                                notifyDone(nextTime)
                            })
                            .setNegativeButton(R.string.alert_cancle, DialogInterface.OnClickListener {
                                di: DialogInterface, i: Int -> di.dismiss()
                            })
                            .show()
                }
            })
            holder.title.visibility = View.VISIBLE
            holder.aleImg.visibility = View.INVISIBLE
            holder.rankTop.visibility = View.INVISIBLE

            val para = holder.discript.getLayoutParams() as ViewGroup.MarginLayoutParams
            para.setMargins(para.leftMargin, para.topMargin, 16, para.bottomMargin)
            holder.discript.setLayoutParams(para)

            holder.discript.text = info?.discript
        } else if (CastManagmentActivity.txtNotice.toRegex().containsMatchIn(info!!.title!!)) {
            // txtNotice is compiled as a regular expression and matched anywhere in the title; the
            // matching row shows txtNotice itself as its title and hides the description.
            holder.background.setBackgroundResource(R.color.background)

            holder.rankTop.visibility = View.INVISIBLE
            holder.aleImg.visibility = View.INVISIBLE

            holder.title.text = CastManagmentActivity.txtNotice
            holder.arrow.visibility = View.INVISIBLE
            holder.discript.visibility = View.INVISIBLE

            //高さを再指定
            val para = holder.background.getLayoutParams()
            // WRAP_CONTENT lets the background shrink to fit the title alone, since the
            // description is hidden in this row.
            para.height = ViewGroup.LayoutParams.WRAP_CONTENT
            holder.background.setLayoutParams(para)


        } else if ("レビュー一覧".toRegex().containsMatchIn(info!!.title!!)) {
            holder.arrow.visibility = View.INVISIBLE
            holder.arrow.visibility = View.VISIBLE
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val intent: Intent = Intent(this@CastManagmentAdapter.context, ReviewActivity::class.java)
                    // ReviewActivity receives the user id and "from" set to "reviewMore" as
                    // extras.
                    intent.putExtra("id", UserDetailInfo.userId)
                    intent.putExtra("from", "reviewMore")
                    this@CastManagmentAdapter.context.startActivity(intent)
                }
            })
            holder.title.visibility = View.VISIBLE
            holder.aleImg.visibility = View.INVISIBLE
            holder.rankTop.visibility = View.INVISIBLE
            holder.discript.text = info?.discript
        } else if ("分析".toRegex().containsMatchIn(info!!.title!!)) {
            holder.arrow.visibility = View.INVISIBLE
            holder.arrow.visibility = View.VISIBLE
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val intent: Intent = Intent(this@CastManagmentAdapter.context, AnalyticsActivity::class.java)
                    this@CastManagmentAdapter.context.startActivity(intent)
                }
            })
            holder.title.visibility = View.VISIBLE
            holder.aleImg.visibility = View.INVISIBLE
            holder.rankTop.visibility = View.INVISIBLE
            holder.discript.text = info?.discript
        } else if(info?.title == "管理") {
            holder.arrow.visibility = View.INVISIBLE
            if(info?.title == "管理") {
                holder.arrow.visibility = View.VISIBLE
                view.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // The id is appended directly after ServerConfig.WEBVIEW_SALES, so that
                        // constant must already end with a query separator; for user id 42 the
                        // link ends in "id=42".
                        val link : String = ServerConfig.WEBVIEW_SALES + "id=" + UserDetailInfo.userId
                        val intent: Intent = Intent(this@CastManagmentAdapter.context, NewsDetailActivity::class.java)
                        intent.putExtra("newstitle", "管理")
                        intent.putExtra("newslink", link)
                        this@CastManagmentAdapter.context.startActivity(intent)
                    }
                })
            }

            holder.title.visibility = View.VISIBLE
            holder.aleImg.visibility = View.INVISIBLE
            holder.rankTop.visibility = View.INVISIBLE
            holder.discript.text = info?.discript


        } else if(info?.title == "履歴") {
            holder.background.setBackgroundResource(R.color.background)
            holder.rankTop.visibility = View.INVISIBLE
            holder.aleImg.visibility = View.INVISIBLE

            holder.title.visibility = View.INVISIBLE
            holder.arrow.visibility = View.INVISIBLE
            // Adds the underline flag with a bitwise or, keeping any paint flags already set on
            // the text view.
            holder.discript.paintFlags = holder.discript.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            holder.discript.text = "履歴"

            //文言のマージン調整
            val para = holder.discript.getLayoutParams() as ViewGroup.MarginLayoutParams
            para.setMargins(para.leftMargin, para.topMargin, 16, para.bottomMargin)
            holder.discript.setLayoutParams(para)

            // Only the description is clickable in this row; the row itself keeps the null
            // listener set near the top, so taps elsewhere on it do nothing.
            holder.discript.setClickable(true)
            holder.discript.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    val intent = Intent(this@CastManagmentAdapter.context, SalesHisActivity::class.java)
                    this@CastManagmentAdapter.context.startActivity(intent)
                }
            })
        } else if(info?.title == "seperetor") {
            holder.background.setBackgroundResource(R.color.background)
            holder.title.visibility = View.INVISIBLE
            holder.discript.visibility = View.INVISIBLE
            holder.rankTop.visibility = View.INVISIBLE
            holder.aleImg.visibility = View.INVISIBLE
            holder.arrow.visibility = View.INVISIBLE
        }

        return view
    }

    /**
     * Caches the six child views of cast_managment_item so a recycled row is rebound without
     * repeating the findViewById lookups.
     */
    class ViewHolder(view: View) {
        var title: TextView = view.findViewById<TextView>(R.id.cast_manage_title)
        var discript: TextView = view.findViewById<TextView>(R.id.discript_text)
        var arrow: ImageView = view.findViewById<ImageView>(R.id.arrow)
        var background: View = view.findViewById<View>(R.id.cast_manage_item_layout)
        var aleImg: ImageView = view.findViewById<ImageView>(R.id.management_cast_img)
        var rankTop: HorizontalListView = view.findViewById<HorizontalListView>(R.id.ale_rank_top)
    }

    /**
     * Shows the completion dialog with the same next-allowed time string that was just saved, so
     * the user sees when the row can be used again.
     */
    internal fun notifyDone(nextTime: String) {
        IOSDialog.Builder(this.context)
                .setTitle("お知らせ送信完了！")
                .setMessage("フォロワーさんにお知らせしました。\n"
                        + nextTime + "\n以降に、再度送信ができます。\n ")
                .setPositiveButton("OK", null)
                .show()
    }

    /**
     * Returns true when the notice of the given type may be sent; otherwise shows the stored time
     * in a dialog and returns false.
     */
    internal fun isNotifyOk(type: String): Boolean {
        var time: String? = ""
        var msgType = ""
        // A type other than "login" or "profile" leaves time as the empty string, so the method
        // returns true without reading preferences.
        if ("login" == type) {
            time = this.context.getSharedPreferences(nextLoginNotifyTimeKey, Context.MODE_PRIVATE).getString(nextLoginNotifyTimeKey, null)
            msgType = "活動開始"
        }
        if ("profile" == type) {
            time = this.context.getSharedPreferences(nextProfileNotifyTimeKey, Context.MODE_PRIVATE).getString(nextProfileNotifyTimeKey, null)
            msgType = "プロフィール変更"
        }

        if (time == null || time == "") {
            //保存された時間がNull or 空白の場合は通知OKとする
            return true
        } else {
            // The string saved by the positive button is read back through
            // Utils.getDateFromString; with a stored time of 15:00, a click at 14:30 makes
            // now.after false and shows the wait dialog, while a click at 15:01 returns true.
            val nextTime = Utils.getDateFromString(time)
            val now = Date()
            if (now.after(nextTime)) {
                //保存された時間を超えている場合はOKとする
                return true
            } else {
                //超えていない場合は次回送信可能な時間を出す
                IOSDialog.Builder(this.context)
                        .setTitle(msgType)
                        .setMessage("次のお知らせは、\n" + time + "\n以降に、再度送信ができます。 \n")
                        .setPositiveButton("OK", null)
                        .show()
                // Returning false makes the row's click handler return before it builds the
                // confirmation dialog.
                return false
            }
        }
    }
}

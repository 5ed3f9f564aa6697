/*
 * Turns MypageItemInfo items into rows of a "my page" list. Each row's title string picks what the
 * row shows: a standby switch, a point-call switch, a half-height separator, or a description with
 * an arrow. A tap on the row opens the activity whose screen matches that title. getView reuses
 * recycled rows through a ViewHolder kept in the view tag and resets every per-row property before
 * it applies the title's case. Turning the standby switch off runs ChangeStandByTask; when the
 * task finishes, its static status and result are read to show a duration dialog, and the click is
 * then forwarded to the ListView.
 */
package jp.ne.telronor.voice.adapter

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView

import java.util.HashMap

import com.ligl.android.widget.iosdialog.IOSDialog

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.MypageItemInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.ChangeStandByTask
import jp.ne.telronor.voice.ui.activity.CastManagmentActivity
import jp.ne.telronor.voice.ui.activity.CastScheduleEditActivity
import jp.ne.telronor.voice.ui.activity.CastVoiceGalleryEditActivity
import jp.ne.telronor.voice.ui.activity.DiaryManageActivity
import jp.ne.telronor.voice.ui.activity.InheritCodePwdActivity
import jp.ne.telronor.voice.ui.activity.MailRegistrationActivity
import jp.ne.telronor.voice.ui.activity.PushSettingActivity
import jp.ne.telronor.voice.ui.activity.UserListActivity
import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.utils.LogUtils
import jp.ne.telronor.voice.utils.afterFinished

import org.json.JSONException

public class MypageAdapter : ArrayAdapter<MypageItemInfo> {
    /**
     * Set only by the two-argument constructor, so every other constructor leaves it null. getView
     * reads it as the standby switch's initial state rather than as a layout id.
     */
    private var resource: Int? = null
    /**
     * Read when the row is tapped, not when it is bound, so a value set after binding still
     * reaches the gallery screen as the "voice_gallery_num" extra.
     */
    public var voiceGalleryNum = 0
    public var json_string_schedule : String? = null

    /**
     * Caches the lookups for one inflated row. defaultBackground and defaultHeight are captured
     * once, from the freshly inflated layout, so a recycled row can be restored after the
     * separator case has changed it.
     */
    class ViewHolder(view: View) {
        var background: View = view.findViewById(R.id.item_layout)
        var title: TextView = view.findViewById(R.id.title)
        var discript: TextView = view.findViewById(R.id.discript_text)
        var arrow: ImageView = view.findViewById(R.id.arrow)
        var line: View = view.findViewById(R.id.line)
        var standByBtn: Switch = view.findViewById(R.id.uiswitch)
        var pointBtn: Switch = view.findViewById(R.id.point_switch)
        val defaultBackground: Drawable? = background.background
        val defaultHeight: Int = background.layoutParams.height
    }

    /**
     * Passes 0 as the resource to the superclass; this does no harm because getView always
     * inflates R.layout.mypage_item itself.
     */
    constructor(context: Context) : super(context, 0)
    constructor(context: Context, resource: Int) : super(context, resource) {
        this.resource = resource
    }

    constructor(context: Context, resource: Int, textViewResourceId: Int) : super(context, resource, textViewResourceId)
    constructor(context: Context, resource: Int, objects: Array<MypageItemInfo>) : super(context, resource, objects)
    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: Array<MypageItemInfo>) : super(context, resource, textViewResourceId, objects)
    constructor(context: Context, resource: Int, objects: List<MypageItemInfo>) : super(context, resource, objects)
    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: List<MypageItemInfo>) : super(context, resource, textViewResourceId, objects)


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        val contentView: View
        // A recycled convertView must come from this adapter, because its tag is cast to
        // ViewHolder.
        if (convertView == null) {
            contentView = LayoutInflater.from(context).inflate(R.layout.mypage_item, parent, false)
            holder = ViewHolder(contentView)
            contentView!!.tag = holder
        } else {
            contentView = convertView
            holder = contentView.tag as ViewHolder
        }

        //info
        val mypageItemInfo: MypageItemInfo = getItem(position) as MypageItemInfo
        //title
        holder.title.visibility = View.VISIBLE
        holder.title.setText(mypageItemInfo.title)

        //discript
        holder.discript.visibility = View.VISIBLE

        //line
        holder.line.visibility = View.VISIBLE
        // Background and height are restored on every bind; otherwise a recycled separator row
        // would keep its colour and half height under an ordinary item.
        holder.background.background = holder.defaultBackground
        val defaultLp = holder.background.layoutParams
        defaultLp.height = holder.defaultHeight
        holder.background.layoutParams = defaultLp
        //待機
        holder.standByBtn.visibility = View.INVISIBLE
        //右矢印
        holder.arrow.visibility = View.INVISIBLE
        //ポイント通話
        holder.pointBtn.visibility = View.INVISIBLE

        //待機
        if (mypageItemInfo.title.equals("待機")) {
            holder.standByBtn.visibility = View.VISIBLE
            // The switch is checked only when resource is positive. For example, the two-argument
            // constructor with a positive value gives a checked switch, while every other
            // constructor turns null into 0 and gives an unchecked one.
            holder.standByBtn.setChecked((resource ?: 0) > 0)
            // A new listener replaces the old one on every bind, so a recycled switch always acts
            // for the current position.
            holder.standByBtn.setOnClickListener {
                var con = it
                // The listener runs after the switch has toggled, so isChecked false means the
                // user just turned standby off. Turning it on skips the server and forwards the
                // click at once, with R.id.uiswitch as the item id.
                if (!holder.standByBtn.isChecked) {
                    val map = HashMap<String, String>()
                    map.put("id", UserDetailInfo.userId)
                    map.put("st", "0")
                    // The request map carries the user id and "st" set to "0", the off state.
                    var task: ChangeStandByTask? = ChangeStandByTask(map)
                    task?.execute(ServerConfig.CHANGE_CAST_STAND_BY)
                    // The outcome is read from the task's static status once the task has
                    // finished. If that is not Success, only a log line is written: no dialog and
                    // no item click.
                    task!!.afterFinished {
                        if (ChangeStandByTask.status == Flags.Status.Success.value) {
                            try {
                                // For example, a duration of "30" gives "今回の待機時間は30分でした。". If
                                // result or duration is missing, the JSONException is caught, and
                                // neither the dialog nor the item click happens.
                                var message = "今回の待機時間は" + ChangeStandByTask.result_json_data!!.getJSONObject("result").getString("duration") + "分でした。"
                                LogUtils.outd("StandBy変更", "RegTask-Api", "成功", message)
                                // The positive button has an empty handler, so it only dismisses
                                // the dialog.
                                IOSDialog.Builder(context)
                                        .setTitle("待機時間")
                                        .setCancelable(false)
                                        .setMessage(message)
                                        .setPositiveButton(R.string.server_alert_confirm) { dialog: DialogInterface?, which: Int ->

                                        }
                                        .show()
                                (parent as ListView).performItemClick(con, position, R.id.uiswitch.toLong())
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        } else {
                            LogUtils.outd("StandBy変更", "RegTask-Api", "失敗", "" + ChangeStandByTask.status)
                        }
                    }

                } else {
                    (parent as ListView).performItemClick(con, position, R.id.uiswitch.toLong())
                }
            }
            //ポイント通話
        } else if (mypageItemInfo.title.equals("ポイント通話")) {
            // The checked state is taken from UserDetailInfo.pointFlg on every bind. A tap is
            // forwarded to the list's item-click handler with R.id.point_switch as the id.
            holder.pointBtn.isChecked = UserDetailInfo.pointFlg
            holder.pointBtn.visibility = View.VISIBLE
            holder.pointBtn.setOnClickListener {
                (parent as ListView).performItemClick(it, position, R.id.point_switch.toLong())
            }
            //セパレータ
        } else if (mypageItemInfo.title.equals("seperetor")) {
            // A separator hides its title and shrinks to half the captured height; for example, a
            // default of 100 becomes 50.
            holder.background.setBackgroundResource(R.color.background)
            holder.title.visibility = View.INVISIBLE
            holder.line.visibility = View.VISIBLE
            val lp = holder.background.layoutParams
            lp.height = (holder.defaultHeight * 0.5).toInt()          //高さを変更
            holder.background.layoutParams = lp

            //その他
        } else {
            // Only this branch sets the description text; the other cases leave the text view's
            // current content as it is.
            holder.discript.setText(mypageItemInfo.discript)
            holder.arrow.visibility = View.VISIBLE
        }
        // Tapping the row compares the title against a fixed set of strings; a title outside that
        // set does nothing.
        contentView.setOnClickListener {
            if (mypageItemInfo.title.equals("キャスト管理")) {
                val intent = Intent(context, CastManagmentActivity::class.java)
                context.startActivity(intent)
            } else if (mypageItemInfo.title.equals("ユーザーリスト")) {
                val intent = Intent(context, UserListActivity::class.java)
                context.startActivity(intent)
            } else if (mypageItemInfo.title.equals("日記管理")) {
                val intent = Intent(context, DiaryManageActivity::class.java)
                context.startActivity(intent)
            } else if (mypageItemInfo.title.equals("通知設定")) {
                val intent = Intent(context, PushSettingActivity::class.java)
                context.startActivity(intent)
            } else if (mypageItemInfo.title.equals("メールアドレスの登録")) {
                val intent = Intent(context, MailRegistrationActivity::class.java)
                context.startActivity(intent)
            } else if (mypageItemInfo.title.equals("引継ぎコード")) {
                val intent = Intent(context, InheritCodePwdActivity::class.java)
                context.startActivity(intent)
            } else if (mypageItemInfo.title.equals("ボイスギャラリー")) {
                val intent = Intent(context, CastVoiceGalleryEditActivity::class.java)
                intent.putExtra("voice_gallery_num", voiceGalleryNum)
                context.startActivity(intent)
            } else if (mypageItemInfo.title.equals("スケジュール")) {
                val intent = Intent(context, CastScheduleEditActivity::class.java)
                // json_string_schedule is read at click time and may still be null if it has not
                // been assigned yet.
                intent.putExtra("json_string_schedule", json_string_schedule)
                context.startActivity(intent)
            }

        }
        return contentView!!
    }

}

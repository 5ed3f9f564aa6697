/*
 * Builds each row of a my-page list from MypageItemInfo entries, picking the row's look and click
 * behaviour by comparing the item's title with fixed strings. getView inflates or reuses a row
 * through ViewHolder. It first resets the row to the defaults the holder recorded at inflation,
 * then applies the styling for that title, then attaches a row click listener that opens an
 * activity or a date picker. The birthday flow shares state with UserMypageFragment's companion
 * fields. The picker opens on mYear, mMonth and mDay, and onDateSetListener writes the chosen date
 * back there, formats birthDay, sends it with BirthdayUpdataTask, logs an analytics event and
 * redraws the list.
 */
package jp.ne.telronor.voice.adapter

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import com.google.firebase.analytics.FirebaseAnalytics

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.MypageItemInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.BirthdayUpdataTask
import jp.ne.telronor.voice.ui.activity.BuyCoinActivity
import jp.ne.telronor.voice.ui.activity.CoinHisActivity
import jp.ne.telronor.voice.ui.activity.InheritCodePwdActivity
import jp.ne.telronor.voice.ui.activity.MailRegistrationActivity
import jp.ne.telronor.voice.ui.activity.MaleFeelActivity
import jp.ne.telronor.voice.ui.activity.NewsDetailActivity
import jp.ne.telronor.voice.ui.activity.PushSettingActivity
import jp.ne.telronor.voice.ui.fragment.UserMypageFragment.Companion.birthDay
import jp.ne.telronor.voice.ui.fragment.UserMypageFragment.Companion.mDay
import jp.ne.telronor.voice.ui.fragment.UserMypageFragment.Companion.mMonth
import jp.ne.telronor.voice.ui.fragment.UserMypageFragment.Companion.mYear
import jp.ne.telronor.voice.utils.ActionHistoryUtil
import jp.ne.telronor.voice.utils.FAUtil
import jp.ne.telronor.voice.utils.Utils

/**
 * Every constructor passes straight through to ArrayAdapter, but getView always inflates
 * R.layout.mypage_item, so a resource id given here does not change how rows are built.
 */
class UserMypageAdapter: ArrayAdapter<MypageItemInfo> {

    constructor(context: Context) : super(context, 0)

    constructor(context: Context, resource: Int) : super(context, resource)

    constructor(context: Context, resource: Int, textViewResourceId: Int) : super(
        context,
        resource,
        textViewResourceId
    )

    constructor(
        context: Context,
        resource: Int,
        objects: MutableList<MypageItemInfo>
    ) : super(context, resource, objects)

    constructor(context: Context, resource: Int, objects: Array<out MypageItemInfo>) : super(
        context,
        resource,
        objects
    )

    constructor(
        context: Context,
        resource: Int,
        textViewResourceId: Int,
        objects: MutableList<MypageItemInfo>
    ) : super(context, resource, textViewResourceId, objects)

    constructor(
        context: Context,
        resource: Int,
        textViewResourceId: Int,
        objects: Array<out MypageItemInfo>
    ) : super(context, resource, textViewResourceId, objects)

    /**
     * Set on each getView call and read by onDateSetListener. The date listener can only fire from
     * a picker opened by a row click, and that click listener is attached in getView after this
     * field is set.
     */
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    companion object {
        private val json_string: String? = null
    }

    /**
     * The ListView hands back rows for reuse, so every property that a branch below changes must
     * also be reset before the branches run.
     */
    override fun getView(position: Int, contentView: View?, parent: ViewGroup): View {

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)

        var holder: ViewHolder
        val rowView: View
        // A null contentView means there is no row to reuse. The row is inflated with attachToRoot
        // false so the parent does the attaching, and the holder is stored in the tag so reuse can
        // skip the findViewById lookups.
        if (contentView == null) {
            rowView = LayoutInflater.from(context).inflate(R.layout.mypage_item, parent, false)
            holder = ViewHolder(rowView)
            rowView.tag = holder
        } else {
            rowView = contentView
            holder = contentView.tag as ViewHolder
        }

        val myPageItemInfo: MypageItemInfo = getItem(position) as MypageItemInfo
        // The switch is hidden on every row, and no branch below shows it.
        holder.standByBtn.visibility = INVISIBLE
        // Restore the layout's original look, since a recycled row may carry another row type's changes.
        holder.title.visibility = holder.defaultTitleVisibility
        holder.arrow.visibility = holder.defaultArrowVisibility
        holder.discript.visibility = holder.defaultDiscriptVisibility
        holder.background.background = holder.defaultBackground
        val rowLayout = holder.allView.layoutParams
        rowLayout.height = holder.defaultHeight
        holder.allView.layoutParams = rowLayout
        holder.discript.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.defaultTextSize)
        holder.discript.paintFlags = holder.defaultPaintFlags
        holder.discript.setOnClickListener(null)
        holder.discript.isClickable = holder.defaultDiscriptClickable
        // Only the top and right margins are restored because those are the only two the branches
        // below change; the left and bottom margins keep their layout values.
        val discriptMargin = holder.discript.layoutParams as MarginLayoutParams
        discriptMargin.setMargins(discriptMargin.leftMargin, holder.defaultTopMargin, holder.defaultRightMargin, discriptMargin.bottomMargin)

        // The title string chooses the row type. A title matched by no branch falls to the last
        // else, which shows the item's own title and description.
        if (myPageItemInfo.title.equals("コイン残高/購入")) {
            holder.title.text = myPageItemInfo.title
            // discript must be non-null here or the !! throws; a description of "120", for
            // example, is shown as "120コイン".
            holder.discript.text = myPageItemInfo.discript!! + "コイン"
        } else if (myPageItemInfo.title.equals("無料チケット")){
            holder.title.text = myPageItemInfo.title
            // The description is parsed as an integer and stored as the free-ticket count in
            // UserDetailInfo, so a non-numeric value makes toInt throw NumberFormatException. A
            // description of "5" is shown as "5枚".
            UserDetailInfo.setFreeTime(myPageItemInfo.discript!!.toInt())
            holder.arrow.visibility = INVISIBLE
            holder.discript.text = myPageItemInfo.discript!! + "枚"
            var marginLayoutParams = holder.discript.layoutParams as MarginLayoutParams
            // setMargins takes pixel values, so the right margin here is 16 raw pixels, not dp.
            marginLayoutParams.setMargins(marginLayoutParams.leftMargin,marginLayoutParams.topMargin,16,marginLayoutParams.bottomMargin)
        } else if (myPageItemInfo.title.equals("コイン利用履歴")) {
            // The row becomes a short link-style row: the container shrinks to 26 dp, the title
            // and arrow are hidden, and the underlined description alone carries the click that
            // opens CoinHisActivity.
            holder.background.setBackgroundResource(R.color.background)
            var titleItemLayout= holder.allView.layoutParams
            titleItemLayout.height = Utils.convertDpToPx(context, 26)
            holder.allView.layoutParams = titleItemLayout
            holder.discript.setTextSize(Utils.convertDpToPx(context,4).toFloat())
            holder.title.visibility = INVISIBLE
            holder.arrow.visibility = INVISIBLE
            holder.discript.visibility = VISIBLE
            // The OR keeps the flags the text already has and adds the underline; the reset at the
            // top of getView clears it again when the row is reused.
            holder.discript.setPaintFlags(holder.discript.paintFlags or Paint.UNDERLINE_TEXT_FLAG)
            holder.discript.text = "コイン利用履歴"
            // This listener is on the description only. The row listener set below is also
            // attached, but none of its titles match this one, so a tap elsewhere on the row does
            // nothing.
            holder.discript.setOnClickListener (object :View.OnClickListener{
                override fun onClick(v: View?) {
                    val intent = Intent(context, CoinHisActivity::class.java)
                    context.startActivity(intent)
                }
            })
            var marginLayoutParams = holder.discript.layoutParams as MarginLayoutParams
            marginLayoutParams.setMargins(marginLayoutParams.leftMargin,2,16,marginLayoutParams.bottomMargin)
        } else if (myPageItemInfo.title.equals("コイン獲得履歴")) {
            // Built the same way as the usage-history row. Both rows start CoinHisActivity with no
            // extras, so they open the same screen.
            holder.background.setBackgroundResource(R.color.background)
            var titleItemLayout= holder.allView.layoutParams
            titleItemLayout.height = Utils.convertDpToPx(context, 26)
            holder.allView.layoutParams = titleItemLayout
            holder.discript.setTextSize(Utils.convertDpToPx(context,4).toFloat())
            holder.title.visibility = INVISIBLE
            holder.arrow.visibility = INVISIBLE
            holder.discript.visibility = VISIBLE
            holder.discript.setPaintFlags(holder.discript.paintFlags or Paint.UNDERLINE_TEXT_FLAG)
            holder.discript.text = "コイン獲得履歴"
            holder.discript.setOnClickListener (object :View.OnClickListener{
                override fun onClick(v: View?) {
                    val intent = Intent(context, CoinHisActivity::class.java)
                    context.startActivity(intent)
                }
            })
            var marginLayoutParams = holder.discript.layoutParams as MarginLayoutParams
            marginLayoutParams.setMargins(marginLayoutParams.leftMargin,2,16,marginLayoutParams.bottomMargin)
        } else if (myPageItemInfo.title.equals("管理者用画面")) {
            // Unlike the two history rows, this row keeps the layout's default height.
            holder.background.setBackgroundResource(R.color.background)
            holder.title.visibility = INVISIBLE
            holder.arrow.visibility = INVISIBLE
            holder.discript.visibility = VISIBLE
            holder.discript.setPaintFlags(holder.discript.paintFlags or Paint.UNDERLINE_TEXT_FLAG)
            holder.discript.text = "管理者用画面"
            holder.discript.setOnClickListener (object :View.OnClickListener{
                override fun onClick(v: View?) {
                    // The URL is the admin base URL with "id=" and the user id appended.
                    // NewsDetailActivity receives it under "newslink", with "newstitle" as its
                    // heading.
                    val urls = ServerConfig.ADMIN_VIEW + "id=" + UserDetailInfo.userId
                    val intent = Intent(context, NewsDetailActivity::class.java)
                    intent.putExtra("newstitle","管理者用画面")
                    intent.putExtra("newslink",urls)
                    context.startActivity(intent)
                }
            })
            var marginLayoutParams = holder.discript.layoutParams as MarginLayoutParams
            marginLayoutParams.setMargins(marginLayoutParams.leftMargin,2,16,marginLayoutParams.bottomMargin)
        } else if (myPageItemInfo.title.equals("seperetor")) {
            holder.background.setBackgroundResource(R.color.background)
            holder.title.visibility = INVISIBLE
            holder.arrow.visibility = INVISIBLE
            holder.discript.visibility = INVISIBLE
        } else if (myPageItemInfo.title.equals("誕生日")) {
            holder.title.text = myPageItemInfo.title
            // The text comes from the fragment's shared birthDay field, not from the item, so
            // after onDateSetListener updates that field the next redraw shows the new date.
            holder.discript.text = birthDay
        } else {
            holder.title.text = myPageItemInfo.title
            holder.discript.text = myPageItemInfo.discript
        }

        // A new listener is set on every getView call and replaces the one from the row's earlier
        // use, so each click acts on the item captured for this position.
        rowView.setOnClickListener (object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (myPageItemInfo.title.equals("現在の気分")) {
                    var  intent = Intent(getContext() , MaleFeelActivity::class.java)
                    getContext().startActivity(intent)
                } else if (myPageItemInfo.title.equals("コイン残高/購入")) {
                    ActionHistoryUtil.addAction(ActionHistoryUtil.ACTION_NAME.coin_purchase_from,"from_mypage")
                    var  intent = Intent(getContext() , BuyCoinActivity::class.java)
                    getContext().startActivity(intent)
                } else if (myPageItemInfo.title.equals("誕生日")) {
                    // The picker opens on the date held in the fragment's companion fields. mMonth
                    // is passed unchanged, so it must be 0-based, as DatePickerDialog expects.
                    DatePickerDialog(context,onDateSetListener , mYear, mMonth, mDay).show()
                } else if (myPageItemInfo.title.equals("通知設定")) {

                    var  intent = Intent(getContext() , PushSettingActivity::class.java)
                    getContext().startActivity(intent)
                } else if (myPageItemInfo.title.equals("メールアドレスの登録")) {
                    var  intent = Intent(getContext() , MailRegistrationActivity::class.java)
                    getContext().startActivity(intent)
                } else if (myPageItemInfo.title.equals("引継ぎコード")) {
                    var  intent = Intent(getContext() , InheritCodePwdActivity::class.java)
                    getContext().startActivity(intent)
                }
            }

        })
        return rowView
    }

    /**
     * Created once per adapter and shared by every birthday picker this adapter opens.
     */
    private val onDateSetListener = object : DatePickerDialog.OnDateSetListener {
        override fun onDateSet(view: DatePicker?, year: Int, month: Int, day: Int) {
            // These writes go to UserMypageFragment's companion fields, so the fragment and any
            // later picker see the new date.
            mYear = year
            mMonth = month
            mDay = day

            // month from the picker is 0-based; month and day are zero-padded to two digits
            if((mMonth+1) <10) {
                // Picking 5 March 1990 gives month 2 and day 5, which takes this path and yields
                // "1990年03月05日".
                if (mDay< 10) {
                    birthDay = StringBuffer().append(mYear).append("年").append("0").append(mMonth+1).append("月").append("0").append(mDay).append("日").toString()
                } else {
                    birthDay = StringBuffer().append(mYear).append("年").append("0").append(mMonth+1).append("月").append(mDay).append("日").toString()
                }
            } else {
                if (mDay< 10) {
                    birthDay = StringBuffer().append(mYear).append("年").append(mMonth+1).append("月").append("0").append(mDay).append("日").toString()
                } else {
                    // For 25 December 1990, with month index 11, both parts already have two
                    // digits and the result is "1990年12月25日".
                    birthDay = StringBuffer().append(mYear).append("年").append(mMonth+1).append("月").append(mDay).append("日").toString()
                }
            }


            // The server gets the month 1-based and unpadded, so month index 2 is sent as "3",
            // unlike the padded display string.
            var  map = HashMap<String,String>()
            map.put("id", UserDetailInfo.userId)
            map.put("y", mYear.toString())
            map.put("m",(mMonth+1).toString())
            map.put("d", mDay.toString())

            var  birthdayUpdataTask = BirthdayUpdataTask(map)
            // The request is started with the birthday URL. Nothing here waits on or checks its
            // result before the local state and the list are updated.
            birthdayUpdataTask.execute(ServerConfig.SET_BIRTHDAY_URL)

            // The analytics bundle carries the user's profile fields together with the new birth
            // date, again with a 1-based month.
            val bundle = Bundle()
            bundle.putString(FAUtil.EVENT_PARAM.USER_ID, FAUtil.setStr(UserDetailInfo.userId))
            bundle.putString(FAUtil.EVENT_PARAM.USER_NAME, FAUtil.setStr(UserDetailInfo.userName))
            bundle.putString(FAUtil.EVENT_PARAM.USER_TYPE, FAUtil.setStr(UserDetailInfo.userType))
            bundle.putString(FAUtil.EVENT_PARAM.GENDER, FAUtil.setInt(UserDetailInfo.userGender))
            bundle.putString(FAUtil.EVENT_PARAM.USER_FEEL, FAUtil.setInt(UserDetailInfo.feelType))

            bundle.putString(FAUtil.EVENT_PARAM.BIRTH_YEAR, FAUtil.setInt(mYear))
            bundle.putString(FAUtil.EVENT_PARAM.BIRTH_MONTH, FAUtil.setInt(mMonth+1))
            bundle.putString(FAUtil.EVENT_PARAM.BIRTH_DAY, FAUtil.setInt(mDay))
            // Uses the instance stored by getView, for the reason given at the field.
            FAUtil.addFAnalyticsEventLog(mFirebaseAnalytics!!, FAUtil.EVENT_NAME.UNFOLLOW,FAUtil.EVENT_DETAIL.UNFOLLOW,bundle)
            // Redraws the list so the birthday row picks up the new birthDay through getView.
            notifyDataSetChanged()
        }
    }

    /**
     * Looks up the row's views once and records their state as defined by the layout, which
     * getView restores before styling each reuse.
     */
    class ViewHolder(view: View) {
        var title: TextView
        var discript: TextView
        var arrow: ImageView
        var background: View
        var standByBtn: Switch
        var allView:RelativeLayout


        init {
            title = view.findViewById(R.id.title)
            discript = view.findViewById(R.id.discript_text)
            arrow = view.findViewById(R.id.arrow)
            // background and allView both point to item_layout, so background changes and height
            // changes land on the same container.
            background = view.findViewById(R.id.item_layout)
            standByBtn = view.findViewById(R.id.uiswitch)
            allView = view.findViewById(R.id.item_layout)
        }

        /**
         * Kotlin runs initialisers in declaration order after the init block above, so the views
         * are already found when these defaults are read from the freshly inflated row.
         */
        val defaultTitleVisibility: Int = title.visibility
        val defaultArrowVisibility: Int = arrow.visibility
        val defaultDiscriptVisibility: Int = discript.visibility
        val defaultBackground: Drawable? = background.background
        /**
         * This is read before any branch changes the height, so it holds the layout's own value,
         * which may be a constant such as WRAP_CONTENT rather than a measured size.
         */
        val defaultHeight: Int = allView.layoutParams.height
        val defaultTextSize: Float = discript.textSize
        val defaultPaintFlags: Int = discript.paintFlags
        val defaultDiscriptClickable: Boolean = discript.isClickable
        /**
         * getView casts the description's layout params to MarginLayoutParams in the same way when
         * it restores these two margins.
         */
        val defaultTopMargin: Int = (discript.layoutParams as MarginLayoutParams).topMargin
        val defaultRightMargin: Int = (discript.layoutParams as MarginLayoutParams).rightMargin
    }

}

/*
 * Shows a list of extra menu entries and opens the screen that matches the tapped entry. The
 * entries are string resource ids taken from the R.array.navi_other_items resource. ItemAdapter
 * shows each id's text and also returns that id as the row's item id, so the click listener can
 * switch on the id rather than on the row position. Every target screen is started from the
 * application context with FLAG_ACTIVITY_NEW_TASK. The cast-register entry is the only conditional
 * case: a user already marked as a cast sees an alert, and anyone else goes to the registration
 * screen.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.annotation.StringRes
import com.ligl.android.widget.iosdialog.IOSDialog
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.utils.ResourceUtils

class MenuActivity : BaseActivity() {
    private lateinit var backImage: ImageView

    private lateinit var menuList: ListView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)
        initView()
        initListen()
    }

    private fun initView() {
        backImage = findViewById(R.id.back)
        menuList = findViewById(R.id.menu_list)

        // The ids from ResourceUtils.getResourceIds are used as string resource ids: each row
        // passes its id to setText, and the click handler compares it with R.string values. The
        // array's order is the display order.
        val items =
            ItemAdapter(
                ResourceUtils.getResourceIds(
                    resources,
                    R.array.navi_other_items
                )
            )
        menuList.adapter = items
    }

    private fun initListen() {
        backImage.setOnClickListener { finish() }

        // The fourth argument is the row id from getItemId, which is the string resource id,
        // narrowed back to Int. Ids with no matching branch are ignored.
        menuList.onItemClickListener =
            AdapterView.OnItemClickListener { _: AdapterView<*>?, _: View?, _: Int, l: Long ->
                when (l.toInt()) {
                    R.string.terms -> {
                        val intent1 = Intent(
                            application,
                            TermsActivity::class.java
                        )
                        // The new-task flag is required because the intent is started from the
                        // application context rather than from this activity.
                        intent1.flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        application.startActivity(intent1)
                    }
                    R.string.privacy -> {
                        val intent2 = Intent(
                            application,
                            PrivacyActivity::class.java
                        )
                        intent2.flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        application.startActivity(intent2)
                    }
                    R.string.open_source_license -> {
                        val intent3 = Intent(
                            application,
                            OpensourceLicenseActivity::class.java
                        )
                        intent3.flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        application.startActivity(intent3)
                    }
                    R.string.faq -> {
                        val intent5 = Intent(application, FaqActivity::class.java)
                        intent5.flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        application.startActivity(intent5)
                    }
                    R.string.notice -> {
                        val intent6 = Intent(application, InfoActivity::class.java)
                        intent6.flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        application.startActivity(intent6)
                    }

                    R.string.cast_register -> {
                        // Both checks must hold: userType equals the Cast user type and castFlag
                        // equals the Cast flag. If either differs, the user is sent to
                        // registration.
                        if (UserDetailInfo.userType == Flags.UserType.Cast.value && UserDetailInfo.castFlag == Flags.CastFlag.Cast.value) {
                            IOSDialog.Builder(this@MenuActivity)
                                .setTitle(R.string.alert_title)
                                .setMessage(R.string.is_cast)
                                .setPositiveButton(
                                    R.string.server_alert_confirm
                                ) { _, _ ->

                                }
                                .show()
                        } else {
                            val intent7 = Intent(
                                application,
                                CastRegisterActivity::class.java
                            ).apply {
                                // Marks this launch with isfromlogin set to false.
                                putExtra("isfromlogin", false)
                                flags =
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                            application.startActivity(intent7)
                        }
                    }
                    R.string.law -> {
                        val intent8 = Intent(
                            application,
                            LawActivity::class.java
                        )
                        intent8.flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        application.startActivity(intent8)
                    }
                }
            }
    }

    /**
     * Adapter over the fixed id array. getItem and getItemId both return the id itself, so the
     * list's row id equals the string resource id.
     */
    private inner class ItemAdapter(private val mTextIds: IntArray) :
        BaseAdapter() {
        private val mInflater: LayoutInflater = layoutInflater
        override fun getCount(): Int {
            return mTextIds.size
        }

        override fun getItem(position: Int): Int {
            return mTextIds[position]
        }

        override fun getItemId(position: Int): Long {
            return mTextIds[position].toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            val holder: ViewHolder
            // A new row is inflated when there is no view to recycle or the recycled view carries
            // no tag.
            if (convertView == null || convertView.tag == null) {
                convertView = mInflater.inflate(R.layout.activity_other_item, parent, false)
                holder = ViewHolder.newInstance(convertView)
            } else {
                holder = ViewHolder.getInstance(convertView)
            }
            holder.setText(getItem(position))
            if ((getItem(position) == R.string.cast_register)) {
                if (UserDetailInfo.userType == Flags.UserType.Cast.value) {
                }
            }
            return convertView!!
        }
    }

    /**
     * Holds the row's text view, found by R.id.text in the inflated row.
     */
    class ViewHolder(view: View) {
        var menuText: TextView

        fun setText(@StringRes textId: Int) {
            menuText.setText(textId)
        }

        companion object {
            fun newInstance(convertView: View?): ViewHolder {
                // Wraps a freshly inflated row; the view must be non-null here.
                return ViewHolder(convertView!!)
            }

            fun getInstance(convertView: View): ViewHolder {
                // Reuses the holder stored as the view's tag. The cast throws if the tag holds any
                // other type.
                return convertView.tag as ViewHolder
            }
        }

        init {
            menuText = view.findViewById(R.id.text)
        }
    }
}

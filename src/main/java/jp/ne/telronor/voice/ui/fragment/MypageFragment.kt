/*
 * Builds and refreshes a cast member's own my-page screen. Every onResume starts HTTP fetches,
 * keyed by UserDetailInfo.userId, for the main profile, schedule, detail profile, sub-icons and
 * voice gallery, then binds the views synchronously before any result can be delivered. Each of
 * the five inner AsyncTasks parses a JSON envelope with status, result and message. On success it
 * renders the result; otherwise it shows a dialog chosen by the status, which may sign the user
 * out, restart at login or open the store. Parsed values and raw responses are kept in
 * companion-object statics that outlive the fragment, and the management-list adapter is rebuilt
 * when the main profile arrives.
 */
package jp.ne.telronor.voice.ui.fragment

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.ligl.android.widget.iosdialog.IOSDialog
import com.rd.PageIndicatorView

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.CastProfileImageAdapter
import jp.ne.telronor.voice.adapter.MypageAdapter
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.extension.CustomPager
import jp.ne.telronor.voice.info.CastManageInfo
import jp.ne.telronor.voice.info.MypageItemInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.GetCastStanBy
import jp.ne.telronor.voice.ui.activity.CastProfileEditActivity
import jp.ne.telronor.voice.ui.activity.LoginActivity
import jp.ne.telronor.voice.ui.activity.MainActivity
import jp.ne.telronor.voice.ui.activity.SignOutActivity
import jp.ne.telronor.voice.ui.fragment.dialog.StandByDialogFragment
import jp.ne.telronor.voice.ui.view.CastScheduleListView
import jp.ne.telronor.voice.ui.view.HorizontalListView
import jp.ne.telronor.voice.utils.CastImageOutlineProvider
import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.utils.LogUtils
import jp.ne.telronor.voice.utils.RequestCode
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every view is looked up through activity!!.findViewById rather than through this fragment's own
 * root. All view work therefore assumes the fragment is attached and its inflated layout is
 * already part of the activity's hierarchy.
 */
class MypageFragment : Fragment() {

    /**
     * These references are found in initView or onResume and stay null until onResume has run.
     * Several result handlers dereference them with !!, so they rely on onResume having bound them
     * first.
     */
    private var messageLayout: ConstraintLayout? = null
    private var voiceGalleryLayout: RelativeLayout? = null
    private var profileLayout: LinearLayout? = null
    private var castOneWord: TextView? = null
    private var castIntro: TextView? = null
    private var voiceGalleryConstraint: ConstraintLayout? = null
    private var noVoiceGallery : TextView? = null
    private var scheduleNothing : TextView? = null

    /**
     * Replaced up to twice per resume: initView installs a three-row placeholder, and a successful
     * GetData installs the full ten-row adapter. GetScheduleData and setVoiceGalleryView write
     * into whichever instance is current when they finish.
     */
    var mypageAdapter: MypageAdapter? = null
    var managementList: ListView? = null
    private var bannerList: HorizontalListView? = null
    /**
     * Set by initScheduleView from today's row. It is true only when today has at least one time
     * slot and that slot is not the お休み marker. An empty schedule array leaves the previous value
     * in place.
     */
    var hasScheduleToday = false

    var currentVoiceGallery: VoiceGalleryInfo? = null

    private var pointFlg = "0"
    /**
     * Replaced by the dialog result in onActivityResult. It is carried across recreation through
     * onSaveInstanceState and onActivityCreated.
     */
    private var standByTime = "0"

    private var castEdit: Button? = null
    private var onoffline: ImageView? = null
    private var castInfoBg: ImageView? = null
    private var profileDetailBg: ImageView? = null
    var voicePlay: Button? = null
    var isPlaying: Boolean? = false
    /**
     * No player is created in this class. releaseMediaPlayer frees any instance and nulls the
     * field, so a second call does nothing.
     */
    var mediaPlayer: MediaPlayer? = null
    private var tagOne: TextView? = null
    private var tagTwo: TextView? = null
    private var tagThree: TextView? = null
    /**
     * Filled once by initVoieGalleryView, in slot order 0 to 2. setVoiceGalleryView indexes into
     * it, so it must be populated before a gallery result is rendered.
     */
    private var voiceGalleryInfo = mutableListOf<VoiceGalleryInfo>()
    /**
     * Rebuilt from the layout on every schedule result. The first row is today and the other seven
     * are the following days.
     */
    private val scheduleList = mutableListOf<CastScheduleListView>()
    /**
     * Three ImageViews created in code, not taken from the layout. Index 0 takes the main icon
     * from GetData, and indexes 1 and 2 take sub-icons from GetSubIcon by sub_type. onResume
     * creates them once per fragment instance, so later resumes reuse the same views.
     */
    private val backImgList = mutableListOf<ImageView>()
    /**
     * Pages for the profile image pager. GetSubIcon rebuilds this list from whichever backImgList
     * views are visible, keeping index order.
     */
    private val pagerAdapter = mutableListOf<ImageView>()
    /**
     * Ten answer views indexed by Question.idx; initView rebuilds the list on each resume.
     */
    private val profileAnswers = mutableListOf<TextView>()
    var pager : CustomPager? = null
    /**
     * The no-argument constructor binds it to the looper of the thread that constructs the
     * fragment. Only setTelIcon posts to it, so clearing all of its callbacks is enough to stop
     * the icon toggle.
     */
    private val telIconHandler = Handler()

    /**
     * Process-wide state. Values parsed by the tasks live here and survive fragment recreation, so
     * a new instance starts with the last profile fields, raw responses and theme color. The
     * public fields can also be read from outside this class.
     */
    companion object {
        var castProfileImgFile: String? = null
        var castProfileImgType: String? = null
        var castBackImgFile: String? = null
        var castBackImgType: String? = null
        var castSubIconFile1: String? = null
        var castSubIconFile2: String? = null
        var name: String? = null
        var intro: String? = null
        var oneWord: String? = null
        var tagOneDis: String? = null
        var tagTwoDis: String? = null
        var tagThreeDis: String? = null
        var situation: String? = null
        var voiceFeature: String? = null
        var voiceFile: String? = null
        var continueCode: String? = null
        var castState: String? = null
        var reviewPoint: Double? = null
        var reviewCount: Int? = null
        // Raw gallery response; a failed fetch sets it to null.
        var json_string_voiceGallery: String? = null
        // Raw responses of the main profile, schedule, sub-icon and detail-profile fetches. Each
        // task assigns its own field in onPostExecute before parsing.
        private var json_string: String? = null
        private var json_string_schedule: String? = null
        private var json_string_subIcon: String? = null
        private var json_string_profile: String? = null
        // ARGB theme color, 0 until GetDetailProfileData sets it. initView applies whatever is
        // stored, so a later resume paints the previous cast color before the detail profile
        // arrives again.
        var themeColor: Int = 0

        private const val TAG = "MypageFragment"

        // Sizes a ListView to the full height of its rows, so it shows every row without scrolling
        // itself. The adapter must be a MypageAdapter, or the cast throws ClassCastException.
        // Example: ten rows measuring 60 px each with a 2 px divider give 600 + 2 × 9 = 618 px.
        fun setListViewHeightBasedOnChildren(listView: ListView) {
            val listAdapter = listView.getAdapter() as MypageAdapter

            val numberOfItems = listAdapter.count

            // Get total height of all items.
            var totalItemsHeight = 0
            for (itemPos in 0 until numberOfItems) {
                // With a null convertView there is no recycled row to hand back, so measuring
                // works on a row separate from the ones the list displays.
                val item = listAdapter.getView(itemPos, null, listView)
                // A measure spec of 0 means UNSPECIFIED with size 0, so each row reports its
                // natural height with no width or height limit.
                item.measure(0, 0)
                totalItemsHeight += item.measuredHeight
            }

            // Get total height of all item dividers.
            val totalDividersHeight = listView.dividerHeight *
                    (listAdapter.count - 1)

            // Set list height.
            val params = listView.layoutParams
            // The total is rows plus the dividers between them. Assigning the params back requests
            // a new layout at this fixed height.
            params.height = totalItemsHeight + totalDividersHeight
            listView.layoutParams = params
        }
    }

    /**
     * idx is the slot in profileAnswers, and param is the key read from the detail-profile JSON.
     * The object branch of GetDetailProfileData walks values() in declaration order and stops at
     * Debut, so any entry declared after Debut would be skipped there.
     */
    enum class Question(val idx: Int, val param: String) {
        Birthday(0, "birthday"),
        Talk(1, "talk"), Personality(2, "personality"),
        Boom(3, "boom"), Anime(4, "anime"),
        Happy_word(5, "happy_word"), Weak_point(6, "weak_point"),
        Charming_point(7, "charming_point"), Abstract_me(8, "abstract_me"),
        Debut(9, "debut")
    }

    /**
     * Only standByTime is saved. Everything else is refetched on the next onResume or already
     * lives in the companion object.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("standByTime", standByTime)
    }

    /**
     * getString returns null for a missing key, and !! would then throw. The key is present
     * whenever the bundle came from onSaveInstanceState above.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        savedInstanceState?.let {
            standByTime = savedInstanceState.getString("standByTime")!!
        }
    }

    /**
     * attachToRoot is false because the fragment manager attaches the returned view to the
     * container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mypage, container, false)
    }

    /**
     * Drops any pending setTelIcon toggles, so the self-reposting chain stops touching the icon
     * once the view is gone.
     */
    override fun onDestroyView() {
        telIconHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    /**
     * Receives the standby dialog's result under the request code passed by displayStandByDialog.
     * A non-OK result changes nothing, and any other request code goes to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            RequestCode.ToStandbyPopup.FROM_MYPAGE -> {
                if (resultCode == Activity.RESULT_OK) {
                    // On RESULT_OK, both the intent and its EXTRA_TEXT must be present, or !!
                    // throws.
                    val receivedTime = data!!.getStringExtra(Intent.EXTRA_TEXT)!!
                    standByTime = receivedTime
                    // Running GetData again also rebuilds the management-list adapter and restarts
                    // the call-icon toggle.
                    GetData().execute() // to update the new 待機 time
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onResume() {
        super.onResume()

        // Creates the three pager images on the first resume only. GetData writes index 0 and
        // GetSubIcon writes up to index 2, so three views must exist before their results arrive.
        if(backImgList.size <= 0){
            backImgList.add(ImageView(activity))
            backImgList.add(ImageView(activity))
            backImgList.add(ImageView(activity))
        }

        GetCastStanBy().execute()
        // Looked up here, ahead of the gallery task, so setVoiceGalleryView can toggle the
        // empty-gallery label.
        noVoiceGallery = activity!!.findViewById(R.id.voice_gallery_nothing)
        // For this class's tasks, execute() runs onPreExecute on this thread before returning, so
        // each URL is built from the current userId right here. onPostExecute is posted to the
        // main thread and cannot run until onResume returns, so the view binding below happens
        // before any of these results is rendered.
        GetData().execute()

        GetScheduleData().execute()
        GetDetailProfileData().execute()
        GetSubIcon().execute()
        GetVoiceGalleryTask().execute()
        // Must come before the results are handled: the handlers dereference castIntro, tagOne,
        // castEdit, onoffline, managementList and mypageAdapter with !!.
        initView()
        // Fills voiceGalleryInfo once; setVoiceGalleryView relies on its three slots.
        initVoieGalleryView()
        // Listeners are attached only after initView has found castEdit and voicePlay.
        initListen()

        MainActivity.shared.setFooterEnable(true)

    }

    /**
     * Binds the fixed views on each resume and resets them to a waiting state. The call icon and
     * edit button start invisible and are shown only by setTelIcon and by a successful
     * GetDetailProfileData. It also installs a three-row placeholder adapter and applies the
     * stored theme color and the point-call caption.
     */
    private fun initView() {
        onoffline = activity!!.findViewById(R.id.cast_profile_onoffline)
        onoffline?.visibility = View.INVISIBLE
        tagOne = activity!!.findViewById(R.id.tagone)
        tagTwo = activity!!.findViewById(R.id.tagtwo)
        tagThree = activity!!.findViewById(R.id.tagthree)
        castEdit = activity!!.findViewById(R.id.cast_profile_edit)
        castEdit!!.visibility = View.INVISIBLE
        voicePlay = activity!!.findViewById(R.id.introVoice)
        castIntro = activity!!.findViewById(R.id.cast_mypage_intro)
        managementList = activity!!.findViewById(R.id.management_list)
        bannerList = activity!!.findViewById(R.id.mypage_banner)
        castOneWord = activity!!.findViewById(R.id.ponelinetext)

        profileDetailBg = activity!!.findViewById(R.id.profile_list_bg)
        // Clipping to the outline makes the image follow the shape CastImageOutlineProvider
        // supplies instead of the view's rectangle.
        profileDetailBg!!.outlineProvider = CastImageOutlineProvider()
        profileDetailBg!!.clipToOutline = true

        // Cleared first because initView runs on every resume. Without the clear the list would
        // keep growing, and indices 0 to 9 would keep pointing at the first views ever found.
        profileAnswers.clear()
        profileAnswers.add(activity!!.findViewById(R.id.txt_profile_ans1))
        profileAnswers.add(activity!!.findViewById(R.id.txt_profile_ans2))
        profileAnswers.add(activity!!.findViewById(R.id.txt_profile_ans3))
        profileAnswers.add(activity!!.findViewById(R.id.txt_profile_ans4))
        profileAnswers.add(activity!!.findViewById(R.id.txt_profile_ans5))
        profileAnswers.add(activity!!.findViewById(R.id.txt_profile_ans6))
        profileAnswers.add(activity!!.findViewById(R.id.txt_profile_ans7))
        profileAnswers.add(activity!!.findViewById(R.id.txt_profile_ans8))
        profileAnswers.add(activity!!.findViewById(R.id.txt_profile_ans9))
        profileAnswers.add(activity!!.findViewById(R.id.txt_profile_ans10))

        castInfoBg = activity!!.findViewById(R.id.cast_mypage_info_bg)
        castInfoBg!!.outlineProvider = CastImageOutlineProvider()
        castInfoBg!!.clipToOutline = true

        if (activity != null) {
            // Placeholder rows shown until GetData succeeds. The height is measured right away, so
            // the list is sized for these three rows in the meantime.
            mypageAdapter = MypageAdapter(context!!)
            mypageAdapter!!.add(MypageItemInfo("待機", ""))
            mypageAdapter!!.add(MypageItemInfo("ポイント通話", ""))
            mypageAdapter!!.add(MypageItemInfo("キャスト管理", "確認する"))
            managementList!!.adapter = mypageAdapter

            setListViewHeightBasedOnChildren(managementList!!)
        }

        messageLayout = activity!!.findViewById(R.id.message)
        voiceGalleryLayout = activity!!.findViewById(R.id.voice_gallery)
        profileLayout = activity!!.findViewById(R.id.profile_message)

        // Uses the companion color: 0 on the very first visit, and the last parsed cast color
        // after that.
        setThemeColor(themeColor)

        setPointIcon()
    }

    /**
     * Called only from GetData's success path, after reviewPoint and reviewCount are parsed, so
     * the !! does not meet a null there. Math.round rounds half up: 3.5 becomes 4, so stars 1 to 4
     * get a transparent tint and star 5 darker gray. 2.4 becomes 2, which grays stars 3 to 5, and
     * a score of 0 grays all five.
     */
    private fun initReview() {
        activity!!.findViewById<TextView>(R.id.review_count_textview).text = "(${reviewCount}件)"
        val ratio: Double = Math.round(reviewPoint!!).toDouble()

        val stars = mutableListOf<ImageView>()
        stars.add(activity!!.findViewById(R.id.review_star_1))
        stars.add(activity!!.findViewById(R.id.review_star_2))
        stars.add(activity!!.findViewById(R.id.review_star_3))
        stars.add(activity!!.findViewById(R.id.review_star_4))
        stars.add(activity!!.findViewById(R.id.review_star_5))

        // Both tints are reapplied on every call, so a lower score after a refresh grays stars
        // that were clear before. Any score above 5 leaves all five transparent.
        stars.forEachIndexed { idx, star -> if(idx + 1 > ratio.toInt()) star.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(activity!!, android.R.color.darker_gray)) else star.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(activity!!, android.R.color.transparent)) }
    }

    /**
     * Renders eight daily rows starting today in Asia/Tokyo time. For each day it collects every
     * result entry whose start_date matches and formats each as start〜end in array order. An entry
     * running 00:00 to 00:00 turns the whole day into the お休み marker. An empty array hides all
     * rows and the bottom line and shows the empty label instead.
     */
    private fun initScheduleView(jsonResult: JSONArray) {
        scheduleList.clear()
        scheduleList.add(activity!!.findViewById(R.id.schedule_view1))
        scheduleList.add(activity!!.findViewById(R.id.schedule_view2))
        scheduleList.add(activity!!.findViewById(R.id.schedule_view3))
        scheduleList.add(activity!!.findViewById(R.id.schedule_view4))
        scheduleList.add(activity!!.findViewById(R.id.schedule_view5))
        scheduleList.add(activity!!.findViewById(R.id.schedule_view6))
        scheduleList.add(activity!!.findViewById(R.id.schedule_view7))
        scheduleList.add(activity!!.findViewById(R.id.schedule_view8))

        scheduleNothing = activity!!.findViewById(R.id.schedule_nothing)
        if(jsonResult.length() == 0) {
            scheduleList.forEach { it.visibility = View.GONE }
            scheduleNothing!!.visibility = View.VISIBLE
            activity!!.findViewById<ImageView>(R.id.schedule_bottom_line).visibility = View.GONE
        } else {
            // One calendar walks forward a day per row, so year, month and weekday are read fresh
            // on each iteration.
            var cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPANESE)
            // Today's day of month, captured before the walk. Among eight consecutive days this
            // number occurs only on the first row, because no month is shorter than 28 days, so
            // the check at the end of the loop fires only for today.
            val dayOfMonth = cal.get(Calendar.DAY_OF_MONTH)
            // Indexed by DAY_OF_WEEK - 1, because Calendar counts Sunday as 1 through Saturday as
            // 7.
            val dayOfWeek = listOf("日", "月", "火", "水", "木", "金", "土")
            val startEndTime = mutableListOf<String>()
            scheduleList.forEach {
                val year = cal.get(Calendar.YEAR)
                val month = cal.get(Calendar.MONTH)
                val day = cal.get(Calendar.DAY_OF_MONTH)
                val indexDayOfWeek = cal.get(Calendar.DAY_OF_WEEK)
                it.visibility = View.VISIBLE
                startEndTime.clear()

                // Calendar.MONTH is zero-based, hence month + 1. The label is month/day followed
                // by the weekday character in parentheses.
                val date = String.format("%d/%d(%s)", month+1, day, dayOfWeek[indexDayOfWeek-1])
                for(i in 0 until jsonResult.length()) {
                    val item = jsonResult.get(i) as JSONObject
                    // Compares against a zero-padded year-month-day string, so start_date must use
                    // exactly that format; entries that start on a day outside the eight never
                    // appear.
                    if(item.getString("start_date") == String.format("%d-%02d-%02d", year, month+1, day)) {
                        // 00:00 to 00:00 marks a day off: slots already collected for that day are
                        // discarded, the marker replaces them, and later entries are not scanned.
                        if(item.getString("start_time") == "00:00" && item.getString("end_time") == "00:00") {
                            startEndTime.clear()
                            startEndTime.add("お休み")
                            break
                        } else {
                            // Several matching entries produce several lines in array order; for
                            // example, two entries for one day give two start〜end strings.
                            val startEndSchedule = String.format("%s〜%s", item.getString("start_time"), item.getString("end_time"))
                            startEndTime.add(startEndSchedule)
                        }
                    }
                }
                // White for weekdays, with separate tints for Saturday (7) and Sunday (1).
                var color = "#ffffff"
                if(indexDayOfWeek == 7) {
                    color = "#edf8f9"
                } else if(indexDayOfWeek == 1) {
                    color = "#fbedec"
                }

                it.initView(date, startEndTime, color)
                // add rolls over month and year ends, so the eight rows can span two months.
                cal.add(Calendar.DATE, 1)

                if(day == dayOfMonth) {
                    // Example: a today row holding 10:00〜12:00 sets true, while an お休み row or a
                    // day with no entries sets false.
                    hasScheduleToday = startEndTime.size > 0 && startEndTime[0] != "お休み"
                }
            }
            scheduleNothing!!.visibility = View.GONE
            activity!!.findViewById<ImageView>(R.id.schedule_bottom_line).visibility = View.VISIBLE
        }
    }

    /**
     * The edit button becomes visible only after GetDetailProfileData succeeds, and that task
     * stores its raw response before parsing. The DetailProfile extra handed to
     * CastProfileEditActivity is therefore the latest detail-profile JSON.
     */
    private fun initListen() {
        castEdit!!.setOnClickListener {
            val intent = Intent(activity, CastProfileEditActivity::class.java)
            intent.putExtra("DetailProfile", json_string_profile)
            startActivity(intent)
        }

        voicePlay!!.setOnClickListener(InitListenClickListener(this))
    }

    /**
     * Internal so other classes in the module can call it; nulling the field makes repeated calls
     * harmless.
     */
    internal fun releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer!!.release()
            mediaPlayer = null
        }
    }

    /**
     * Builds the three gallery slots once per fragment instance; because of the early return,
     * later resumes keep the first set of views. Each item container is clipped to
     * CastImageOutlineProvider's outline. The slots are appended in order 0 to 2, so
     * setVoiceGalleryView can fill them sequentially.
     */
    private fun initVoieGalleryView() {
        if (voiceGalleryInfo.size > 0) {
            return
        }
        voiceGalleryConstraint = activity!!.findViewById(R.id.voice_gallery_list)
        val bg1: ImageView = activity!!.findViewById(R.id.voice_gallery_bg1)
        val title1: TextView = activity!!.findViewById(R.id.voice_gallery_title1)
        val play1: ImageView = activity!!.findViewById(R.id.voice_gallery_play1)
        val bg2: ImageView = activity!!.findViewById(R.id.voice_gallery_bg2)
        val title2: TextView = activity!!.findViewById(R.id.voice_gallery_title2)
        val play2: ImageView = activity!!.findViewById(R.id.voice_gallery_play2)
        val bg3: ImageView = activity!!.findViewById(R.id.voice_gallery_bg3)
        val title3: TextView = activity!!.findViewById(R.id.voice_gallery_title3)
        val play3: ImageView = activity!!.findViewById(R.id.voice_gallery_play3)

        val item1: ConstraintLayout = activity!!.findViewById(R.id.voice_gallery_1)
        item1.outlineProvider = CastImageOutlineProvider()
        item1.clipToOutline = true

        val item2: ConstraintLayout = activity!!.findViewById(R.id.voice_gallery_2)
        item2.outlineProvider = CastImageOutlineProvider()
        item2.clipToOutline = true

        val item3: ConstraintLayout = activity!!.findViewById(R.id.voice_gallery_3)
        item3.outlineProvider = CastImageOutlineProvider()
        item3.clipToOutline = true

        voiceGalleryInfo.add(VoiceGalleryInfo(bg1, play1, title1, 0))
        voiceGalleryInfo.add(VoiceGalleryInfo(bg2, play2, title2, 1))
        voiceGalleryInfo.add(VoiceGalleryInfo(bg3, play3, title3, 2))
    }

    /**
     * Hides all three slots, then fills them in array order with entries whose gallery_no is above
     * 0, skipping the rest. Example: gallery_no values 0, 2, 1 leave out the first entry, put the
     * second in slot 0 and the third in slot 1; slot 2 stays hidden and the count is 2.
     */
    private fun setVoiceGalleryView(jsonResult: JSONArray) {
        for (info in voiceGalleryInfo) {
            (info.iv.parent as ConstraintLayout).visibility = View.INVISIBLE
        }
        var number = 0
        // A fourth qualifying entry would ask for slot 3 and throw. The catch in the task's
        // onPostExecute logs it, leaving three slots filled and the count and empty-state views
        // unchanged.
        for (i in 0 until jsonResult.length()) {
            val obj: JSONObject = jsonResult.getJSONObject(i)
            val galleryNumber: String = obj.getString("gallery_no")
            // parseInt throws NumberFormatException for a non-numeric gallery_no, which the
            // caller's catch also absorbs.
            val number2: Int = Integer.parseInt(galleryNumber)
            if (number2 > 0) {
                val info: VoiceGalleryInfo = voiceGalleryInfo.get(number)
                val imgLink: String = ServerConfig.GALLERY_IMG_LINK + obj.getString("image_name")
                // The image URL is the gallery base plus image_name. Tapping the image goes to
                // VoiceGalleryClickListener with the slot and its JSON entry.
                Glide.with(context!!).load(imgLink).into(info.iv)
                info.tv.text = obj.getString("title")
                val item: ConstraintLayout = info.iv.parent as ConstraintLayout
                item.visibility = View.VISIBLE
                info.iv.setOnClickListener(VoiceGalleryClickListener(this, info, obj))
                number++
            }
        }
        // The number of filled slots is handed to whichever adapter is current.
        mypageAdapter?.voiceGalleryNum = number

        // With no qualifying entries the empty label shows and the list container is removed from
        // layout. Otherwise the label is hidden but keeps its space.
        noVoiceGallery?.visibility = if (number <= 0) View.VISIBLE else View.INVISIBLE
        voiceGalleryConstraint?.visibility = if (number <= 0) View.GONE else View.VISIBLE
    }

    /**
     * Shows the call-status icon from castState. Inactive hides it, Busy shows a fixed icon, and
     * Active alternates two icons every second by reposting itself with the flag flipped: true
     * shows tel01, one second later false shows tell02, then tel01 again. Any other state leaves
     * the icon as it was. Clearing the handler first keeps a single toggle chain alive, and the
     * chain ends on the first tick after castState stops being Active.
     */
    fun setTelIcon(flg: Boolean) {
        telIconHandler.removeCallbacksAndMessages(null)
        if (castState == Flags.UserLoginFlags.Inactive.value) {
            onoffline!!.visibility = View.INVISIBLE
        } else if (castState == Flags.UserLoginFlags.Active.value) {
            onoffline!!.visibility = View.VISIBLE
            onoffline!!.setImageResource(R.drawable.icon_profile_tel01)
            if (flg) {
                onoffline!!.setImageResource(R.drawable.icon_profile_tel01)
            } else {
                onoffline!!.setImageResource(R.drawable.icon_profile_tell02)
            }
            telIconHandler.postDelayed({ setTelIcon(!flg) }, 1000)
        } else if (castState == Flags.UserLoginFlags.Busy.value) {
            onoffline!!.visibility = View.VISIBLE
            onoffline!!.setImageResource(R.drawable.icon_profile_tell04)
        }
    }

    /**
     * Chooses the call caption and its tint from the global UserDetailInfo.pointFlg. true gives
     * the point caption in cast_profile_tel_point, and false the coin caption in
     * cast_profile_tel_coin. The text and the icon background share one color, so both switch
     * together.
     */
    fun setPointIcon(){
        var editText = activity!!.findViewById<TextView>(R.id.text_intro_call)
        var image = activity!!.findViewById<ImageView>(R.id.icon_image_point)

        if(UserDetailInfo.pointFlg) {
            editText.text = "無料ポイントでお話しできます"
            editText.setTextColor(ContextCompat.getColor(context!!, R.color.cast_profile_tel_point))
            image.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context!!, R.color.cast_profile_tel_point))

        }else{
            editText.text = "コイン通話を受け付けています"
            editText.setTextColor(ContextCompat.getColor(context!!, R.color.cast_profile_tel_coin))
            image.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context!!, R.color.cast_profile_tel_coin))

        }
    }

    /**
     * Passes this fragment and the FROM_MYPAGE code, the same code onActivityResult checks before
     * reading the new time. commitAllowingStateLoss lets the transaction run even after state has
     * been saved, but it may be lost if the activity is then recreated.
     */
    internal fun displayStandByDialog() {
        val dialogFragment = StandByDialogFragment.newInstance(this, RequestCode.ToStandbyPopup.FROM_MYPAGE)
        val manager = fragmentManager!!
        val fragTransaction = manager.beginTransaction()
        fragTransaction.add(dialogFragment, "dialog")
        fragTransaction.commitAllowingStateLoss()
    }

    /**
     * Adds UserListFragment by tag with no container id, so the manager attaches it without
     * placing its view in any layout container, and nothing is removed. commit() throws
     * IllegalStateException if it is called after the activity's state has been saved.
     */
    internal fun replaceToUserFrag() {
        val newFragment = UserListFragment()
        val manager = fragmentManager!!
        val fragTransaction = manager.beginTransaction()
        fragTransaction.add(newFragment, "ユーザーリスト")
        fragTransaction.commit()
    }

    /**
     * Paints the three section backgrounds, MainActivity's toolbar and the status bar with one
     * color. The cast means the fragment works only inside MainActivity, and initView must already
     * have bound the layouts, or !! throws.
     */
    private fun setThemeColor(color: Int) {
        messageLayout!!.setBackgroundColor(color)
        voiceGalleryLayout!!.setBackgroundColor(color)
        profileLayout!!.setBackgroundColor(color)
        val mainActivity = activity as MainActivity
        mainActivity.toolbar!!.setBackgroundColor(color)
        mainActivity.setStatusBarColor(color)
    }

    /**
     * Fetches the cast's voice gallery. The five inner tasks share one shape: onPreExecute builds
     * a GET URL on the calling thread, and doInBackground reads the whole body on a worker thread,
     * returning null on any caught error. onPostExecute stores the raw string in the companion,
     * shows a generic error dialog for null and otherwise dispatches on the JSON status.
     */
    inner class GetVoiceGalleryTask : AsyncTask<Void, Void, String>() {
        val fragment = this@MypageFragment

        internal var json_url: String? = null

        override fun onPreExecute() {
            // userId is read at execute time, so a change to it afterwards does not affect this
            // request.
            json_url = ServerConfig.VOICE_GALLERY_URL + "?cast_id=" + UserDetailInfo.userId
        }

        override fun doInBackground(vararg voids: Void): String? {
            try {
                val url = URL(json_url)
                // openConnection does not connect yet. Reading inputStream sends the GET and
                // throws IOException both for connection failures and for HTTP error status codes,
                // and either case ends in null.
                val httpURLConnection = url.openConnection() as HttpURLConnection
                val inputStream = httpURLConnection.inputStream
                val response = Utils.convertInputStreamToString(inputStream)
                httpURLConnection.disconnect()
                return response

            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            return null
        }

        override fun onPostExecute(result: String?) {
            // Stored before the null check, so a failed fetch also clears the previous response.
            json_string_voiceGallery = result

            if (json_string_voiceGallery == null) {
                IOSDialog.Builder(activity)
                        .setTitle(R.string.AlertTitleError)
                        .setMessage(R.string.AlertMsgError)
                        .setPositiveButton(R.string.server_alert_confirm,
                            DialogInterface.OnClickListener { dialog, whichButton ->
                                // キャンセルボタン処理
                                dialog.dismiss()
                            }).show()
            } else {
                // Any JSON problem, missing key or exception from the rendering code lands in the
                // catch below and is only logged; no dialog is shown.
                try {
                    val jsonObject = JSONObject(json_string_voiceGallery)
                    val execSts = jsonObject.getInt("status")

                    if (execSts == Flags.Status.Success.value) {
                        val jsonResult = jsonObject.getJSONArray("result")
                        setVoiceGalleryView(jsonResult)
                    } else {
                        // Error
                        val message = jsonObject.getString("message")
                        // message is read before the status is examined, so an error reply without
                        // it throws and skips every dialog, the blacklist one included. For
                        // blacklist, dismissing sets the logout flag through SignOutActivity,
                        // opens LoginActivity and finishes the host activity.
                        if (execSts == Flags.Status.blacklist.value) {
                            IOSDialog.Builder(activity)
                                    .setTitle(R.string.AlertTitleBlanklist)
                                    .setMessage(R.string.AlertMsgBlanklist)
                                    .setPositiveButton(R.string.server_alert_confirm,
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                                dialog!!.dismiss()

                                                SignOutActivity().setLogoutFlg()

                                                val goLogin = Intent(activity, LoginActivity::class.java)
                                                startActivity(goLogin)
                                                (context as Activity).finish()
                                            }
                                        }).show()
                        } else if (execSts == Flags.Status.maintenance.value) {
                            IOSDialog.Builder(activity)
                                    .setTitle(R.string.AlertTitleMaintain)
                                    .setMessage(R.string.AlertMsgMaintain)
                                    .setPositiveButton(R.string.server_alert_confirm,
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                                dialog!!.dismiss()

                                                FirebaseAuth.getInstance().signOut()

                                                val mStartActivity = Intent(activity, LoginActivity::class.java)
                                                val mPendingIntentId = 123456
                                                // FLAG_CANCEL_CURRENT cancels any existing
                                                // PendingIntent with the same request code and
                                                // intent before creating this one, so only the
                                                // newest scheduled start remains.
                                                val mPendingIntent = PendingIntent.getActivity(activity, mPendingIntentId, mStartActivity,
                                                    PendingIntent.FLAG_CANCEL_CURRENT)
                                                val mgr = activity!!.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                                                mgr[AlarmManager.RTC, System.currentTimeMillis() + 100] = mPendingIntent
                                                (context as Activity).finish()
                                            }
                                        }).show()
                        } else if (execSts == Flags.Status.app_update.value) {
                            IOSDialog.Builder(activity)
                                    .setTitle(R.string.AlertTitleUpdate)
                                    .setMessage(R.string.AlertMsgUpdate)
                                    .setPositiveButton(R.string.server_alert_confirm,
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                                dialog!!.dismiss()
                                                val marketUri: Uri
                                                var sdkVersion = Build.VERSION.SDK_INT
                                                if (sdkVersion < Build.VERSION_CODES.FROYO) {
                                                    marketUri = Uri.parse(Flags.Common.GooglePlayUrlByMarket.value)
                                                } else {
                                                    marketUri = Uri.parse(Flags.Common.GooglePlayUrlByPlay.value)
                                                }
                                                val myAppLinkToMarket = Intent(Intent.ACTION_VIEW, marketUri)
                                                try {
                                                    startActivity(myAppLinkToMarket)
                                                } catch (e: ActivityNotFoundException) {
                                                }
                                            }
                                        }).show()
                        } else {
                            // Any other status shows the server's own message under the app name.
                            IOSDialog.Builder(activity)
                                    .setTitle(R.string.app_name)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.server_alert_confirm,
                                        DialogInterface.OnClickListener { dialog, whichButton ->
                                            // キャンセルボタン処理
                                            dialog.dismiss()
                                        }).show()
                        }
                    }

                } catch (e: Exception) {
                    Log.e("log_tag", "the Error parsing data " + e.toString())
                }

            }
        }
    }

    /**
     * Fetches the cast's sub-icons and rebuilds the profile image pager from them. Slot 0 holds
     * the main icon from GetData; this task only decides whether slots 1 and 2 are shown and what
     * they load.
     */
    inner class GetSubIcon : AsyncTask<Void, Void, String>() {
        /**
         * GetSubIconIndicatorClickListener receives this task rather than the fragment, and this
         * field gives it a way back to the enclosing fragment.
         */
        val fragment = this@MypageFragment

        internal var json_url: String? = null

        override fun onPreExecute() {
            json_url = ServerConfig.UPDATE_SUB_ICON + "?cast_id=" + UserDetailInfo.userId
            LogUtils.outd(TAG, "GetSubIconTask-Api", "サブアイコン-Url", "" + json_url)
        }

        override fun doInBackground(vararg voids: Void): String? {
            try {
                val url = URL(json_url)
                val httpURLConnection = url.openConnection() as HttpURLConnection
                val inputStream = httpURLConnection.inputStream
                val response = Utils.convertInputStreamToString(inputStream)
                httpURLConnection.disconnect()
                return response

            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            return null
        }

        override fun onPostExecute(result: String?) {
            json_string_subIcon = result
            LogUtils.outd(TAG, "GetSubIconTask-Api", "Response", "" + json_string_subIcon)

            if (json_string_subIcon == null) {
                Log.i("Mypageプロフィール編集して取得JSON", "" + json_string_subIcon)
                IOSDialog.Builder(activity)
                        .setTitle(R.string.AlertTitleError)
                        .setMessage(R.string.AlertMsgError)
                        .setPositiveButton(R.string.server_alert_confirm,
                            DialogInterface.OnClickListener { dialog, whichButton ->
                                // キャンセルボタン処理
                                dialog.dismiss()
                            }).show()
            } else {
                try {
                    val jsonObject = JSONObject(json_string_subIcon)
                    val execSts = jsonObject.getInt("status")

                    if (execSts == Flags.Status.Success.value) {
                        // Starts at 1 for the main icon and grows by one per result entry, giving
                        // the indicator's page count.
                        var itemCount = 1
                        val jsonResult = jsonObject.getJSONArray("result")
                        // Both sub-icon slots are hidden first, so an icon missing from this
                        // response drops out of the pager.
                        backImgList[1].visibility = View.INVISIBLE
                        backImgList[2].visibility = View.INVISIBLE
                        // 0..length - 1 is an empty range when the array is empty, which leaves
                        // only the main icon.
                        for (num in 0..jsonResult.length() - 1) {
                            val item: JSONObject = jsonResult.getJSONObject(num)
                            val subType: String = item.getString("sub_type")
                            val subTypeNum: Int = Integer.parseInt(subType)
                            // sub_type indexes backImgList directly, so it must be 0, 1 or 2. Any
                            // other value throws, and after the outer catch the pager keeps its
                            // previous adapter.
                            backImgList[subTypeNum].visibility = View.VISIBLE
                            val iconImage: String = ServerConfig.UPLOAD_IMG_LINK + item.getString("img_file")
                            Glide.with(context!!).load(iconImage).into(backImgList[subTypeNum])

                            // sub_type 1 records castSubIconFile1; every other value, 0 included,
                            // records castSubIconFile2.
                            if(subTypeNum == 1) {
                                castSubIconFile1 = iconImage
                            } else {
                                castSubIconFile2 = iconImage
                            }
                            itemCount++
                        }

                        // init Image Adapter
                        val imageAdapter = CastProfileImageAdapter()
                        pagerAdapter.clear()
                        // Visible views become pages in index order. Slot 0 keeps the default
                        // visibility of a new ImageView and nothing here hides it, so it is the
                        // first page.
                        backImgList.forEach {
                            if(it.visibility == View.VISIBLE) pagerAdapter.add(it)
                        }

                        imageAdapter.setData(pagerAdapter)
                        pager = activity!!.findViewById(R.id.cast_profile_img_pager)
                        // Old page views are removed before the new adapter goes in, so a refetch
                        // starts from an empty pager.
                        pager?.removeAllViews()
                        pager?.adapter = imageAdapter
                        val pageIndicatorView = activity!!.findViewById<PageIndicatorView>(R.id.pageIndicatorView)
                        // This counts entries, not visible views: two entries with the same
                        // sub_type give 3 here while the pager has only 2 pages.
                        pageIndicatorView.count = itemCount
                        pageIndicatorView.setClickListener(GetSubIconIndicatorClickListener(this, pageIndicatorView))
                    } else {
                        // Error
                        LogUtils.outd(TAG, "GetSubIconTask-Api", "失敗", "" + execSts)
                        val message = jsonObject.getString("message")

                        // Blacklist handling matches the gallery task: set the logout flag, open
                        // LoginActivity, finish the host activity.
                        if (execSts == Flags.Status.blacklist.value) {
                            IOSDialog.Builder(activity)
                                    .setTitle(R.string.AlertTitleBlanklist)
                                    .setMessage(R.string.AlertMsgBlanklist)
                                    .setPositiveButton(R.string.server_alert_confirm,
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                                dialog!!.dismiss()

                                                SignOutActivity().setLogoutFlg()

                                                val goLogin = Intent(activity, LoginActivity::class.java)
                                                startActivity(goLogin)
                                                (context as Activity).finish()
                                            }
                                        }).show()
                        } else if (execSts == Flags.Status.maintenance.value) {
                            IOSDialog.Builder(activity)
                                    .setTitle(R.string.AlertTitleMaintain)
                                    .setMessage(R.string.AlertMsgMaintain)
                                    .setPositiveButton(R.string.server_alert_confirm,
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                                dialog!!.dismiss()
                                                var myAppLinkToMarket : Intent
                                                // マーケット遷移用インテントを生成
                                                var sdkVersion = Build.VERSION.SDK_INT
                                                if (sdkVersion < Build.VERSION_CODES.FROYO) {
                                                    myAppLinkToMarket = Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(Flags.Common.GooglePlayUrlByMarket.value))
                                                } else {
                                                    myAppLinkToMarket = Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(Flags.Common.GooglePlayUrlByPlay.value))
                                                }
                                                try {
                                                    startActivity(myAppLinkToMarket)
                                                } catch (e: ActivityNotFoundException) {
                                                    // TODO アプリ起動失敗
                                                }

                                            }
                                        }).show()
                        } else if (execSts == Flags.Status.app_update.value) {
                            IOSDialog.Builder(activity)
                                    .setTitle(R.string.AlertTitleUpdate)
                                    .setMessage(R.string.AlertMsgUpdate)
                                    .setPositiveButton(R.string.server_alert_confirm,
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                                dialog!!.dismiss()
                                                var myAppLinkToMarket : Intent
                                                // マーケット遷移用インテントを生成
                                                var sdkVersion = Build.VERSION.SDK_INT
                                                if (sdkVersion < Build.VERSION_CODES.FROYO) {
                                                    myAppLinkToMarket = Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(Flags.Common.GooglePlayUrlByMarket.value))
                                                } else {
                                                    myAppLinkToMarket = Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(Flags.Common.GooglePlayUrlByPlay.value))
                                                }
                                                try {
                                                    startActivity(myAppLinkToMarket)
                                                } catch (e: ActivityNotFoundException) {
                                                    // TODO アプリ起動失敗
                                                }

                                            }
                                        }).show()
                        } else {
                            IOSDialog.Builder(activity)
                                    .setTitle(R.string.app_name)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.server_alert_confirm,
                                        DialogInterface.OnClickListener { dialog, whichButton ->
                                            // キャンセルボタン処理
                                            dialog.dismiss()
                                        }).show()
                        }
                    }

                } catch (e: Exception) {
                    Log.e("log_tag", "the Error parsing data " + e.toString())
                }

            }
        }
    }

    /**
     * Fetches the main profile and copies its fields into the companion. It then fills the header
     * views, starts the call icon, rebuilds the ten-row management list and draws the review
     * stars.
     */
    inner class GetData : AsyncTask<Void, Void, String>() {
        val fragment = this@MypageFragment

        internal var json_url: String? = null

        override fun doInBackground(vararg voids: Void): String? {
            try {
                val url = URL(json_url)
                val httpURLConnection = url.openConnection() as HttpURLConnection
                val inputStream = httpURLConnection.inputStream
                val response = Utils.convertInputStreamToString(inputStream)
                httpURLConnection.disconnect()
                // Holds the worker thread for half a second after the body is read; an interrupt
                // during the wait is caught, and the task reports null.
                Thread.sleep(500)
                return response
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            return null
        }

        override fun onPreExecute() {
            // Appends id= with no separator of its own, so any separator before the query has to
            // come from MY_PAGE_URL.
            json_url = ServerConfig.MY_PAGE_URL + "id=" + UserDetailInfo.userId
            LogUtils.outd(TAG, "GetDataTask-Api", "Mypage(キャスト)プロフィール-Url", "" + json_url)
        }

        override fun onProgressUpdate(vararg values: Void) {
            super.onProgressUpdate(*values)
        }

        override fun onPostExecute(result: String?) {

            Log.i("execute","test")
            json_string = result

            if (json_string == null) {
                Log.i("Mypageプロフィール編集して取得JSON", "" + json_string)
                IOSDialog.Builder(activity)
                        .setTitle(R.string.AlertTitleError)
                        .setMessage(R.string.AlertMsgError)
                        .setPositiveButton(R.string.server_alert_confirm,
                            DialogInterface.OnClickListener { dialog, whichButton ->
                                // キャンセルボタン処理
                                dialog.dismiss()
                            }).show()

            } else {
                try {

                    val jsonObject = JSONObject(json_string)
                    val execSts = jsonObject.getInt("status")

                    if (execSts == Flags.Status.Success.value) {
                        val jsonResult = jsonObject.getJSONObject("result")
                        castProfileImgFile = jsonResult.getString("icon")
                        castProfileImgType = jsonResult.getString("icon_type")
                        name = jsonResult.getString("name")
                        intro = jsonResult.getString("intro_text")
                        oneWord = jsonResult.getString("oneline_text")
                        tagOneDis = jsonResult.getString("tag1")
                        tagTwoDis = jsonResult.getString("tag2")
                        tagThreeDis = jsonResult.getString("tag3")
                        situation = jsonResult.getString("spcl_situation")
                        voiceFeature = jsonResult.getString("voice_Characteristic")
                        voiceFile = jsonResult.getString("voice")
                        continueCode = jsonResult.getString("inheriting_code")
                        castState = jsonResult.getString("login_flg")
                        reviewPoint = jsonResult.getString("review_point").toDouble()
                        reviewCount = jsonResult.getString("review_count").toInt()

                        val finalImg: String
                        var imgLink: String = ""
                        // Default icons come from DEF_IMG_URL and uploaded ones from
                        // UPLOAD_IMG_LINK; any other icon_type leaves the link empty.
                        if (castProfileImgType == Flags.ImgType.Default.value) {
                            imgLink = ServerConfig.DEF_IMG_URL + castProfileImgFile
                        } else if (castProfileImgType == Flags.ImgType.Upload.value) {
                            imgLink = ServerConfig.UPLOAD_IMG_LINK + castProfileImgFile
                        }
                        finalImg = imgLink
                        try {
                            // Loads into pager slot 0. It has its own try, so a failure here does
                            // not stop the text views and the list from updating.
                            Glide.with(context!!).load(finalImg).into(backImgList[0])
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }

                        // Starts from the tel01 frame; the toggle continues only while castState
                        // is Active.
                        setTelIcon(true)
                        // An empty intro shows a fixed greeting. Otherwise newlines become <br>,
                        // because HTML parsing treats raw newlines as spaces, and the converted
                        // text is written back into intro.
                        if (intro == "") {
                            castIntro!!.text = "よろしくお願いします。"
                        } else {
                            intro = intro!!.replace("\n", "<br>")
                            castIntro!!.text = HtmlCompat.fromHtml(intro!!, HtmlCompat.FROM_HTML_MODE_COMPACT)

                        }
                        castOneWord!!.text = oneWord
                        tagOne!!.text = tagOneDis
                        tagTwo!!.text = tagTwoDis
                        tagThree!!.text = tagThreeDis

                        // Replaces the placeholder with the full list built from
                        // CastManageInfo.castStatus. A stored schedule response is copied in,
                        // because GetScheduleData writes only to the adapter that is current when
                        // it finishes.
                        if (activity != null) {
                            mypageAdapter = MypageAdapter(activity!!, CastManageInfo.castStatus)
                            json_string_schedule?.let {
                                mypageAdapter!!.json_string_schedule = it
                            }
                            mypageAdapter!!.add(MypageItemInfo("待機", ""))
                            mypageAdapter!!.add(MypageItemInfo("ポイント通話", ""))
                            // The seperetor rows are added like real rows, so the list holds ten
                            // items in all, three of them separators.
                            mypageAdapter!!.add(MypageItemInfo("seperetor", ""))
                            mypageAdapter!!.add(MypageItemInfo("スケジュール", "編集する"))
                            mypageAdapter!!.add(MypageItemInfo("ボイスギャラリー", "編集する"))
                            mypageAdapter!!.add(MypageItemInfo("seperetor", ""))
                            mypageAdapter!!.add(MypageItemInfo("ユーザーリスト", "確認する"))
                            mypageAdapter!!.add(MypageItemInfo("キャスト管理", "確認する"))
                            mypageAdapter!!.add(MypageItemInfo("seperetor", ""))
                            mypageAdapter!!.add(MypageItemInfo("引継ぎコード", "発行する"))
                            managementList!!.adapter = mypageAdapter

                            // Remeasured because the row count grew from three to ten.
                            setListViewHeightBasedOnChildren(managementList!!)

                            // Set Click Listener
                            managementList!!.setOnItemClickListener(MypageFragmentGetDataOnPostExecute3(this))

                            // Reached only on success, after reviewPoint and reviewCount have been
                            // assigned above.
                            initReview()
                        }

                    } else {
                        // WebListenerError
                        LogUtils.outd(TAG, "GetDataTask-Api", "失敗", "" + execSts)
                        val message = jsonObject.getString("message")

                        // Error statuses use the same dialogs as the gallery task: logout for
                        // blacklist, delayed restart at login for maintenance, the store link for
                        // app update, and the server message otherwise.
                        if (execSts == Flags.Status.blacklist.value) {
                            IOSDialog.Builder(activity)
                                    .setTitle(R.string.AlertTitleBlanklist)
                                    .setMessage(R.string.AlertMsgBlanklist)
                                    .setPositiveButton(R.string.server_alert_confirm,
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                                dialog!!.dismiss()

                                                SignOutActivity().setLogoutFlg()

                                                val goLogin = Intent(activity, LoginActivity::class.java)
                                                startActivity(goLogin)
                                                (context as Activity).finish()
                                            }
                                        }).show()
                        } else if (execSts == Flags.Status.maintenance.value) {
                            IOSDialog.Builder(activity)
                                    .setTitle(R.string.AlertTitleMaintain)
                                    .setMessage(R.string.AlertMsgMaintain)
                                    .setPositiveButton(R.string.server_alert_confirm,
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                                dialog!!.dismiss()
                                                FirebaseAuth.getInstance().signOut()

                                                val mStartActivity = Intent(activity, LoginActivity::class.java)
                                                val mPendingIntentId = 123456
                                                val mPendingIntent = PendingIntent.getActivity(activity, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT)
                                                val mgr = activity!!.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                                                mgr[AlarmManager.RTC, System.currentTimeMillis() + 100] = mPendingIntent
                                                (context as Activity).finish()
                                            }
                                        }).show()
                        } else if (execSts == Flags.Status.app_update.value) {
                            IOSDialog.Builder(activity)
                                    .setTitle(R.string.AlertTitleUpdate)
                                    .setMessage(R.string.AlertMsgUpdate)
                                    .setPositiveButton(R.string.server_alert_confirm,
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                                dialog!!.dismiss()
                                                var myAppLinkToMarket : Intent
                                                // マーケット遷移用インテントを生成
                                                var sdkVersion = Build.VERSION.SDK_INT
                                                if (sdkVersion < Build.VERSION_CODES.FROYO) {
                                                    myAppLinkToMarket = Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(Flags.Common.GooglePlayUrlByMarket.value))
                                                } else {
                                                    myAppLinkToMarket = Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(Flags.Common.GooglePlayUrlByPlay.value))
                                                }
                                                try {
                                                    startActivity(myAppLinkToMarket)
                                                } catch (e: ActivityNotFoundException) {
                                                    // TODO アプリ起動失敗
                                                }

                                            }
                                        }).show()
                        } else {
                            IOSDialog.Builder(activity)
                                    .setTitle(R.string.app_name)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.server_alert_confirm,
                                        DialogInterface.OnClickListener { dialog, whichButton ->
                                            // キャンセルボタン処理
                                            dialog.dismiss()
                                        }).show()
                        }
                    }

                } catch (e: Exception) {
                    Log.e("log_tag", "the Error parsing data " + e.toString())
                }

            }
        }
    }

    /**
     * Fetches the schedule entries, hands the raw response to the current adapter and renders the
     * eight-day strip.
     */
    inner class GetScheduleData : AsyncTask<Void, Void, String>() {
        val fragment = this@MypageFragment

        internal var json_url: String? = null

        override fun onPreExecute() {
            json_url = ServerConfig.SCHEDULE_URL + "?cast_id=" + UserDetailInfo.userId
        }

        override fun doInBackground(vararg voids: Void): String? {
            try {
                val url = URL(json_url)
                val httpURLConnection = url.openConnection() as HttpURLConnection
                val inputStream = httpURLConnection.inputStream
                val response = Utils.convertInputStreamToString(inputStream)
                httpURLConnection.disconnect()
                return response

            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            return null
        }

        override fun onPostExecute(result: String?) {
            json_string_schedule = result
            LogUtils.outd(TAG, "GetScheduleTask-Api", "Response", "" + json_string_schedule)

            if (json_string_schedule == null) {
                Log.i("Mypageプロフィール編集して取得JSON", "" + json_string_schedule)
                IOSDialog.Builder(activity)
                        .setTitle(R.string.AlertTitleError)
                        .setMessage(R.string.AlertMsgError)
                        .setPositiveButton(R.string.server_alert_confirm,
                            DialogInterface.OnClickListener { dialog, whichButton ->
                                // キャンセルボタン処理
                                dialog.dismiss()
                            }).show()
            } else {
                try {
                    val jsonObject = JSONObject(json_string_schedule)
                    val execSts = jsonObject.getInt("status")

                    if (execSts == Flags.Status.Success.value) {
                        // mypageAdapter is non-null here because initView created the placeholder
                        // during onResume, before this result could be delivered. An adapter that
                        // GetData builds afterwards gets the string from the companion instead.
                        mypageAdapter!!.json_string_schedule = json_string_schedule
                        val jsonResult = jsonObject.getJSONArray("result")
                        initScheduleView(jsonResult)

                    } else {
                        // Error
                        LogUtils.outd(TAG, "GetDataTask-Api", "失敗", "" + execSts)
                        val message = jsonObject.getString("message")

                        // Blacklist: set the logout flag, open LoginActivity and finish the host
                        // activity.
                        if (execSts == Flags.Status.blacklist.value) {
                            IOSDialog.Builder(activity)
                                    .setTitle(R.string.AlertTitleBlanklist)
                                    .setMessage(R.string.AlertMsgBlanklist)
                                    .setPositiveButton(R.string.server_alert_confirm,
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                                dialog!!.dismiss()

                                                SignOutActivity().setLogoutFlg()

                                                val goLogin = Intent(activity, LoginActivity::class.java)
                                                startActivity(goLogin)
                                                (context as Activity).finish()
                                            }
                                        }).show()
                        } else if (execSts == Flags.Status.maintenance.value) {
                            IOSDialog.Builder(activity)
                                    .setTitle(R.string.AlertTitleMaintain)
                                    .setMessage(R.string.AlertMsgMaintain)
                                    .setPositiveButton(R.string.server_alert_confirm,
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                                dialog!!.dismiss()
                                                val myAppLinkToMarket : Intent
                                                // マーケット遷移用インテントを生成
                                                val sdkVersion = Build.VERSION.SDK_INT
                                                if (sdkVersion < Build.VERSION_CODES.FROYO) {
                                                    myAppLinkToMarket = Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(Flags.Common.GooglePlayUrlByMarket.value))
                                                } else {
                                                    myAppLinkToMarket = Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(Flags.Common.GooglePlayUrlByPlay.value))
                                                }
                                                try {
                                                    startActivity(myAppLinkToMarket)
                                                } catch (e: ActivityNotFoundException) {
                                                    // TODO アプリ起動失敗
                                                }

                                            }
                                        }).show()
                        } else if (execSts == Flags.Status.app_update.value) {
                            IOSDialog.Builder(activity)
                                    .setTitle(R.string.AlertTitleUpdate)
                                    .setMessage(R.string.AlertMsgUpdate)
                                    .setPositiveButton(R.string.server_alert_confirm,
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                                dialog!!.dismiss()
                                                val myAppLinkToMarket : Intent
                                                // マーケット遷移用インテントを生成
                                                val sdkVersion = Build.VERSION.SDK_INT
                                                if (sdkVersion < Build.VERSION_CODES.FROYO) {
                                                    myAppLinkToMarket = Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(Flags.Common.GooglePlayUrlByMarket.value))
                                                } else {
                                                    myAppLinkToMarket = Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(Flags.Common.GooglePlayUrlByPlay.value))
                                                }
                                                try {
                                                    startActivity(myAppLinkToMarket)
                                                } catch (e: ActivityNotFoundException) {
                                                    // TODO アプリ起動失敗
                                                }

                                            }
                                        }).show()
                        } else {
                            IOSDialog.Builder(activity)
                                    .setTitle(R.string.app_name)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.server_alert_confirm,
                                        DialogInterface.OnClickListener { dialog, whichButton ->
                                            // キャンセルボタン処理
                                            dialog.dismiss()
                                        }).show()
                        }
                    }

                } catch (e: Exception) {
                    Log.e("log_tag", "the Error parsing data " + e.toString())
                }

            }
        }
    }

    /**
     * Fetches the detailed profile, whose result is either a boolean or an object. false sets all
     * ten answers to ひみつ and resets the theme to colorPrimary. An object fills the answers, the
     * debut day count and the theme color. Either way, the edit button becomes visible only on a
     * successful status.
     */
    inner class GetDetailProfileData : AsyncTask<Void, Void, String>() {
        val fragment = this@MypageFragment

        internal var json_url: String? = null

        override fun onPreExecute() {
            json_url = ServerConfig.DETAIL_PROFILE_URL + "?cast_id=" + UserDetailInfo.userId
            LogUtils.outd(TAG, "GetDetailProfileDataTask-Api", "詳細プロフィール-Url", "" + json_url)
        }

        override fun doInBackground(vararg voids: Void): String? {
            try {
                val url = URL(json_url)
                val httpURLConnection = url.openConnection() as HttpURLConnection
                val inputStream = httpURLConnection.inputStream
                val response = Utils.convertInputStreamToString(inputStream)
                httpURLConnection.disconnect()
                return response

            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            return null
        }

        override fun onPostExecute(result: String?) {
            json_string_profile = result
            LogUtils.outd(TAG, "GetDetailProfileDataTask-Api", "Response", "" + json_string_profile)

            if (json_string_profile == null) {
                Log.i("Mypageプロフィール編集して取得JSON", "" + json_string_profile)
                IOSDialog.Builder(activity)
                        .setTitle(R.string.AlertTitleError)
                        .setMessage(R.string.AlertMsgError)
                        .setPositiveButton(R.string.server_alert_confirm,
                            DialogInterface.OnClickListener { dialog, whichButton ->
                                // キャンセルボタン処理
                                dialog.dismiss()
                            }).show()
            } else {
                try {
                    val jsonObject = JSONObject(json_string_profile)
                    val execSts = jsonObject.getInt("status")

                    if (execSts == Flags.Status.Success.value) {
                        try {
                            // getBoolean throws JSONException when result is an object, which
                            // switches to the object branch below. true changes nothing except
                            // showing the edit button.
                            val jsonResult = jsonObject.getBoolean("result")
                            if (!jsonResult) {
                                for (question in Question.values()) {
                                    profileAnswers[question.idx].text = "ひみつ"
                                }

                                themeColor = context!!.getColor(R.color.colorPrimary)
                                setThemeColor(themeColor)
                            }
                        } catch (e: JSONException) {
                            // "result" holds the profile object instead of a boolean
                            val jsonResult = jsonObject.getJSONObject("result")
                            // Fills the answers in enum order up to Debut. getString returns the
                            // text "null" for a JSON null, so that text and an empty string both
                            // count as unanswered. A missing key throws from inside this catch
                            // block and reaches the outer catch, so the theme is not applied and
                            // the edit button stays hidden.
                            for (question in Question.values()) {
                                if(question.param == "debut") break
                                var isNull = false
                                if (jsonResult.getString(question.param).isNullOrEmpty() || jsonResult.getString(question.param) == "null") isNull = true

                                if (isNull) {
                                    profileAnswers[question.idx].text = "ひみつ"
                                } else {
                                    profileAnswers[question.idx].text = jsonResult.getString(question.param)
                                }
                            }
                            var isNull = false
                            // An all-zero date is treated as unanswered as well.
                            if (jsonResult.getString("debut").isNullOrEmpty() || jsonResult.getString("debut") == "null"
                                || jsonResult.getString("debut") == "0000-00-00") isNull = true
                            if (isNull) {
                                profileAnswers[Question.Debut.idx].text = "ひみつ"
                            } else {
                                // Only the current instant is taken here, and the Tokyo zone does
                                // not change it. The debut string is parsed as midnight in the
                                // device's default zone. The millisecond difference divided by
                                // 86,400,000 is truncated to whole days: a debut 10 days and 5
                                // hours ago shows 10日, and a future date shows zero or a negative
                                // count.
                                val current: Date = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPANESE).time
                                val sdf = SimpleDateFormat("yyyy-MM-dd")
                                val currentDate = current.time
                                // parse throws ParseException for text not in yyyy-MM-dd form; the
                                // outer catch logs it and the theme is left unapplied.
                                val debutDate = sdf.parse((jsonResult.getString("debut"))).time
                                val diff: Long = (currentDate - debutDate) / 86400000
                                profileAnswers[Question.Debut.idx].text = diff.toString() + "日"
                            }

                            // The text "null" falls back to colorPrimary. Anything else gets a #
                            // prefix, so a six-digit hex such as 336699 parses as an opaque color,
                            // while an invalid value throws IllegalArgumentException into the
                            // outer catch.
                            themeColor = if(jsonResult.getString("color") == "null")
                                context!!.getColor(R.color.colorPrimary)
                            else Color.parseColor("#" + jsonResult.getString("color"))

                            setThemeColor(themeColor)
                        }
                        // Shown only after a successful parse, so json_string_profile holds this
                        // response whenever the edit button passes it on.
                        castEdit!!.visibility = View.VISIBLE
                    } else {
                        // WebListenerError
                        LogUtils.outd(TAG, "GetDetailProfileDataTask-Api", "失敗", "" + execSts)
                        val message = jsonObject.getString("message")

                        // Error handling mirrors GetData: logout on blacklist, delayed restart at
                        // login on maintenance, the store link on app update, and the server
                        // message otherwise.
                        if (execSts == Flags.Status.blacklist.value) {
                            IOSDialog.Builder(activity)
                                    .setTitle(R.string.AlertTitleBlanklist)
                                    .setMessage(R.string.AlertMsgBlanklist)
                                    .setPositiveButton(R.string.server_alert_confirm,
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                                dialog!!.dismiss()

                                                SignOutActivity().setLogoutFlg()

                                                val goLogin = Intent(activity, LoginActivity::class.java)
                                                startActivity(goLogin)
                                                (context as Activity).finish()
                                            }
                                        }).show()
                        } else if (execSts == Flags.Status.maintenance.value) {
                            IOSDialog.Builder(activity)
                                    .setTitle(R.string.AlertTitleMaintain)
                                    .setMessage(R.string.AlertMsgMaintain)
                                    .setPositiveButton(R.string.server_alert_confirm,
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                                dialog!!.dismiss()
                                                FirebaseAuth.getInstance().signOut()

                                                val mStartActivity = Intent(activity, LoginActivity::class.java)
                                                val mPendingIntentId = 123456
                                                val mPendingIntent = PendingIntent.getActivity(activity, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT)
                                                val mgr = activity!!.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                                                mgr[AlarmManager.RTC, System.currentTimeMillis() + 100] = mPendingIntent
                                                (context as Activity).finish()
                                            }
                                        }).show()
                        } else if (execSts == Flags.Status.app_update.value) {
                            IOSDialog.Builder(activity)
                                    .setTitle(R.string.AlertTitleUpdate)
                                    .setMessage(R.string.AlertMsgUpdate)
                                    .setPositiveButton(R.string.server_alert_confirm,
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                                dialog!!.dismiss()
                                                val myAppLinkToMarket : Intent
                                                // マーケット遷移用インテントを生成
                                                val sdkVersion = Build.VERSION.SDK_INT
                                                if (sdkVersion < Build.VERSION_CODES.FROYO) {
                                                    myAppLinkToMarket = Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(Flags.Common.GooglePlayUrlByMarket.value))
                                                } else {
                                                    myAppLinkToMarket = Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(Flags.Common.GooglePlayUrlByPlay.value))
                                                }
                                                try {
                                                    startActivity(myAppLinkToMarket)
                                                } catch (e: ActivityNotFoundException) {
                                                    // TODO アプリ起動失敗
                                                }

                                            }
                                        }).show()
                        } else {
                            IOSDialog.Builder(activity)
                                    .setTitle(R.string.app_name)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.server_alert_confirm,
                                        DialogInterface.OnClickListener { dialog, whichButton ->
                                            // キャンセルボタン処理
                                            dialog.dismiss()
                                        }).show()
                        }
                    }

                } catch (e: Exception) {
                    Log.e("log_tag", "the Error parsing data " + e.toString())
                }

            }
        }
    }
}

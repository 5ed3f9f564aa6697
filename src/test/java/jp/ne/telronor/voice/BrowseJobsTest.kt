/*
 * Exercises the browsing screens under Robolectric against the TestSupport server: home, the full
 * and per-feel cast grids, cast and user profiles, following, the paged follower list and its
 * badge, blocking and blacklisting, reports and review paging. api puts test data on the server
 * with form POSTs and reads it back with GETs, so expected counts and orders come from the same
 * endpoints the screens call rather than fixed numbers. use writes the acting account into the
 * static UserDetailInfo fields before a screen is built, and openProfile runs GoProfileTask to get
 * the intent a list would start. waitFor polls background loads, and idle runs the main looper's
 * pending work.
 */
package jp.ne.telronor.voice

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import jp.ne.telronor.voice.adapter.FollowFollowerAdapter
import jp.ne.telronor.voice.info.ReviewInfo
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import jp.ne.telronor.voice.adapter.TopCategoryAdapter
import jp.ne.telronor.voice.info.CastProfileBean
import jp.ne.telronor.voice.info.TopCategoryInfo
import jp.ne.telronor.voice.info.TopGridViewUserInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.GetNewFollowFlgTask
import jp.ne.telronor.voice.task.GoProfileTask
import jp.ne.telronor.voice.task.ReportAddTask
import jp.ne.telronor.voice.ui.activity.CastProfileActivity
import jp.ne.telronor.voice.ui.activity.CatagoryActivity
import jp.ne.telronor.voice.ui.activity.MainActivity
import jp.ne.telronor.voice.ui.activity.NewsDetailActivity
import jp.ne.telronor.voice.ui.activity.ReviewActivity
import jp.ne.telronor.voice.ui.activity.UserProfileActivity
import jp.ne.telronor.voice.ui.adapter.HomeFragmentAdapter
import jp.ne.telronor.voice.ui.adapter.HomeFragmentCastViewHolder
import jp.ne.telronor.voice.ui.adapter.TopGridViewAdapter
import jp.ne.telronor.voice.ui.fragment.dialog.ReportDialogFragment
import jp.ne.telronor.voice.ui.viewholder.HomeFragmentMiddleViewHolder
import jp.ne.telronor.voice.ui.viewholder.HomeFragmentTopViewHolder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Base64
import java.util.Date
import java.util.TimeZone
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BrowseJobsTest {
    @Before
    fun freshBroadcasts() = TestSupport.freshBroadcasts()


    /** Calls the API server by HTTP (form POST, or GET) and gives the JSON answer. */
    private fun api(path: String, vararg p: Pair<String, Any?>, get: Boolean = false): JSONObject {
        // Each value is converted with toString and URL-encoded as UTF-8, so ("id" to 3, "page" to
        // 1) becomes id=3&page=1 and a null value becomes the text null.
        val q = p.joinToString("&") { "${it.first}=${URLEncoder.encode(it.second.toString(), "UTF-8")}" }
        // For GET the pairs go after a "?", which is added even when there are no pairs; for POST
        // the URL stays bare.
        val c = URL(TestSupport.server.baseUrl + path + if (get) "?$q" else "").openConnection() as HttpURLConnection
        // The same encoded string forms the POST body; requestMethod and doOutput must be set
        // before outputStream is opened.
        if (!get) { c.requestMethod = "POST"; c.doOutput = true; c.outputStream.use { it.write(q.toByteArray()) } }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    /**
     * Takes key from each array element in order, so results can be compared as ordered lists.
     */
    private fun names(a: JSONArray, key: String = "name") = (0 until a.length()).map { a.getJSONObject(it).getString(key) }

    /** Registers a user through the server's REG endpoint; gives its id. */
    private fun register(name: String): String =
        api("/api/profile/addNewUser", "ui" to UUID.randomUUID().toString(), "name" to name).getJSONObject("result").getString("new_id")

    /** Stores the account where the app keeps it, as login does. */
    private fun use(id: String, cast: Boolean) {
        // A cast is user type "2" with castFlag "1"; anyone else is type "1" with castFlag "0".
        UserDetailInfo.setUserId(id)
        UserDetailInfo.setUserType(if (cast) "2" else "1")
        UserDetailInfo.setCastFlag(if (cast) "1" else "0")
        UserDetailInfo.setUserName("me$id")
        // blockList and the tutorial fields are static and persist between tests, so each use sets
        // them again.
        UserDetailInfo.blockList = ""
        UserDetailInfo.tutorial2 = true
        UserDetailInfo.tutorial4 = "1"
    }

    /**
     * Registers a new ordinary user and makes it the acting account.
     */
    private fun signIn(name: String) = register(name).also { use(it, false) }

    /**
     * A bare activity gives adapters, view holders and tasks a context and records the activities
     * they start.
     */
    private fun host(): Activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs GoProfileTask as the lists do and gives the profile screen it starts. */
    private fun openProfile(userType: String, id: String): Intent {
        val host = host()
        GoProfileTask(host, userType, id).execute()
        TestSupport.waitFor { shadowOf(host).peekNextStartedActivity() != null }
        return shadowOf(host).nextStartedActivity
    }

    private fun mainActivity(): MainActivity {
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Every follow must be answered with status 100.
     */
    private fun follow(follower: String, following: String) =
        assertEquals(100, api("/api/follow/follow", "followers" to follower, "following" to following).getInt("status"))

    @Test
    fun homeShowsCastsTopicBannersDiariesAndPlaysAVoice() {
        val me = signIn("ホーム")
        // A diary is added for account 3 before topDiary is read, so the expected diary count
        // includes it.
        api("/api/v2/diary/registerDiary", "id" to 3, "text" to "ホームの日記")
        val casts = api("/api/profile/top", "id" to me, get = true).getJSONArray("result")
        val diaries = api("/api/v2/diary/topDiary", "from" to "top", get = true).getJSONArray("result")
        // Timer threads that already exist are noted, so only those started by this home screen
        // are checked later.
        val before = timerThreads()
        val main = mainActivity()
        val list = main.findViewById<RecyclerView>(R.id.home_fragment_recycler)
        TestSupport.waitFor { list.adapter != null }
        val adapter = list.adapter as HomeFragmentAdapter
        // top, casts, middle, diaries, bottom
        assertEquals(1 + casts.length() + 1 + diaries.length() + 1, adapter.itemCount)

        val top = list.findViewHolderForAdapterPosition(0) as HomeFragmentTopViewHolder
        TestSupport.waitFor { top.topicTxt.text.toString() == "今日のおすすめキャストと話してみよう！" }
        val banner = top.itemView.findViewById<ViewPager>(R.id.banner)
        // Waits for both banner pages and at least one created page view, since the click needs a
        // child view.
        TestSupport.waitFor { banner.adapter?.count == 2 && banner.childCount > 0 }
        banner.getChildAt(0).performClick()
        val news = shadowOf(main).nextStartedActivity
        assertEquals(NewsDetailActivity::class.java.name, news.component!!.className)
        assertEquals("はじめての方へ", news.getStringExtra("newstitle"))

        // Scrolling binds row 1 and idling lays it out, so findViewHolderForAdapterPosition can
        // return it.
        list.scrollToPosition(1); idle()
        val row = list.findViewHolderForAdapterPosition(1) as HomeFragmentCastViewHolder
        val first = casts.getJSONObject(0)
        assertEquals(first.getString("name"), row.name.text.toString())
        val voice = TestSupport.server.s3Url + "/cast_voice/" + first.getString("voice")
        // The voice URL is given a 500 ms duration with no preparation delay, so play can start at
        // once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), ShadowMediaPlayer.MediaInfo(500, 0))
        row.playImage.performClick(); idle()
        assertTrue(adapter.mediaPlayer!!.isPlaying)
        assertTrue(adapter.castInfoList!![0].isPlaying)
        // A second tap on the same row must stop playback and clear the adapter's mediaPlayer.
        row.playImage.performClick()
        assertEquals(null, adapter.mediaPlayer)

        // The profile opens after a request, so the test waits for the started activity before
        // taking it.
        row.image.performClick()
        TestSupport.waitFor { shadowOf(main).peekNextStartedActivity() != null }
        val profile = shadowOf(main).nextStartedActivity
        assertEquals(CastProfileActivity::class.java.name, profile.component!!.className)
        assertEquals(first.getString("id"), (profile.getSerializableExtra("castInfo") as CastProfileBean).id)

        // closing home stops the online icons' toggle and the banner timers
        val on = (0 until casts.length()).first { casts.getJSONObject(it).getString("login_flg") == "1" } + 1
        list.scrollToPosition(on); idle()
        val icon = (list.findViewHolderForAdapterPosition(on) as HomeFragmentCastViewHolder).onOffLine
        val timers = timerThreads() - before
        // Switching to the follow tab closes home; the icon must then stay unchanged and each new
        // timer thread must end within two seconds.
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_follow; idle()
        assertStill(icon)
        assertTrue(timers.isNotEmpty())
        timers.forEach { it.join(2000); assertFalse(it.isAlive) }
    }

    /**
     * java.util.Timer names its threads Timer- followed by a number.
     */
    private fun timerThreads() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") }.toSet()

    /** The icon keeps its image while two seconds pass. */
    private fun assertStill(icon: ImageView) {
        // idleFor advances the looper clock by two seconds and runs the delayed work that falls
        // due; assertSame checks the same Drawable instance, so any swap of the image fails.
        val shown = icon.drawable
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertSame(shown, icon.drawable)
    }

    @Test
    fun moreListsAllCastsAndACategoryListsItsCasts() {
        val me = signIn("一覧")
        val host = host()
        // The middle row is inflated alone and given an empty list, because only its more button
        // is used.
        val middle = HomeFragmentMiddleViewHolder(host, host.layoutInflater.inflate(R.layout.fragment_home_recycler_middle, FrameLayout(host), false))
        middle.initialize(ArrayList())
        middle.itemView.findViewById<View>(R.id.toTinder).performClick()
        val moreIntent = shadowOf(host).nextStartedActivity
        // The controller is kept so the screen can later be taken down to destroy.
        val moreScreen = Robolectric.buildActivity(CatagoryActivity::class.java, moreIntent).setup()
        val more = moreScreen.get()
        val all = api("/api/top/more", "id" to me, "page" to 1, get = true).getJSONArray("result")
        val grid = more.findViewById<GridView>(R.id.tag_grid_view)
        TestSupport.waitFor { grid.adapter.count > 0 }
        assertEquals("キャラクタ一覧", more.findViewById<TextView>(R.id.tag_title).text.toString())
        // Grid names must match page 1 of top/more in the same order.
        assertEquals(names(all), gridNames(grid))
        // closing the list stops its online icons' toggle
        val icon = (0 until grid.childCount).map { grid.getChildAt(it).tag as TopGridViewAdapter.ViewHolder }.first { it.isOnline == "1" }.onOffLine
        moreScreen.pause().stop().destroy()
        assertStill(icon)

        // a category tile opens the casts of that feel
        val tiles = TopCategoryAdapter(host).apply { add(TopCategoryInfo("feel_1.png", "癒されたい", 1)) }
        tiles.getView(0, null, FrameLayout(host)).performClick()
        val feel = Robolectric.buildActivity(CatagoryActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val ofFeel = api("/api/v2/top/getUserByFeelId", "id" to me, "feel_id" to 1, "page" to 1, get = true).getJSONArray("result")
        val feelGrid = feel.findViewById<GridView>(R.id.tag_grid_view)
        TestSupport.waitFor { feelGrid.adapter.count > 0 }
        assertEquals(names(ofFeel), gridNames(feelGrid))
        // One cast name must appear in this feel's grid and another must not.
        assertTrue("さくら" in gridNames(feelGrid) && "みなみ" !in gridNames(feelGrid))
    }

    @Test
    fun castProfileShowsReviewsScheduleDetailSubIconsGalleryAndDiaries() {
        val me = signIn("プロフ")
        val cast = "3"
        api("/api/v2/review/addProfileReview", "sid" to me, "rid" to cast, "m" to 4, "tx" to "楽しかった$me")
        // The date is two days ahead and formatted in Asia/Tokyo time, so the date sent is the
        // Tokyo date whatever the JVM's time zone.
        val jst = SimpleDateFormat("yyyy-MM-dd").apply { timeZone = TimeZone.getTimeZone("Asia/Tokyo") }
        api("/api/schedule/schedule", "cast_id" to cast, "date" to jst.format(Date(System.currentTimeMillis() + 2 * 86400_000L)),
            "start_time" to "21:00", "end_time" to "23:00")
        api("/api/profile/detail", "cast_id" to cast, "birthday" to "3月3日", "talk" to "恋バナ")
        // The bytes are not an image; they only give the uploads content that differs per run.
        val b64 = Base64.getEncoder().encodeToString("img$me".toByteArray())
        api("/api/profile/subIcon", "id" to cast, "sub_type" to 1, "icon" to b64)
        // The upload returns stored file names, which the gallery entry then refers to.
        val img = api("/api/profile/gallery_image", "cast_id" to cast, "image_file" to b64).getString("result")
        val voice = api("/api/profile/gallery_voice", "cast_id" to cast, "voice_file" to b64).getString("result")
        api("/api/profile/gallery", "cast_id" to cast, "gallery_no" to 1, "title" to "おやすみボイス", "image_name" to img, "voice_name" to voice)
        api("/api/v2/diary/registerDiary", "id" to cast, "text" to "プロフの日記")
        val diaries = api("/api/v2/diary/topDiary", "from" to "profile", "cast_id" to cast, get = true).getJSONArray("result")
        val subIcons = api("/api/profile/subIcon", "cast_id" to cast, get = true).getJSONArray("result")

        val intent = openProfile("2", cast)
        assertEquals(CastProfileActivity::class.java.name, intent.component!!.className)
        val page = Robolectric.buildActivity(CastProfileActivity::class.java, intent).setup().get()
        fun text(id: Int) = page.findViewById<TextView>(id).text.toString()
        val reviews = page.findViewById<ListView>(R.id.profile_review)
        val schedule = page.findViewById<View>(R.id.schedule_view3)
        val pager = page.findViewById<ViewPager>(R.id.cast_profile_img_pager)
        // Reviews, detail, sub icons, gallery, diaries and schedule load separately, so the test
        // waits until every one has arrived.
        TestSupport.waitFor {
            reviews.adapter.count > 0 && text(R.id.txt_profile_ans1) == "3月3日" && pager.adapter != null &&
                text(R.id.voice_gallery_title1) == "おやすみボイス" && page.diaryAdapter!!.itemCount == diaries.length() &&
                schedule.findViewById<TextView>(R.id.schedule_list_time1).visibility == View.VISIBLE
        }
        assertEquals("ゆい", text(R.id.profiletitle))
        assertTrue((0 until reviews.adapter.count).any { (reviews.adapter.getItem(it) as ReviewInfo).reviewComments == "楽しかった$me" })
        assertEquals("21:00〜23:00", schedule.findViewById<TextView>(R.id.schedule_list_time1).text.toString())
        assertEquals("恋バナ", text(R.id.txt_profile_ans2))
        // The third answer is not set here, so it comes from the server's data for this cast.
        assertEquals("ひみつ", text(R.id.txt_profile_ans3))
        // One page for the main image plus one per sub icon: two sub icons give three pages.
        assertEquals(1 + subIcons.length(), pager.adapter!!.count)
    }

    @Test
    fun aCastCannotCallOrChatWithAnotherCast() {
        // Acting as cast 1, the test opens another cast's profile; once loading ends, both contact
        // buttons must be disabled.
        use("1", true)
        val page = Robolectric.buildActivity(CastProfileActivity::class.java, openProfile("2", "3")).setup().get()
        TestSupport.waitFor { !page.isLoading }
        assertFalse(page.findViewById<View>(R.id.voice_chat).isEnabled)
        assertFalse(page.findViewById<View>(R.id.text_chat).isEnabled)
    }

    @Test
    fun castSeesAUsersProfile() {
        val user = register("見られる人")
        api("/api/profile/introTextUpdate", "id" to user, "tx" to "よろしくね")
        // The rank is set in the store directly; rank 3 must show as シルバー with the silver
        // drawable.
        synchronized(TestSupport.server.store) { TestSupport.server.store.user(user.toInt())!!.rank = 3 }
        use("3", true)
        val intent = openProfile("1", user)
        assertEquals(UserProfileActivity::class.java.name, intent.component!!.className)
        val page = Robolectric.buildActivity(UserProfileActivity::class.java, intent).setup().get()
        assertEquals("見られる人", page.findViewById<TextView>(R.id.user_title).text.toString())
        assertEquals("よろしくね", page.findViewById<TextView>(R.id.intro).text.toString())
        assertEquals("シルバー", page.findViewById<TextView>(R.id.rank_name).text.toString())
        assertEquals(R.drawable.silver, shadowOf(TestSupport.shownBackground(page.findViewById(R.id.rank_img))).createdFromResId)
    }

    @Test
    fun followAndUnfollowFromACastProfile() {
        val me = signIn("フォロワー")
        // Reads the server's follow flag as this user sees cast 2's profile page.
        fun followFlg() = api("/api/profile/getProfilePage", "id" to 2, "myid" to me, get = true).getJSONObject("result").getBoolean("follow_flg")
        val store = TestSupport.server.store
        // Counts recorded prof_follow actions by this user, under the store's lock.
        fun followActions() = synchronized(store) { store.actions.count { it.optString("event_name") == "prof_follow" && it.optString("user_id") == me } }
        val page = Robolectric.buildActivity(CastProfileActivity::class.java, openProfile("2", "2")).setup().get()
        // The static flag is false on a fresh profile; the first tap must turn it true.
        assertFalse(CastProfileActivity.followFlg)
        page.findViewById<View>(R.id.btnFollow).performClick()
        TestSupport.waitFor { CastProfileActivity.followFlg }
        assertTrue(followFlg())
        TestSupport.waitFor { followActions() == 1 }
        // A newly opened profile must also carry the follow state in its castInfo.
        assertTrue((openProfile("2", "2").getSerializableExtra("castInfo") as CastProfileBean).isFollowFlg)
        assertTrue("みなみ" in names(api("/api/v2/follow/follwing", "id" to me, get = true).getJSONArray("result"), "user_name"))
        page.findViewById<View>(R.id.btnFollow).performClick()
        TestSupport.waitFor { !CastProfileActivity.followFlg }
        assertFalse(followFlg())
        // The count stays at 1, so the unfollow added no prof_follow action.
        assertEquals(1, followActions()) // an unfollow is not recorded as a follow
    }

    /** Starts the main screen as the given cast and opens its follower list. */
    private fun followerList(cast: String): Pair<MainActivity, RecyclerView> {
        use(cast, true)
        val main = mainActivity()
        // Home must have loaded before the tab is switched, and idle lets the tab switch take
        // effect before follower is tapped.
        TestSupport.waitFor { main.findViewById<RecyclerView>(R.id.home_fragment_recycler)?.adapter != null }
        idle()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_follow
        idle()
        main.findViewById<View>(R.id.follower).performClick()
        val list = main.findViewById<RecyclerView>(R.id.follow_list)
        TestSupport.waitFor { list.adapter!!.itemCount > 0 }
        return main to list
    }

    private fun rows(list: RecyclerView) = (list.adapter as FollowFollowerAdapter).list

    @Test
    fun followerListPagesAndTheNewFollowerBadgeClears() {
        val cast = "2"
        // Eleven new followers make sure the list has more than one page of ten.
        repeat(11) { follow(register("ファン$it"), cast) }
        // The static flag is reset so the wait below sees a fresh result from the new
        // MainActivity.
        GetNewFollowFlgTask.isNewFollow = false
        use(cast, true)
        val main = mainActivity()
        TestSupport.waitFor { GetNewFollowFlgTask.isNewFollow }
        // The follow tab is item 1 of the navigation menu view; a badge adds one child view to it.
        val followTab = (main.findViewById<BottomNavigationView>(R.id.navigation).getChildAt(0) as ViewGroup).getChildAt(1) as ViewGroup
        val before = followTab.childCount
        // A push broadcast of messagetype "2" must add the badge.
        LocalBroadcastManager.getInstance(main).sendBroadcast(Intent("FCM_PUSH_MESSAGE").putExtra("messagetype", "2").putExtra("title", "フォロー").putExtra("body", "フォローされました"))
        idle()
        assertEquals(before + 1, followTab.childCount)
        TestSupport.waitFor { main.findViewById<RecyclerView>(R.id.home_fragment_recycler)?.adapter != null }
        idle()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_follow
        idle()
        // Opening the follow tab removes the badge again.
        assertEquals(before, followTab.childCount)
        main.findViewById<View>(R.id.follower).performClick()
        val list = main.findViewById<RecyclerView>(R.id.follow_list)
        TestSupport.waitFor { list.adapter!!.itemCount == 10 }
        // Showing the tenth row must trigger loading of page 2.
        list.scrollToPosition(9)
        TestSupport.waitFor { list.adapter!!.itemCount > 10 }
        val page2 = api("/api/v2/follow/followers", "id" to cast, "page" to 2, get = true).getJSONArray("result")
        // The list then holds the first ten plus all of page 2 as the server returns it.
        assertEquals(10 + page2.length(), list.adapter!!.itemCount)
        // Running the task again after the list was seen must clear the new-follow flag.
        GetNewFollowFlgTask(main).execute()
        TestSupport.waitFor { !GetNewFollowFlgTask.isNewFollow }
    }

    @Test
    fun blockedUsersLeaveTheFollowerList() {
        val cast = "1"
        val u = register("ブロック対象").also { follow(it, cast) }
        val v = register("ブラック対象").also { follow(it, cast) }
        val w = register("残る人").also { follow(it, cast) }
        // w has bought coins, fewer than 750
        api("/api/v2/purchase/payment", "uid" to w, "os_type" to 1, "receipt" to TestSupport.receipt("coin_300"))
        val (main, list) = followerList(cast)
        // block u from its row (BlockUtil)
        val iu = rows(list).indexOfFirst { it.userId == u }
        list.scrollToPosition(iu); idle()
        (list.findViewHolderForAdapterPosition(iu) as FollowFollowerAdapter.FollowFollowerViewHolder).blockBtn.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The block is done once u appears in the comma-separated block list.
        TestSupport.waitFor { u in UserDetailInfo.blockList.orEmpty().split(",") }
        // blacklist v from its profile (ADD_BLACKLIST_URL)
        val iv = rows(list).indexOfFirst { it.userId == v }
        list.scrollToPosition(iv); idle()
        (list.findViewHolderForAdapterPosition(iv) as FollowFollowerAdapter.FollowFollowerViewHolder).userImg.performClick()
        TestSupport.waitFor { shadowOf(main).peekNextStartedActivity() != null }
        val profile = Robolectric.buildActivity(UserProfileActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        profile.findViewById<View>(R.id.add_black_list).performClick()
        // Waits until the server's follower list no longer names v.
        TestSupport.waitFor { v !in names(api("/api/v2/follow/followers", "id" to cast, get = true).getJSONArray("result"), "followers") }
        // both are gone once the list is read again
        main.findViewById<View>(R.id.follow).performClick()
        main.findViewById<View>(R.id.follower).performClick()
        TestSupport.waitFor { rows(list).any { it.userId == w } }
        assertTrue(rows(list).none { it.userId == u || it.userId == v })
        val iw = rows(list).indexOfFirst { it.userId == w }
        list.scrollToPosition(iw); idle()
        val star = (list.findViewHolderForAdapterPosition(iw) as FollowFollowerAdapter.FollowFollowerViewHolder).starImg
        // The star's background must come from star_pur.
        assertEquals(R.drawable.star_pur, shadowOf(TestSupport.shownBackground(star)).createdFromResId)
    }

    @Test
    fun anEmptyReportIsSentAsIs() {
        val me = signIn("通報者")
        val page = Robolectric.buildActivity(CastProfileActivity::class.java, openProfile("2", "1")).setup().get()
        page.findViewById<View>(R.id.cast_report).performClick()
        idle()
        // The report dialog is registered under its class name as tag, and its message field
        // starts empty.
        val dialog = page.supportFragmentManager.findFragmentByTag(ReportDialogFragment::class.java.name) as ReportDialogFragment
        assertEquals("", dialog.view!!.findViewById<TextView>(R.id.report_message).text.toString())
        // status is static, so it is reset to 0 and the wait then sees this report's answer.
        ReportAddTask.status = 0
        dialog.view!!.findViewById<View>(R.id.button_report_positive).performClick()
        TestSupport.waitFor { ReportAddTask.status != 0 }
        assertEquals(100, ReportAddTask.status)
        // The last report filed by this user must name cast 1 and hold the empty text unchanged.
        val report = synchronized(TestSupport.server.store) { TestSupport.server.store.reports.last { it.by == me.toInt() } }
        assertEquals(1, report.to)
        assertEquals("", report.text)
    }

    @Test
    fun reviewsOfACastPageByTen() {
        val me = signIn("口コミ")
        // Eleven reviews make sure there are more than ten reviews of cast 2.
        repeat(11) { api("/api/v2/review/addProfileReview", "sid" to me, "rid" to 2, "m" to 5, "tx" to "口コミ$it") }
        val total = api("/api/review/getReviewCnt", "user_id" to 2, get = true).getString("result").toInt()
        val page = Robolectric.buildActivity(CastProfileActivity::class.java, openProfile("2", "2")).setup().get()
        page.findViewById<View>(R.id.more_review_btn).performClick()
        val intent = shadowOf(page).nextStartedActivity
        assertEquals(ReviewActivity::class.java.name, intent.component!!.className)
        val reviews = Robolectric.buildActivity(ReviewActivity::class.java, intent).setup().get()
        val list = reviews.findViewById<ListView>(R.id.cast_review_list)
        // The first page holds ten reviews; selecting the tenth loads the next.
        TestSupport.waitFor { list.adapter.count == 10 }
        list.setSelection(9)
        TestSupport.waitFor { list.adapter.count > 10 }
        // At most one more page of ten is loaded: a total of 11 gives 11 rows, a total of 25 gives
        // 20.
        assertEquals(minOf(total, 20), list.adapter.count)
    }

    /**
     * Reads the adapter's items, not the views, so rows that are not on screen are counted too.
     */
    private fun gridNames(g: GridView) = (0 until g.adapter.count).map { (g.adapter.getItem(it) as TopGridViewUserInfo).name }
}

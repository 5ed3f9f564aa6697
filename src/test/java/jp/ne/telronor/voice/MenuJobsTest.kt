/*
 * Robolectric tests drive the menu, notice, swipe-card, coin-guide and several other screens
 * against the stub API server that TestSupport starts, checking rows, started intents, loaded URLs
 * and what the server recorded. Every test first registers a user over HTTP and writes its id and
 * flags into UserDetailInfo, so screens run as a logged-in plain user. Screens that load over the
 * network are polled with TestSupport.waitFor, which advances the main looper until a condition
 * holds. The same http helper reads server state directly, such as the follow list after a swipe.
 */
package jp.ne.telronor.voice

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.yuyakaido.android.cardstackview.CardStackView
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.ui.activity.CastRegisterActivity
import jp.ne.telronor.voice.ui.activity.IntroEditorActivity
import jp.ne.telronor.voice.ui.activity.BuyCoinHisActivity
import jp.ne.telronor.voice.ui.activity.BackImgSelectActivity
import jp.ne.telronor.voice.ui.activity.DescripActivity
import jp.ne.telronor.voice.ui.activity.GuideActivity
import jp.ne.telronor.voice.ui.activity.FaqActivity
import jp.ne.telronor.voice.ui.activity.HowToUseCoinActivity
import jp.ne.telronor.voice.ui.activity.InfoActivity
import jp.ne.telronor.voice.ui.activity.LawActivity
import jp.ne.telronor.voice.ui.activity.MenuActivity
import jp.ne.telronor.voice.ui.activity.NewsDetailActivity
import jp.ne.telronor.voice.ui.activity.OpensourceLicenseActivity
import jp.ne.telronor.voice.ui.activity.PrivacyActivity
import jp.ne.telronor.voice.ui.activity.PushSettingActivity
import jp.ne.telronor.voice.ui.activity.TermsActivity
import jp.ne.telronor.voice.ui.activity.TinderActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MenuJobsTest {
    /**
     * Runs before every test and clears the LocalBroadcastManager singleton, so receivers
     * registered by activities from earlier tests in the same process cannot react to this test's
     * broadcasts.
     */
    @Before
    fun freshBroadcasts() = TestSupport.freshBroadcasts()

    /**
     * The application's shadow records every startActivity call, and nextStartedActivity reads
     * from it in the menu test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Sends a GET when form is null and otherwise a POST with form as the body. It returns the
     * status code and the body text so callers can assert on both.
     */
    private fun http(path: String, form: String? = null): Pair<Int, String> {
        val c = URL(TestSupport.server.baseUrl + path).openConnection() as HttpURLConnection
        if (form != null) {
            c.requestMethod = "POST"; c.doOutput = true
            c.outputStream.use { it.write(form.toByteArray()) }
        }
        // Reading responseCode is what sends the request. Any code other than 200 is read from the
        // error stream, so a failing call yields its body instead of throwing.
        val code = c.responseCode
        return code to (if (code == 200) c.inputStream else c.errorStream).bufferedReader().readText()
    }

    /** Registers a plain user through the server's REG endpoint and stores it where the app keeps it. */
    private fun loggedInUser(): String {
        // The form body is percent-encoded, so the non-ASCII name is sent as UTF-8 escapes.
        val name = URLEncoder.encode("テスト", "UTF-8")
        // A random ui makes every call register a new user. The id is read from result.new_id and
        // turned into a string whatever JSON type it has.
        val id = JSONObject(http("/api/profile/addNewUser", "ui=${UUID.randomUUID()}&name=$name&g=0").second)
            .getJSONObject("result").get("new_id").toString()
        UserDetailInfo.setUserId(id)
        // These flags give a plain, non-cast, non-paying user with no free time.
        // howToUseCoinClosesForPayingUsers flips only the purchase flag to get the opposite case.
        UserDetailInfo.setUserType("0")
        UserDetailInfo.setCastFlag("0")
        UserDetailInfo.setIsPurchased("0")
        UserDetailInfo.setFreeTime(0)
        return id
    }

    @Test
    fun menuRowsOpenTheirPagesAndWebViewsLoadServerPages() {
        loggedInUser()
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        val list = menu.findViewById<ListView>(R.id.menu_list)
        // Keys are the rows' string resource ids, which the adapter also returns as item ids.
        val expected = mapOf(
            R.string.notice to InfoActivity::class.java, R.string.faq to FaqActivity::class.java,
            R.string.terms to TermsActivity::class.java, R.string.privacy to PrivacyActivity::class.java,
            R.string.law to LawActivity::class.java, R.string.open_source_license to OpensourceLicenseActivity::class.java,
            R.string.cast_register to CastRegisterActivity::class.java)
        // The count must equal the seven entries, so adding or dropping a menu row fails the test.
        assertEquals(expected.size, list.adapter.count)
        // Only these four screens show a web page. Each maps to the id of its WebView and the URL
        // it must load.
        val pages = mapOf(
            TermsActivity::class.java to (R.id.terms to ServerConfig.WEBVIEW_TS),
            PrivacyActivity::class.java to (R.id.privacy to ServerConfig.WEBVIEW_PP),
            FaqActivity::class.java to (R.id.faq to ServerConfig.WEBVIEW_FAQ),
            LawActivity::class.java to (R.id.law to ServerConfig.WEBVIEW_LAW))
        for (i in 0 until list.adapter.count) {
            val row = list.adapter.getView(i, null, list)
            val textId = list.adapter.getItemId(i).toInt()
            assertEquals(menu.getString(textId), row.findViewById<TextView>(R.id.text).text.toString())
            // Clicking goes through the list's item listener, and nextStartedActivity pops the
            // intent that it started.
            list.performItemClick(row, i, list.adapter.getItemId(i))
            val next = shadowOf(app).nextStartedActivity
            assertEquals(expected[textId]!!.name, next.component!!.className)
            // Rows without a web page, such as notice, licenses and cast register, stop here after
            // the intent check.
            val (webId, url) = pages[expected[textId]] ?: continue
            val page = Robolectric.buildActivity(expected[textId], next).setup().get()
            assertEquals(url, shadowOf(page.findViewById<WebView>(webId)).lastLoadedUrl)
            assertTrue(url.startsWith(TestSupport.server.baseUrl))
            // The page URL is cut down to its path and fetched directly, so the stub server must
            // really serve an HTML page for it.
            val (code, html) = http(url.removePrefix(TestSupport.server.baseUrl))
            assertEquals(200, code)
            assertTrue(html.contains("<h1>"))
        }
        // The push setting screen (opened from My page) lists its five categories.
        val push = Robolectric.buildActivity(PushSettingActivity::class.java).setup().get()
        val pushList = push.findViewById<ListView>(R.id.push_set_list)
        // Five categories are expected, and the first must be お知らせ.
        assertEquals(5, pushList.adapter.count)
        assertEquals("お知らせ", pushList.adapter.getView(0, null, pushList).findViewById<TextView>(R.id.push_name).text.toString())
    }

    @Test
    fun infoListsNoticesAndOpensNewsDetail() {
        loggedInUser()
        // slowServer holds the server's store lock while the activity is created, so its request
        // waits until 1.1 s of looper time has passed. waitFor then polls until the list is
        // visible and filled.
        val info = TestSupport.slowServer { Robolectric.buildActivity(InfoActivity::class.java).setup().get() }
        val list = info.findViewById<ListView>(R.id.news_list)
        TestSupport.waitFor { list.visibility == View.VISIBLE && list.adapter.count > 0 }
        // Notices for everyone and for users; the cast-only notice is left out.
        val titles = (0 until list.adapter.count).map {
            list.adapter.getView(it, null, list).findViewById<TextView>(R.id.news_title).text.toString()
        }
        // The stub data also holds a cast-only notice. Its absence shows the screen filters by
        // user type.
        assertEquals(listOf("はじめての方へ", "初回限定コイン", "ランクについて"), titles)
        // The click lands on the row view's own listener, which starts NewsDetailActivity from the
        // info activity, so the intent is read from that activity's shadow.
        list.adapter.getView(0, null, list).performClick()
        val next = shadowOf(info).nextStartedActivity
        assertEquals(NewsDetailActivity::class.java.name, next.component!!.className)
        assertEquals("はじめての方へ", next.getStringExtra("newstitle"))
        val link = next.getStringExtra("newslink")!!
        assertEquals(TestSupport.server.baseUrl + "/notice/notice_view?id=1", link)
        val detail = Robolectric.buildActivity(NewsDetailActivity::class.java, next).setup().get()
        assertEquals("はじめての方へ", detail.findViewById<TextView>(R.id.news_detail_title).text.toString())
        assertEquals(link, shadowOf(detail.findViewById<WebView>(R.id.news_detail)).lastLoadedUrl)
        // with no link the page stays empty, and the back arrow still closes it
        val empty = Robolectric.buildActivity(NewsDetailActivity::class.java).setup().get()
        val bar = empty.findViewById<Toolbar>(R.id.news_detail_toolbar)
        (0 until bar.childCount).map(bar::getChildAt).first { it is ImageButton }.performClick()
        assertTrue(empty.isFinishing)
    }

    @Test
    fun tinderSwipeRightFollowsTheTopCard() {
        // The new user's id is kept to query whom it follows after the swipe.
        val me = loggedInUser()
        val tinder = Robolectric.buildActivity(TinderActivity::class.java).setup().get()
        val stack = tinder.findViewById<CardStackView>(R.id.tinder_stack_view)
        TestSupport.waitFor { stack.visibility == View.VISIBLE && stack.childCount > 0 }
        val name = stack.topView!!.findViewById<TextView>(R.id.tname).text.toString()
        assertTrue(name.isNotEmpty())
        // Tapping the hello button swipes the top card right. A topIndex of 1 means that card has
        // left the stack.
        tinder.findViewById<ImageView>(R.id.hello).performClick()
        TestSupport.waitFor { stack.topIndex == 1 }
        var following = JSONObject()
        // The follow is recorded asynchronously, so the server is polled until exactly one
        // followed user appears. The last response is kept for the name check.
        TestSupport.waitFor {
            following = JSONObject(http("/api/v2/follow/follwing?id=$me").second)
            following.optJSONArray("result")?.length() == 1
        }
        assertEquals(name, following.getJSONArray("result").getJSONObject(0).getString("user_name"))
        assertFalse(tinder.isFinishing)
    }

    @Test
    fun howToUseCoinShowsAndPlaysSampleVoices() {
        loggedInUser()
        val voice = ServerConfig.SAMPLE_VOICE_URL + "sample_1.wav"
        // This tells ShadowMediaPlayer the sample URL is playable, with a 3000 ms duration and no
        // preparation delay, so prepare and start can complete.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), ShadowMediaPlayer.MediaInfo(3000, 0))
        val screen = Robolectric.buildActivity(HowToUseCoinActivity::class.java).setup().get()
        val first = screen.findViewById<View>(R.id.sample_data1)
        val second = screen.findViewById<View>(R.id.sample_data2)
        // The sample texts come from the server, so this waits until the first one is filled.
        TestSupport.waitFor { first.findViewById<TextView>(R.id.sample_text).text.isNotEmpty() }
        assertEquals("スタンプを送るとキャストからボイスが届くことがあります。", first.findViewById<TextView>(R.id.sample_text).text.toString())
        assertEquals("通話は1分150コイン(pt)で楽しめます。", second.findViewById<TextView>(R.id.sample_text).text.toString())
        first.findViewById<View>(R.id.sample_voice).performClick()
        // Idling lets the player's prepare and start callbacks run before the state is checked.
        shadowOf(Looper.getMainLooper()).idle()
        // pos holds the index of the sample being played. After the second tap it goes back to -1,
        // meaning none.
        assertEquals(0, screen.pos)
        assertEquals(DataSource.toDataSource(voice), shadowOf(screen.mediaPlayer!!).dataSource)
        assertTrue(screen.mediaPlayer!!.isPlaying)
        // A second tap stops it.
        first.findViewById<View>(R.id.sample_voice).performClick()
        assertEquals(-1, screen.pos)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun howToUseCoinClosesForPayingUsers() {
        loggedInUser()
        // The purchase flag is set after login, so the screen sees a paying user at creation and
        // finishes at once.
        UserDetailInfo.setIsPurchased("1")
        val screen = Robolectric.buildActivity(HowToUseCoinActivity::class.java).setup().get()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun otherUnlinkedScreensDoTheirJob() {
        loggedInUser()
        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        // Skip starts DescripActivity and closes the guide.
        guide.findViewById<View>(R.id.skip_button).performClick()
        assertEquals(DescripActivity::class.java.name, shadowOf(guide).nextStartedActivity.component!!.className)
        assertTrue(guide.isFinishing)

        val back = Robolectric.buildActivity(BackImgSelectActivity::class.java).setup().get()
        val grid = back.findViewById<GridView>(R.id.back_img_group)
        assertEquals(5, grid.adapter.count)
        // Item 2 is chosen before confirming. The result carries code 999 and the image path
        // IMG_URL + cast_thumb_m1.png.
        grid.performItemClick(grid.adapter.getView(2, null, grid), 2, 2)
        back.findViewById<View>(R.id.back_img_select).performClick()
        assertEquals(999, shadowOf(back).resultCode)
        assertEquals(ServerConfig.IMG_URL + "cast_thumb_m1.png", shadowOf(back).resultIntent.getStringExtra("imgpath"))

        val his = Robolectric.buildActivity(BuyCoinHisActivity::class.java).setup().get()
        val hisList = his.findViewById<ListView>(R.id.buy_coin_his_list)
        // The purchase history loads asynchronously, and three entries are expected once it
        // arrives.
        TestSupport.waitFor { hisList.adapter.count > 0 }
        assertEquals(3, hisList.adapter.count)

        val intro = Robolectric.buildActivity(IntroEditorActivity::class.java).setup().get()
        assertFalse(intro.isFinishing)
    }
}

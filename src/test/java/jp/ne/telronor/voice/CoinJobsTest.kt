/*
 * Exercises the coin shop, coin and point histories, the my-page tab, profile editing, mood
 * selection and ranking lists under Robolectric, against the HTTP server that TestSupport
 * provides. Each test creates or picks an account through the server's HTTP API and writes it into
 * shared preferences and UserDetailInfo, so the app under test acts as that user. It then starts
 * real activities, drives their views and polls with TestSupport.waitFor until background loads
 * settle. Some preconditions are set directly in TestSupport.server.store. Results are checked
 * both on screen and by reading the server's records back over HTTP.
 */
package jp.ne.telronor.voice

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.app.DatePickerDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.android.vending.billing.IInAppBillingService
import com.android.vending.billing.InAppBillingService
import com.google.android.material.bottomnavigation.BottomNavigationView
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.ui.activity.AleRankActivity
import jp.ne.telronor.voice.ui.activity.BuyCoinActivity
import jp.ne.telronor.voice.ui.activity.CoinHisActivity
import jp.ne.telronor.voice.ui.activity.EditIntroActivity
import jp.ne.telronor.voice.ui.activity.FemaleFeelActivity
import jp.ne.telronor.voice.ui.activity.ImageCropActivity
import jp.ne.telronor.voice.ui.activity.MainActivity
import jp.ne.telronor.voice.ui.activity.MaleFeelActivity
import jp.ne.telronor.voice.ui.activity.PointHisActivity
import jp.ne.telronor.voice.ui.activity.RankActivity
import jp.ne.telronor.voice.ui.activity.RankDetailActivity
import jp.ne.telronor.voice.ui.activity.UserNameEditActivity
import jp.ne.telronor.voice.ui.activity.UserProfileEditActivity
import jp.ne.telronor.voice.ui.fragment.UserMypageFragment
import jp.ne.telronor.voice.ui.fragment.dialog.RankupDialogFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class CoinJobsTest {
    /**
     * Delegates to TestSupport.freshBroadcasts before every test in this class.
     */
    @Before
    fun freshBroadcasts() = TestSupport.freshBroadcasts()

    /**
     * A getter rather than a stored value, so each use returns the application Robolectric set up
     * for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Issues a plain GET (HttpURLConnection's default method), reads the whole body as UTF-8 and
     * parses it as one JSON object; an error status makes inputStream throw, so the test fails
     * there.
     */
    private fun api(path: String): JSONObject {
        val c = URL(TestSupport.server.baseUrl + path).openConnection() as HttpURLConnection
        return c.inputStream.use { JSONObject(it.readBytes().toString(Charsets.UTF_8)) }
    }

    /**
     * Reads back what the app saved for a user, such as name, intro_text, dateOfBirth and the icon
     * and background fields.
     */
    private fun myPage(id: String) = api("/api/profile/getMyPage?id=$id").getJSONObject("result")

    /** Registers through the server's REG endpoint and stores the account where the app keeps it. */
    private fun signIn(name: String): String {
        // A fresh random UUID gives every run a new account, so tests never share coin or point
        // balances.
        val uuid = UUID.randomUUID().toString()
        val id = api("/api/profile/addNewUser?ui=$uuid&g=0&f=0&name=" + URLEncoder.encode(name, "UTF-8"))
            .getJSONObject("result").getString("new_id")
        // commit() writes synchronously, so the UUID is in place before any activity starts and
        // reads it.
        app.getSharedPreferences("UUID_KEY", 0).edit().putString("UUID_KEY", uuid).commit()
        // User type "1" is the same value DiaryJobsTest.signIn stores for a non-cast account.
        UserDetailInfo.setUserId(id); UserDetailInfo.setUserType("1"); UserDetailInfo.setUserName(name)
        UserDetailInfo.setTelNumber("")
        return id
    }

    /**
     * Takes the first user flagged isCast in the server's store and throws NoSuchElementException
     * if there is none; returns the id as a string together with the name.
     */
    private fun castOf(): Pair<String, String> =
        TestSupport.server.store.users.values.first { it.isCast }.let { it.id.toString() to it.name }

    /**
     * setup() runs the activity through create, start, resume and visible; without an intent, an
     * explicit one for the class is used.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).setup().get()

    /**
     * Asks the adapter for a newly inflated row (convertView null), so the text is read regardless
     * of which rows the ListView has laid out.
     */
    private fun rowText(list: ListView, pos: Int, id: Int) =
        list.adapter.getView(pos, null, list).findViewById<TextView>(id).text.toString()

    /** Robolectric starts no service on bind: hands over the billing stand-in (unpaid) as Play's. */
    private fun bindBilling(): IBinder {
        // Every test begins in unpaid mode, whatever an earlier test left behind.
        InAppBillingService.setPaid(false)
        val binder = Robolectric.setupService(InAppBillingService::class.java).onBind(null)
        // Routes bindService calls for Play's billing action and package to this binder, so the
        // app's billing connection talks to the test service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
            ComponentName("com.android.vending", InAppBillingService::class.java.name), binder)
        return binder
    }

    @Test
    fun buyCoinsUnpaidThenPaid() {
        // The returned id is used to read the coin total from the server after each purchase
        // attempt.
        val id = signIn("coinbuyer")
        val binder = bindBilling()
        // Clears the static cached coin list so this activity loads it from the server instead of
        // reusing a previous test's copy.
        BuyCoinActivity.json_string = null
        val act = start(BuyCoinActivity::class.java)
        val list = act.findViewById<ListView>(R.id.coin_list)
        val label = act.findViewById<TextView>(R.id.coin_lbl)
        // Waits until the list is shown and the balance has arrived; a new account holds 0 coins.
        TestSupport.waitFor { list.visibility == View.VISIBLE && label.text == "所持coin：0" }
        // Four products, including the first-purchase item that is removed after the paid
        // purchase.
        assertEquals(4, list.adapter.count)
        val clickFirst = { list.performItemClick(list.adapter.getView(0, null, list), 0, 0) }

        // unpaid: CHECK_CAN_BUY passes, the billing stand-in cancels, nothing is credited
        clickFirst()
        // act.coin is set once the click has been handled; no IntentSender request shows that no
        // purchase screen was launched.
        TestSupport.waitFor { act.coin != null }
        assertNull(shadowOf(act).lastIntentSenderRequest)
        assertEquals("所持coin：0", label.text.toString())
        assertEquals(0, api("/api/v2/coin/getUserTotalCoin?id=$id").getJSONObject("result").getInt("total"))

        // The finally block puts the service back to unpaid even if a wait times out, so paid mode
        // cannot leak into other tests.
        InAppBillingService.setPaid(true)
        try {
            clickFirst()
            TestSupport.waitFor { shadowOf(act).lastIntentSenderRequest != null }
            val req = shadowOf(act).lastIntentSenderRequest
            // Play answers with the purchase extras of its buy intent
            val result = shadowOf((req.intentSender as RoboIntentSender).pendingIntent).savedIntent
            shadowOf(act).callOnActivityResult(req.requestCode, Activity.RESULT_OK, result)
            // The balance label shows the 300 credited by the first-purchase item.
            TestSupport.waitFor { label.text == "所持coin：300" }
        } finally {
            InAppBillingService.setPaid(false)
        }
        assertEquals(3, list.adapter.count) // the first-purchase item is taken out
        assertEquals(300, api("/api/v2/coin/getUserTotalCoin?id=$id").getJSONObject("result").getInt("total"))
        // getPurchases with billing API version 3, type "inapp" and no continuation token lists
        // the purchases still owned.
        val owned = IInAppBillingService.Stub.asInterface(binder).getPurchases(3, act.packageName, "inapp", null)
        assertEquals(0, owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")!!.size) // consumed
    }

    @Test
    fun onceOnlyItemBoughtElsewhereIsRefused() {
        val id = signIn("twice27")
        bindBilling()
        BuyCoinActivity.json_string = null
        val act = start(BuyCoinActivity::class.java)
        val list = act.findViewById<ListView>(R.id.coin_list)
        // Waits for all four items, so the first-purchase row is on screen before it is bought
        // elsewhere.
        TestSupport.waitFor { list.visibility == View.VISIBLE && list.adapter.count == 4 }
        // meanwhile the first-purchase item is bought from another device
        api("/api/v2/purchase/payment?uid=$id&os_type=1&receipt=" + URLEncoder.encode(TestSupport.receipt("coin_first_300"), "UTF-8"))
        // The click comes after the server has recorded that purchase, so the app's pre-purchase
        // check must fail.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        TestSupport.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        // The app asks the user to reload the coin shop.
        assertEquals("コインショップを読み込み直してください。", shadowOf(alert).message.toString())
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Running the main looper lets the button's handler finish the activity before isFinishing
        // is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(act.isFinishing)
        // coin stays null because no purchase was started.
        assertNull(act.coin)
    }

    @Test
    fun coinsUsedAndReceived() {
        val id = signIn("caller28")
        // A cast from the store gives the call a partner whose name must appear in the used-coins
        // history.
        val (castId, castName) = castOf()
        // precondition: a purchase of 300 coins and a short call with a cast
        api("/api/v2/purchase/payment?uid=$id&os_type=1&receipt=" + URLEncoder.encode(TestSupport.receipt("coin_300"), "UTF-8"))
        // Sends userlogStatus for the cast before the call is framed by the two flag updates
        // below.
        api("/api/profile/userlogStatus?id=$castId")
        api("/api/v2/profile/updateLoginFlag?user_id=$id&login_flg=5")
        // The sleep keeps the two login-flag updates more than a second apart, so the call
        // recorded between them has a non-zero length.
        Thread.sleep(1100)
        api("/api/v2/profile/updateLoginFlag?user_id=$id&login_flg=1")

        // isGet=false opens the history of coins spent.
        val used = start(CoinHisActivity::class.java, Intent(app, CoinHisActivity::class.java).putExtra("isGet", false))
        val usedList = used.findViewById<ListView>(R.id.coin_his_list)
        TestSupport.waitFor { usedList.adapter.count > 0 }
        // Exactly one row: the single call, shown with the cast's name.
        assertEquals(1, usedList.adapter.count)
        assertEquals(castName, rowText(usedList, 0, R.id.cast_name))
        assertEquals("との通話で", rowText(usedList, 0, R.id.coin_use_type))

        // isGet=true opens the history of coins earned; it must hold only the shop purchase of
        // 300.
        val got = start(CoinHisActivity::class.java, Intent(app, CoinHisActivity::class.java).putExtra("isGet", true))
        val gotList = got.findViewById<ListView>(R.id.coin_his_list)
        TestSupport.waitFor { gotList.adapter.count > 0 }
        assertEquals("コイン獲得履歴", got.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(1, gotList.adapter.count)
        assertEquals("コインショップから", rowText(gotList, 0, R.id.coin_use_type))
        assertEquals("300コイン獲得しました。", rowText(gotList, 0, R.id.tel_his_coin))
    }

    @Test
    fun pointHistoryWithExpiry() {
        val id = signIn("points29")
        api("/api/firebaseauth/registerPhoneNumber?user_id=$id&tel_number=t11-" + UUID.randomUUID()) // grants 300 pt
        val act = start(PointHisActivity::class.java)
        val list = act.findViewById<ListView>(R.id.point_his_list)
        TestSupport.waitFor { list.adapter.count > 0 }
        assertEquals(1, list.adapter.count)
        // The expected row is built from the same string resource as the app's, with reason and
        // 300 points filled in.
        assertEquals(act.getString(R.string.point_reason, "アカウント認証", 300), rowText(list, 0, R.id.point_reason_lbl))
        // The expiry is read from the server in yyyy-MM-dd HH:mm:ss and reformatted to the
        // screen's pattern; both formatters use the default time zone, so the clock time is
        // unchanged.
        val expires = api("/api/coin/getPointHistory?id=$id").getJSONArray("result").getJSONObject(0).getString("expired_at")
        val shown = SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(expires)!!)
        assertEquals(act.getString(R.string.point_expired, shown), rowText(list, 0, R.id.point_expired_lbl))
    }

    @Test
    fun myPageBirthdayRankup() {
        val id = signIn("mypage30")
        // Starts the account at rank 1, whose next step needs 30 minutes of calls.
        UserDetailInfo.setUserRank("1")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // the footer stays disabled until the home tab has loaded
        val footer = main.findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.navigation_mypage)
        // The longer timeout covers the first load of the home tab.
        TestSupport.waitFor(30000) { footer.isEnabled }
        main.findViewById<View>(R.id.navigation_mypage).performClick()
        TestSupport.waitFor { main.findViewById<TextView>(R.id.mypage_user_name)?.text == "mypage30" }
        // A new account shows 0 coins, an unset birthday and 30 minutes to the next rank.
        assertEquals("0コイン", main.findViewById<TextView>(R.id.coin_lbl).text.toString())
        assertEquals("入力してください", main.findViewById<TextView>(R.id.birth_lbl).text.toString())
        assertEquals("ランクアップまであと 30分", main.findViewById<TextView>(R.id.time_for_next_rank).text.toString())

        main.findViewById<View>(R.id.cell_birth).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from zero, so 2 is March and the expected text is 1990年03月05日.
        picker.updateDate(1990, 2, 5)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Polls the server until the birthday has been saved.
        TestSupport.waitFor { myPage(id).optString("dateOfBirth") == "1990年03月05日" }
        assertEquals("1990年03月05日", main.findViewById<TextView>(R.id.birth_lbl).text.toString())

        // precondition: 30 minutes of calls earn the next rank
        TestSupport.server.store.users[id.toInt()]!!.callSeconds = 30 * 60
        // Pausing and resuming makes the activity check the rank again, which now finds 30 minutes
        // of calls.
        controller.pause().resume()
        TestSupport.waitFor { main.supportFragmentManager.findFragmentByTag("rankup") is RankupDialogFragment }
        // The app's stored rank moved from 1 to 2.
        assertEquals("2", UserDetailInfo.userRank)
        val rankup = (main.supportFragmentManager.findFragmentByTag("rankup") as RankupDialogFragment).dialog!!
        assertEquals("累計通話時間30分達成！\nコイン購入ボーナス5%\nお気に入りボイス10件まで保存できます",
            rankup.findViewById<TextView>(R.id.rankup_info).text.toString())
        rankup.findViewById<View>(R.id.positive_btn).performClick()
        TestSupport.waitFor { main.supportFragmentManager.findFragmentByTag("rankup") == null }
        // After the rank-up, the label counts toward the next threshold: 90 minutes.
        assertEquals("ランクアップまであと 90分", main.findViewById<TextView>(R.id.time_for_next_rank).text.toString())

        main.findViewById<View>(R.id.rank_detail).performClick()
        // generateSequence drains the queue of started activities until it returns null and keeps
        // the latest intent; last() throws if nothing was started.
        val next = generateSequence { shadowOf(main).nextStartedActivity }.last()
        assertEquals(RankDetailActivity::class.java.name, next.component!!.className)
        val detail = start(RankDetailActivity::class.java, next)
        // The rank detail screen loads the URL from ServerConfig.WEBVIEW_RANK.
        assertEquals(ServerConfig.WEBVIEW_RANK, shadowOf(detail.findViewById<WebView>(R.id.rank_webview)).lastLoadedUrl)
    }

    @Test
    fun editNameIntroIconAndBackground() {
        val id = signIn("edit31")
        // Presets the static name and intro on UserMypageFragment, because the my-page tab is not
        // opened in this test.
        UserMypageFragment.name = "edit31"; UserMypageFragment.intro = ""
        val edit = start(UserProfileEditActivity::class.java)

        edit.findViewById<View>(R.id.user_name).performClick()
        // The returned record keeps the intent and request code, so receiveResult can later
        // deliver the child's result to the matching request.
        val toName = shadowOf(edit).nextStartedActivityForResult
        val nameAct = start(UserNameEditActivity::class.java, toName.intent)
        val field = nameAct.findViewById<EditText>(R.id.user_name_edit)
        // An empty field hides the save button and shows the input error.
        field.setText("")
        assertEquals(View.INVISIBLE, nameAct.findViewById<View>(R.id.user_name_edit_save).visibility) // empty name refused
        assertEquals("正しく入力されません。", nameAct.findViewById<TextView>(R.id.user_name_edit_check_result).text.toString())
        // two spaces pass the length check, but the server refuses the blank name: no name goes back
        field.setText("  ")
        nameAct.findViewById<View>(R.id.user_name_edit_save).performClick()
        // ProgressDialog is a subclass of AlertDialog, so it is excluded to wait for the error
        // alert rather than the spinner.
        TestSupport.waitFor { ShadowDialog.getLatestDialog().let { it is AlertDialog && it !is ProgressDialog && it.isShowing } }
        assertEquals(app.getString(R.string.server_error), shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message)
        // The activity stays open and the server keeps the old name.
        assertFalse(nameAct.isFinishing); assertEquals("edit31", myPage(id).getString("name"))
        field.setText("新しい名前")
        nameAct.findViewById<View>(R.id.user_name_edit_save).performClick()
        TestSupport.waitFor { nameAct.isFinishing }
        assertEquals("新しい名前", myPage(id).getString("name"))
        // Passes the name screen's result code and intent back to the edit screen, as the
        // framework would when it finishes.
        shadowOf(edit).receiveResult(toName.intent, shadowOf(nameAct).resultCode, shadowOf(nameAct).resultIntent)
        assertEquals("新しい名前", edit.findViewById<TextView>(R.id.user_name).text.toString())

        edit.findViewById<View>(R.id.to_edit_user_intro).performClick()
        val toIntro = shadowOf(edit).nextStartedActivityForResult
        val introAct = start(EditIntroActivity::class.java, toIntro.intent)
        introAct.findViewById<EditText>(R.id.intro_text).setText("はじめまして、よろしくお願いします。")
        introAct.findViewById<View>(R.id.user_intro_edit_save).performClick()
        // The intro is checked on the server before the result is handed back.
        TestSupport.waitFor { myPage(id).getString("intro_text") == "はじめまして、よろしくお願いします。" }
        shadowOf(edit).receiveResult(toIntro.intent, shadowOf(introAct).resultCode, shadowOf(introAct).resultIntent)
        assertEquals("はじめまして、よろしくお願いします。", edit.findViewById<TextView>(R.id.intro_text).text.toString())

        // a picked gallery image goes through ImageCropActivity and is uploaded (icon 777, background 111)
        val picked = Uri.parse("android.resource://${app.packageName}/${R.drawable.def_user_thumb}")
        // Runs once for the icon and once for the background; each pair holds the request code and
        // the server field that must become "2".
        for ((pick, type) in listOf(777 to "icon_type", 111 to "bg_type")) {
            // Simulates the gallery answering the pick request with the image Uri.
            shadowOf(edit).callOnActivityResult(pick, Activity.RESULT_OK, Intent().setData(picked))
            val toCrop = shadowOf(edit).nextStartedActivityForResult
            assertEquals(ImageCropActivity::class.java.name, toCrop.intent.component!!.className)
            val crop = start(ImageCropActivity::class.java, toCrop.intent)
            crop.findViewById<View>(R.id.crop_view_save).performClick()
            shadowOf(edit).receiveResult(toCrop.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
            // Polls until the server reports the upload for this image type.
            TestSupport.waitFor { myPage(id).getString(type) == "2" }
        }
        val page = myPage(id)
        // Fetches each uploaded file from the storage URL; status 200 means the file exists.
        for (file in listOf("icon_image/" + page.getString("icon"), "bg_image/" + page.getString("bgimage")))
            assertEquals(200, (URL(TestSupport.server.s3Url + "/" + file).openConnection() as HttpURLConnection).responseCode)
    }

    @Test
    fun changeMoodMaleAndFemale() {
        val id = signIn("mood32")
        // Starts from feel type 0, so any change seen afterwards comes from this test.
        UserDetailInfo.setFeelType(0)
        val male = start(MaleFeelActivity::class.java)
        male.findViewById<View>(R.id.feel2).performClick()
        male.findViewById<View>(R.id.male_fell_save).performClick()
        // Choosing feel2 on the male screen stores 2 both in UserDetailInfo and on the server.
        TestSupport.waitFor { UserDetailInfo.feelType == 2 }
        assertEquals(2, TestSupport.server.store.users[id.toInt()]!!.feel)

        val female = start(FemaleFeelActivity::class.java)
        female.findViewById<View>(R.id.feel9).performClick()
        female.findViewById<View>(R.id.female_fell_save).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Running the main looper lets the confirmation finish the activity.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(female.isFinishing)
        assertEquals("甘やかしてほしい", UserMypageFragment.feel)
        // Choosing feel9 on the female screen stores 3 on the server, so the view id and the
        // stored number differ.
        TestSupport.waitFor { TestSupport.server.store.users[id.toInt()]!!.feel == 3 }
    }

    @Test
    fun rankLists() {
        val rank = start(RankActivity::class.java)
        val ale = start(AleRankActivity::class.java)
        // Advances the main looper's clock by 1.1 seconds and runs every task that falls due,
        // letting both ranking loads complete.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100))
        // The normal ranking holds five rows and the other ranking eight.
        assertEquals(5, rank.findViewById<ListView>(R.id.rank_list).adapter.count)
        assertEquals(8, ale.findViewById<ListView>(R.id.ale_rank_list).adapter.count)
        // A row shows its place in the list however often it is drawn, and a recycled top-three
        // row loses its rank text.
        for ((list, text) in listOf(rank.findViewById<ListView>(R.id.rank_list) to R.id.rank_num_text,
                ale.findViewById<ListView>(R.id.ale_rank_list) to R.id.ale_rank_num_text)) {
            // Position 3 is the fourth row, so its rank text is "4".
            val fourth = list.adapter.getView(3, null, list)
            assertEquals("4", fourth.findViewById<TextView>(text).text.toString())
            assertEquals("4", list.adapter.getView(3, null, list).findViewById<TextView>(text).text.toString())
            // Reuses the fourth row's view for position 0, a top-three place, which must leave the
            // number text empty.
            assertEquals("", list.adapter.getView(0, fourth, list).findViewById<TextView>(text).text.toString())
        }
    }
}

/*
 * Drives the app's account flows end to end under Robolectric against the shared TestSupport
 * server: first-run sign-up, later logins, login refusals, account transfer, resumed cast
 * registration, transfer codes, pushes, tutorials, phone and mail registration, and token and
 * logout reporting. Helpers reach the server directly (http), create accounts whose uuid is stored
 * where the app reads it (register), and read the server's record under the store's lock (user).
 * Each test begins with resetState, because UserDetailInfo and TutorialDialogFragment keep static
 * state that would otherwise carry over between tests in one run. A later screen is built from the
 * intent that shadowOf reports the earlier one started.
 */
package jp.ne.telronor.voice

import android.app.AlertDialog
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import jp.ne.telronor.voice.Service.twillio.VoiceFirebaseMessagingService
import jp.ne.telronor.voice.adapter.MypageAdapter
import jp.ne.telronor.voice.info.MypageItemInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.ui.activity.BlockMntUpActivity
import jp.ne.telronor.voice.ui.activity.CastRegisterActivity
import jp.ne.telronor.voice.ui.activity.CodeRegistrationActivity
import jp.ne.telronor.voice.ui.activity.DescripActivity
import jp.ne.telronor.voice.ui.activity.FirebaseAuthActivity
import jp.ne.telronor.voice.ui.activity.InheritActivity
import jp.ne.telronor.voice.ui.activity.InheritCodePwdActivity
import jp.ne.telronor.voice.ui.activity.MailRegistrationActivity
import jp.ne.telronor.voice.ui.activity.MainActivity
import jp.ne.telronor.voice.ui.activity.NavigationActivity
import jp.ne.telronor.voice.ui.activity.NotificationActivity
import jp.ne.telronor.voice.ui.activity.SignOutActivity
import jp.ne.telronor.voice.ui.activity.TelAuthActivity
import jp.ne.telronor.voice.ui.fragment.description.DescripStepOneFragment
import jp.ne.telronor.voice.ui.fragment.dialog.AuthPointDialogFragment
import jp.ne.telronor.voice.ui.fragment.dialog.BaseCallbackDialogFragment
import jp.ne.telronor.voice.ui.fragment.dialog.TutorialDialogFragment
import jp.ne.telronor.voice.ui.view.DynamicTextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @Before
    fun freshBroadcasts() = TestSupport.freshBroadcasts()

    /**
     * Both are getters, so every use reads TestSupport.server and the current Robolectric
     * application at call time, not when the test instance is created.
     */
    private val server get() = TestSupport.server
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * With a body this sends a JSON POST; without one it is a plain GET, HttpURLConnection's
     * default method. The whole answer is parsed as one JSON object, so an error status or a
     * non-JSON reply throws and fails the test.
     */
    private fun http(path: String, body: Map<String, Any>? = null): JSONObject {
        val con = URL(server.baseUrl + path).openConnection() as HttpURLConnection
        if (body != null) {
            // doOutput and the method must be set before outputStream is opened, or the connection
            // cannot send a body.
            con.doOutput = true; con.requestMethod = "POST"
            con.outputStream.use { it.write(JSONObject(body).toString().toByteArray()) }
        }
        return JSONObject(con.inputStream.bufferedReader().readText())
    }

    /** Registers an account through REG_URL and stores its uuid where the app keeps it. */
    private fun register(name: String): Pair<String, String> {
        // A new random uuid on every call makes every registration a separate account, even when
        // one test registers six of them.
        val uuid = UUID.randomUUID().toString()
        val id = http("/api/profile/addNewUser", mapOf("ui" to uuid, "name" to name, "g" to "0", "f" to "0"))
            .getJSONObject("result").getString("new_id")
        // commit() writes synchronously, so a splash screen built right after reads this uuid.
        // Each call overwrites the stored value, so the account registered last is the one the app
        // logs in as.
        app.getSharedPreferences("UUID_KEY", Context.MODE_PRIVATE).edit().putString("UUID_KEY", uuid).commit()
        return id to uuid
    }

    /**
     * Reads under the store's monitor, as the other store accesses in these tests do; the !! fails
     * the test when no user has that id.
     */
    private fun user(id: String) = synchronized(server.store) { server.store.users[id.toInt()]!! }

    /**
     * tutorial1 decides whether a flow must pass through tutorial 1. The other fields are set back
     * to a logged-out ordinary user with no purchase.
     */
    private fun resetState(tutorial1: Boolean) {
        UserDetailInfo.tutorial1 = tutorial1
        UserDetailInfo.setUserId(""); UserDetailInfo.setCastFlag("0"); UserDetailInfo.setUserType("1")
        UserDetailInfo.setIsPurchased("0")
        // Every MediaPlayer source reports a 1000 ms duration with no preparation delay, so sounds
        // the screens play need no registration one by one.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // The dialog instances are cached per type across the whole run; each test gets fresh ones.
        for (f in listOf("dialogFragment", "dialogFragment2", "dialogFragment3", "dialogFragment4"))
            // Static fields are written with a null receiver; nulling each cached instance makes
            // TutorialDialogFragment create new dialogs for this test.
            TutorialDialogFragment::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
    }

    /** Taps through a shown tutorial until it reports completion; returns the texts of its pages. */
    private fun runTutorial(dialog: () -> Dialog?, done: () -> Boolean): List<String> {
        // The caller supplies lambdas rather than values because the dialog and the completion
        // flag change while pages are tapped through.
        val texts = ArrayList<String>()
        // Waits until the first page has text, so the loop never reads an empty page.
        TestSupport.waitFor { dialog()?.findViewById<DynamicTextView>(R.id.tutorial_text)?.text?.isNotEmpty() == true }
        while (!done()) {
            val d = dialog()!!
            val text = d.findViewById<DynamicTextView>(R.id.tutorial_text)
            // Waits for the text view's isShowing flag to clear before recording the page.
            TestSupport.waitFor { !text.isShowing }
            val shown = text.text.toString().also { texts.add(it) }
            val next = d.findViewById<View>(R.id.next_btn)
            val allRight = d.findViewById<View>(R.id.allright_btn)
            // Picks the first visible control in this order: next, then the all-right button once
            // it is enabled, and otherwise a tap on the background image.
            when {
                next.visibility == View.VISIBLE -> next.performClick()
                allRight.visibility == View.VISIBLE -> { TestSupport.waitFor { allRight.isEnabled }; allRight.performClick() }
                else -> d.findViewById<View>(R.id.background_img).performClick()
            }
            // Waits up to 15 s for completion or for the text to change; the loop relies on
            // consecutive pages having different texts.
            TestSupport.waitFor(15000) { done() || text.text.toString() != shown }
        }
        return texts
    }

    private fun clickPositive() {
        // Takes whichever dialog was shown last, so it must be called after the dialog expected to
        // be accepted has opened.
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs work posted by the button's listener before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    // First run, description pages, name rules, REG_URL, tutorial 1, then logged in at MainActivity.
    @Test
    fun firstRunSignsUpThroughTutorialIntoMain() {
        resetState(tutorial1 = false)
        val descrip = Robolectric.buildActivity(DescripActivity::class.java).setup().get()
        val pager = descrip.findViewById<ViewPager>(R.id.descrip)
        // Two description pages are expected; the pager is moved to the second page before skip is
        // tapped.
        assertEquals(2, pager.adapter!!.count)
        assertTrue(descrip.supportFragmentManager.fragments.any { it is DescripStepOneFragment })
        pager.currentItem = 1
        descrip.findViewById<Button>(R.id.skip_button).performClick()
        assertEquals(NavigationActivity::class.java.name, shadowOf(descrip).nextStartedActivity.component!!.className)

        val nav = Robolectric.buildActivity(NavigationActivity::class.java).setup().get()
        val name = nav.findViewById<EditText>(R.id.user_name_input)
        val confirm = nav.findViewById<Button>(R.id.name_confirm)
        // The terms checkbox is ticked first, so the loop checks that each bad name still keeps
        // confirm disabled.
        nav.findViewById<CheckBox>(R.id.guide_kiyaku_chkbox).performClick()
        // Three rejected inputs: empty, one character and nine digits. Each must disable confirm
        // and show the check_result message.
        for (bad in listOf("", "あ", "123456789")) {
            name.setText(bad)
            assertFalse(confirm.isEnabled)
            assertEquals(View.VISIBLE, nav.findViewById<TextView>(R.id.check_result).visibility)
        }
        name.setText("テスト太郎")
        assertTrue(confirm.isEnabled)
        confirm.performClick()
        // Once the tutorial fragment is present, sign-up has finished, so UserDetailInfo.userId
        // names the new server record.
        TestSupport.waitFor { nav.supportFragmentManager.findFragmentByTag("tutorial") != null }
        val me = user(UserDetailInfo.userId)
        assertEquals("テスト太郎", me.name)
        // The uuid the app stored must be the one the server saved for this user.
        assertEquals(app.getSharedPreferences("UUID_KEY", 0).getString("UUID_KEY", null), me.uuid)

        val tutorial = nav.supportFragmentManager.findFragmentByTag("tutorial") as TutorialDialogFragment
        // The tutorial counts as finished once UserDetailInfo.tutorial1 turns true.
        runTutorial({ tutorial.dialog }) { UserDetailInfo.tutorial1 }
        assertEquals(NotificationActivity::class.java.name, shadowOf(nav).nextStartedActivity.component!!.className)

        val splash = Robolectric.buildActivity(NotificationActivity::class.java).setup().get()
        // The splash finishes only after it has started its next screen, so waiting for
        // isFinishing makes nextStartedActivity ready to read.
        TestSupport.waitFor(15000) { splash.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        // The login made by the splash sets the server's loginFlg to "1".
        assertEquals("1", me.loginFlg)
        assertEquals("テスト太郎", UserDetailInfo.userName)
    }

    // A stored UUID logs in by LOGIN_URL and MainActivity opens with that user's data.
    @Test
    fun laterRunLogsInWithStoredUuid() {
        // tutorial1 is true so no tutorial is expected between the splash and MainActivity.
        resetState(tutorial1 = true)
        val (id, _) = register("常連さん")
        val splash = Robolectric.buildActivity(NotificationActivity::class.java).setup().get()
        TestSupport.waitFor(15000) { splash.isFinishing }
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The default passed is true, so this passes only if the splash explicitly put is_new_msg
        // as false.
        assertFalse(next.getBooleanExtra("is_new_msg", true))
        assertEquals(id, UserDetailInfo.userId)
        assertEquals("常連さん", UserDetailInfo.userName)
        // The free time the app holds must equal the ticket count of the server's record.
        assertEquals(user(id).ticket, UserDetailInfo.freeTime)
    }

    /**
     * Builds a splash, waits up to 15 s for its dialog and compares the title with the given
     * string resource. Accepting must finish the splash. ShadowDialog.reset clears the
     * latest-dialog record, so the next call waits for a new dialog.
     */
    private fun expectLoginRefusal(title: Int) {
        val splash = Robolectric.buildActivity(NotificationActivity::class.java).setup().get()
        TestSupport.waitFor(15000) { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(app.getString(title), shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)
        clickPositive()
        assertTrue(splash.isFinishing)
        ShadowDialog.reset()
    }

    // Update and blacklist answers to LOGIN_URL show their dialogs, which close the splash.
    @Test
    fun loginRefusalsShowTheirDialogs() {
        resetState(tutorial1 = true)
        // conf is the server's live config object, so writing to it changes what the next login
        // sees.
        val conf = server.store.fixed.config
        register("古い版の人")
        // min_ver is raised for the first refusal only; finally puts back the empty value even
        // when the assertion fails, since the config is shared with every later test.
        conf.put("min_ver", "999")
        try { expectLoginRefusal(R.string.AlertTitleUpdate) } finally { conf.put("min_ver", "") }

        // Five separate accounts each file one complaint against a sixth. Because register stores
        // the newest uuid, the reported account is the one that logs in and must see the blacklist
        // dialog.
        val reporters = (1..5).map { register("通報者$it").first }
        val (id, _) = register("通報された人")
        for (by in reporters) http("/api/complain/addComplain", mapOf("to" to id, "by" to by, "tx" to "spam"))
        expectLoginRefusal(R.string.AlertTitleBlanklist)
    }

    // A transfer code and password take the account over to this device; the restarted
    // splash shows tutorial 1 once, then opens MainActivity.
    @Test
    fun inheritTakesOverAccount() {
        // tutorial1 starts false, so the restarted splash must show tutorial 1 before
        // MainActivity.
        resetState(tutorial1 = false)
        val (id, _) = register("引継ぎ元")
        val code = http("/api/profile/updateInheritancePassword", mapOf("id" to id, "p" to "pass1234"))
            .getJSONObject("result").getString("inheriting_code")
        // The user id is cleared so this device starts without the account that is being taken
        // over.
        UserDetailInfo.setUserId("")
        val act = Robolectric.buildActivity(InheritActivity::class.java).setup().get()
        val excute = act.findViewById<Button>(R.id.inherit_excute)
        // A wrong password is refused and leaves this device's stored account as it was.
        val prefs = app.getSharedPreferences("UUID_KEY", 0)
        // A marker uuid is stored so the test can see whether a failed transfer overwrote it.
        prefs.edit().putString("UUID_KEY", "この端末").commit()
        act.findViewById<EditText>(R.id.inherit_code_pwd).setText("wrong999")
        act.findViewById<EditText>(R.id.inherit_code).setText(code)
        excute.performClick()
        // Accepts the dialog opened by the execute tap; the error dialog then appears once the
        // server refuses the password.
        clickPositive()
        TestSupport.waitFor { (ShadowDialog.getLatestDialog() as AlertDialog).let { it.isShowing && shadowOf(it).message == app.getString(R.string.AlertMsgError) } }
        assertEquals("この端末", prefs.getString("UUID_KEY", null))
        clickPositive()
        act.findViewById<EditText>(R.id.inherit_code_pwd).setText("pass1234")
        // A code one character short keeps execute disabled even with a valid password; the full
        // code re-enables it.
        act.findViewById<EditText>(R.id.inherit_code).setText(code.dropLast(1))
        assertFalse(excute.isEnabled)
        act.findViewById<EditText>(R.id.inherit_code).setText(code)
        assertTrue(excute.isEnabled)
        excute.performClick()
        clickPositive()
        TestSupport.waitFor { (ShadowDialog.getLatestDialog() as AlertDialog).let { it.isShowing && shadowOf(it).message == app.getString(R.string.app_restart_inherit) } }
        assertEquals(id, UserDetailInfo.userId)
        // After a transfer the device holds the server-side uuid of the transferred account,
        // replacing the marker.
        assertEquals(user(id).uuid, prefs.getString("UUID_KEY", null))
        clickPositive()
        assertEquals(NotificationActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        val splash = Robolectric.buildActivity(NotificationActivity::class.java).setup().get()
        // This splash registers its tutorial under the tag "tutorial1", unlike
        // NavigationActivity's "tutorial".
        TestSupport.waitFor(15000) { splash.supportFragmentManager.findFragmentByTag("tutorial1") != null }
        // Here completion means the splash is finishing, after the last tutorial page leads on to
        // MainActivity.
        runTutorial({ (splash.supportFragmentManager.findFragmentByTag("tutorial1") as TutorialDialogFragment).dialog }) { splash.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(UserDetailInfo.tutorial1)
    }

    // A cast whose registration stopped after the code goes on to CastRegisterActivity at the name step.
    @Test
    fun unfinishedCastRegistrationGoesOnFromLogin() {
        resetState(tutorial1 = true)
        val (id, _) = register("登録途中")
        // Makes the server record a cast with castFlag "0"; the lock matches the one user() takes.
        synchronized(server.store) { user(id).apply { userType = "2"; castFlag = "0" } }
        val splash = Robolectric.buildActivity(NotificationActivity::class.java).setup().get()
        TestSupport.waitFor(15000) { ShadowDialog.getLatestDialog()?.isShowing == true }
        clickPositive()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(CastRegisterActivity::class.java.name, next.component!!.className)
        // The default is false, so this passes only if the splash put isfromlogin as true.
        assertTrue(next.getBooleanExtra("isfromlogin", false))
    }

    // InheritCodePwdActivity issues a code for a password of at least 4 characters and shows both.
    @Test
    fun issueTransferCodeAndPassword() {
        resetState(tutorial1 = true)
        val (id, _) = register("引継ぎ発行")
        UserDetailInfo.setUserId(id)
        val act = Robolectric.buildActivity(InheritCodePwdActivity::class.java).setup().get()
        val pwd = act.findViewById<EditText>(R.id.inherit_pwd_textfiled)
        val make = act.findViewById<Button>(R.id.inherit_pwd_make_btn)
        // Three characters keep the make button disabled; four are the shortest accepted password.
        pwd.setText("abc")
        assertFalse(make.isEnabled)
        pwd.setText("abcd")
        // The screen reads the task's result once the request has finished, however long it takes.
        TestSupport.slowServer { make.performClick() }
        // The input section is hidden once the result has arrived, so the result fields can then
        // be read.
        TestSupport.waitFor { act.findViewById<View>(R.id.inherit_pwd_input_include).visibility == View.GONE }
        val u = user(id)
        assertEquals(u.inheritCode, act.findViewById<EditText>(R.id.inherit_textfiled_code_result).text.toString())
        assertEquals("abcd", act.findViewById<EditText>(R.id.inherit_textfiled_pwd_result).text.toString())
        // The server must hold the same code and the password exactly as typed.
        assertEquals("abcd", u.inheritPwd)
    }

    private fun push(vararg data: Pair<String, String>, title: String = "お知らせ", body: String = "本文") {
        // The bundle carries a fixed sender and gcm.n.* notification keys with the given title and
        // body; each data pair is added as a further entry.
        val b = Bundle().apply {
            putString("from", "sender"); putString("gcm.n.e", "1")
            putString("gcm.n.title", title); putString("gcm.n.body", body)
            for ((k, v) in data) putString(k, v)
        }
        // Each push goes to a newly created service instance; the looper is then idled so UI work
        // the service posts has run before assertions.
        Robolectric.buildService(VoiceFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(b))
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Pushes become toasts, a coin update, a system notification, a tab badge and the block screen.
    @Test
    fun pushesReachTheOpenScreen() {
        resetState(tutorial1 = true)
        UserDetailInfo.setUserId(register("通知を受ける人").first)
        // freeTime starts at 0, so the first push must raise it to exactly 1.
        UserDetailInfo.setFreeTime(0)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The menu view inside the navigation bar is child 0; its item at index 2 is the message
        // tab, and a badge adds one child view to it.
        val messageTab = (screen.findViewById<ViewGroup>(R.id.navigation).getChildAt(0) as ViewGroup).getChildAt(2) as ViewGroup
        val tabViews = messageTab.childCount
        push("type" to "30400", body = "無料通話券をプレゼント")
        assertEquals("無料通話券をプレゼント", ShadowToast.getTextOfLatestToast())
        assertEquals(1, UserDetailInfo.freeTime)
        push("type" to "30030", "update_coin" to "420", body = "コインが増えました")
        assertEquals(420, UserDetailInfo.coinCount)
        push("type" to "30003", title = "フォロー", body = "フォローされました")
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() also fails if more than one notification was posted.
        val n = shadowOf(nm).allNotifications.single()
        assertEquals("フォローされました", n.extras.getString("android.text"))
        assertEquals(tabViews + 1, messageTab.childCount)
        // A push of type 30500 must show the blacklist dialog; accepting it finishes MainActivity
        // and starts BlockMntUpActivity.
        push("type" to "30500")
        assertEquals(app.getString(R.string.AlertTitleBlanklist), shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)
        clickPositive()
        assertTrue(screen.isFinishing)
        assertEquals(BlockMntUpActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    // Each tutorial type shows its pages in tutorial_id order, the summary last, and reports completion.
    @Test
    fun tutorialsShowTheirPages() {
        resetState(tutorial1 = true)
        // A bare AppCompatActivity hosts each fragment, so only TutorialDialogFragment's own
        // behavior is exercised.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        for (type in 1..4) {
            // Expected texts keep the order of the server's fixed tutorial list, filtered to this
            // type.
            val expected = server.store.fixed.tutorials.filter { it.optString("tutorial_type") == "$type" }.map { it.getString("text") }
            val f = TutorialDialogFragment.newInstance(Bundle().apply { putString("tutorial_type", "$type") })
            var submitted = false
            // The submit callback is the completion signal runTutorial waits for; cancel is
            // ignored.
            f.setOnCallBack(object : BaseCallbackDialogFragment.Callback {
                override fun onClickSubmit() { submitted = true }
                override fun onClickCancell() {}
            })
            host.supportFragmentManager.beginTransaction().add(f, "t$type").commitAllowingStateLoss()
            assertEquals(expected, runTutorial({ f.dialog }) { submitted })
            // Each dialog is dismissed before the next type is added to the same host.
            f.dismissAllowingStateLoss()
        }
    }

    // Phone number → CHECK_PHONE_REGISTER → SMS code (sign-in stand-in) → REGISTER_PHONE_NUMBER → bonus dialog.
    @Test
    fun phoneAuthGivesBonusPoints() {
        resetState(tutorial1 = true)
        val (id, _) = register("電話認証")
        UserDetailInfo.setUserId(id)
        val tel = Robolectric.buildActivity(TelAuthActivity::class.java).setup().get()
        // The id makes the number unique per account: id 42 gives 10000042, whose last eight
        // digits form 09010000042.
        val number = "090" + (10000000 + id.toInt()).toString().takeLast(8)
        val send = tel.findViewById<Button>(R.id.inherit_ok_btn)
        // Ten digits keep the send button disabled; the full eleven enable it.
        tel.findViewById<EditText>(R.id.edit_tel_number).setText(number.dropLast(1))
        assertFalse(send.isEnabled)
        tel.findViewById<EditText>(R.id.edit_tel_number).setText(number)
        send.performClick()
        // The screen finishes after the number check, and the intent it started carries the number
        // on.
        TestSupport.waitFor { tel.isFinishing }
        val next = shadowOf(tel).nextStartedActivity
        assertEquals(number, next.getStringExtra("tel_number"))

        val auth = Robolectric.buildActivity(FirebaseAuthActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The code entered is the one PhoneAuthProvider last recorded as sent.
        auth.findViewById<EditText>(R.id.edit_auth_code).setText(PhoneAuthProvider.lastSentCode)
        auth.findViewById<Button>(R.id.auth_btn).performClick()
        TestSupport.waitFor { auth.supportFragmentManager.findFragmentByTag("dialog")?.let { (it as AuthPointDialogFragment).dialog } != null }
        val dialog = (auth.supportFragmentManager.findFragmentByTag("dialog") as AuthPointDialogFragment).dialog!!
        // The dialog title must include the server's auth_point value.
        assertTrue(dialog.findViewById<TextView>(R.id.dialog_title).text.toString().contains(server.store.conf.optInt("auth_point").toString()))
        val hours = server.store.conf.optInt("auth_point_hours", 72)
        // With auth_point_hours of 72, the expected date is three days from now, formatted
        // yyyy/MM/dd in the JVM's default zone.
        val until = java.text.SimpleDateFormat("yyyy/MM/dd").format(java.util.Date(System.currentTimeMillis() + hours * 3600 * 1000L))
        assertTrue(dialog.findViewById<TextView>(R.id.auth_comment).text.toString().contains(until))
        assertEquals(number, UserDetailInfo.getTelNumber())
        // The server stores a hash of the number after registration.
        assertNotNull(user(id).telHash)
        dialog.findViewById<Button>(R.id.positive_button).performClick()
        assertTrue(auth.isFinishing)
    }

    // The my-page row "メールアドレスの登録" opens MailRegistrationActivity, then CodeRegistrationActivity.
    @Test
    fun mailRegistrationScreensOpenFromMypageRow() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The row is found by its label, so this one item is enough for the adapter to open the
        // mail screen.
        val adapter = MypageAdapter(host, 0)
        adapter.add(MypageItemInfo("メールアドレスの登録", ""))
        adapter.getView(0, null, android.widget.FrameLayout(host)).performClick()
        val mailIntent = shadowOf(host).nextStartedActivity
        assertEquals(MailRegistrationActivity::class.java.name, mailIntent.component!!.className)

        val mail = Robolectric.buildActivity(MailRegistrationActivity::class.java, mailIntent).setup().get()
        val send = mail.findViewById<Button>(R.id.code_send)
        // An address without an @ keeps the send button disabled.
        mail.findViewById<EditText>(R.id.mail_edit).setText("not-an-address")
        assertFalse(send.isEnabled)
        mail.findViewById<EditText>(R.id.mail_edit).setText("taro.yamada@example.com")
        assertTrue(send.isEnabled)
        send.performClick()
        val codeIntent = shadowOf(mail).nextStartedActivity
        assertEquals(CodeRegistrationActivity::class.java.name, codeIntent.component!!.className)

        val code = Robolectric.buildActivity(CodeRegistrationActivity::class.java, codeIntent).setup().get()
        code.findViewById<EditText>(R.id.auth_code_input).setText("12345")
        code.findViewById<Button>(R.id.code_receive_send).performClick()
        // Accepting the dialog that follows the code tap finishes the screen.
        clickPositive()
        assertTrue(code.isFinishing)
    }

    // MainActivity fetches the Twilio token, a new FCM token reaches PUSH_TOKEN_ADD, leaving
    // MainActivity sends login_flg 9, and logout reaches LOGOUT_URL.
    @Test
    fun pushTokenLoginFlagAndLogoutReachServer() {
        resetState(tutorial1 = true)
        val (id, uuid) = register("つながる人")
        UserDetailInfo.setUserId(id)
        // The token is cleared so the wait below only passes when MainActivity fetches a new one.
        UserDetailInfo.twilioAccessToken = null
        // Logs in by HTTP directly, so the server's loginFlg is "1" before MainActivity leaves.
        http("/api/profile/login?uid=$uuid&os_type=1&ver=9.9.9")
        assertEquals("1", user(id).loginFlg)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestSupport.waitFor { UserDetailInfo.twilioAccessToken != null }
        // A new FCM token given to a fresh service must be sent to the server for this user.
        Robolectric.buildService(VoiceFirebaseMessagingService::class.java).create().get().onNewToken("fcm-token-$id")
        TestSupport.waitFor { user(id).pushToken == "fcm-token-$id" }
        // Taking MainActivity down to destroy must set the server's loginFlg to "9".
        main.pause().stop().destroy()
        TestSupport.waitFor { user(id).loginFlg == "9" }

        // Logging in again sets the flag back to "1", so the later wait shows that logout sets it
        // to "9".
        http("/api/profile/login?uid=$uuid&os_type=1&ver=9.9.9")
        // setLogoutFlg is called on an instance built without any lifecycle; it must clear the
        // stored user id.
        SignOutActivity().setLogoutFlg()
        assertEquals("", UserDetailInfo.userId)
        TestSupport.waitFor { user(id).loginFlg == "9" }

        // The next account on this device gets a Twilio token of its own.
        val (next, _) = register("次に使う人")
        UserDetailInfo.setUserId(next)
        UserDetailInfo.twilioAccessToken = null
        Robolectric.buildActivity(MainActivity::class.java).setup()
        TestSupport.waitFor { UserDetailInfo.twilioAccessToken != null }
        // The server's tokens map gives the user id each issued token belongs to; the new token
        // must belong to the new account.
        assertEquals(next.toInt(), server.store.tokens[UserDetailInfo.twilioAccessToken])
    }
}

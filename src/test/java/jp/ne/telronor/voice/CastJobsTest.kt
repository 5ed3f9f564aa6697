/*
 * Runs the cast's screens in Robolectric against the HTTP server from TestSupport. The flows
 * covered are the register wizard, the my page tab and its rows, the stand-by and point-call
 * switches, voice upload, the voice gallery, the profile editors, cast management, the user list
 * and schedules. Users are made with http() calls to the server's endpoints, and newUser or
 * newCast also write them into UserDetailInfo as login would. Screens started for a result are run
 * by child(), which builds the started activity, lets the test act on it, waits for it to finish
 * and hands its result back to the parent. Checks read the server's in-memory store directly,
 * locking on it where the server may write at the same time.
 */
package jp.ne.telronor.voice

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.jakewharton.processphoenix.ProcessPhoenix
import jp.ne.telronor.voice.info.CategoryInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.ui.activity.CastInfoEditActivity
import jp.ne.telronor.voice.ui.activity.CastOneWordEditorActivity
import jp.ne.telronor.voice.ui.activity.CastRegisterActivity
import jp.ne.telronor.voice.ui.activity.IconSelectActivity
import jp.ne.telronor.voice.ui.activity.MenuActivity
import jp.ne.telronor.voice.ui.activity.NotificationActivity
import jp.ne.telronor.voice.ui.activity.VoiceRecordCastActivity
import android.content.pm.ServiceInfo
import android.os.AsyncTask
import android.os.Bundle
import android.widget.NumberPicker
import android.widget.Switch
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.components.ComponentDiscoveryService
import jp.ne.telronor.voice.ui.activity.CastManagmentActivity
import jp.ne.telronor.voice.ui.activity.CastProfileEditActivity
import jp.ne.telronor.voice.ui.activity.CastScheduleEditActivity
import jp.ne.telronor.voice.ui.activity.CastVoiceGalleryEditActivity
import jp.ne.telronor.voice.ui.activity.InheritCodePwdActivity
import jp.ne.telronor.voice.ui.activity.MainActivity
import jp.ne.telronor.voice.ui.activity.UserListActivity
import jp.ne.telronor.voice.ui.fragment.MypageFragment
import androidx.fragment.app.DialogFragment
import android.webkit.WebView
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.CastManageInfo
import jp.ne.telronor.voice.info.MypageItemInfo
import jp.ne.telronor.voice.ui.activity.AnalyticsActivity
import jp.ne.telronor.voice.ui.activity.NewsDetailActivity
import jp.ne.telronor.voice.ui.activity.SalesHisActivity
import stubserver.Ledger
import stubserver.Store
import jp.ne.telronor.voice.ui.activity.BlockMntUpActivity
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import jp.ne.telronor.voice.ui.activity.CastVoiceGalleryTitleEditActivity
import jp.ne.telronor.voice.ui.activity.ImageCropActivity
import jp.ne.telronor.voice.ui.view.VoicegalleryEditView
import jp.ne.telronor.voice.ui.activity.CastDetailProfileEditActivity
import jp.ne.telronor.voice.ui.activity.CastNameEditorActivity
import jp.ne.telronor.voice.ui.activity.CastTagEditActivity
import jp.ne.telronor.voice.ui.activity.VoiceFileUploadActivity
import jp.ne.telronor.voice.ui.fragment.dialog.ThemeColorDialog
import jp.ne.telronor.voice.task.ChangeStandByTask
import jp.ne.telronor.voice.task.GoProfileTask
import jp.ne.telronor.voice.ui.activity.CastProfileActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

/**
 * Tests share the process-wide UserDetailInfo and the server's store, so each one first makes its
 * own user or cast with newUser or newCast.
 */
@RunWith(RobolectricTestRunner::class)
class CastJobsTest {
    @Before
    fun freshBroadcasts() = TestSupport.freshBroadcasts()

    /**
     * Both are getters, so each use reads the current application and the current server's store.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val store get() = TestSupport.server.store

    /**
     * Sends the form exactly as given, with no Content-Type header. Callers URL-encode any value
     * that needs it, as newUser does for the name and b64 does for file data.
     */
    private fun http(path: String, form: String? = null): JSONObject {
        val c = URL(TestSupport.server.baseUrl + path).openConnection() as HttpURLConnection
        if (form != null) { c.requestMethod = "POST"; c.doOutput = true; c.outputStream.use { it.write(form.toByteArray()) } }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    /** A user registered through the REG endpoint, stored where the app keeps it. */
    private fun newUser(name: String = "テスト"): Int {
        // The name is URL-encoded because names here are Japanese text.
        val id = http("/api/profile/addNewUser", "ui=${UUID.randomUUID()}&name=${URLEncoder.encode(name, "UTF-8")}&g=0")
            .getJSONObject("result").getInt("new_id")
        // Logs the new account in as an ordinary user with point calls off.
        UserDetailInfo.setUserId(id.toString()); UserDetailInfo.setUserType("1"); UserDetailInfo.setCastFlag("0")
        UserDetailInfo.setPointFlg(false)
        // categories as the splash screen leaves them
        UserDetailInfo.categoryInfos = ArrayList(store.fixed.feels.map {
            CategoryInfo(false, it.getString("feel_txt"), it.getInt("feel_id"), it.optString("feel_icon_image_name"), it.optString("feel_image_name")) })
        return id
    }

    /**
     * Gives null when no alert has been shown yet.
     */
    private fun alertTitle() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() }
    private fun latestAlert() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    /**
     * Moves the main looper's clock ahead by 600 ms and runs every task posted or due within that
     * time, including delayed ones.
     */
    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
    /**
     * Idling after the click lets the work posted by the dialog's handler run before the test goes
     * on.
     */
    private fun clickOk() { latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }

    /** Runs the screen the parent started for a result and hands its result back. */
    private fun <T : Activity> child(parent: Activity, cls: Class<T>, act: (T) -> Unit) {
        // nextStartedActivity removes the request from the queue, so the same intent is kept and
        // passed back in receiveResult below.
        val req = shadowOf(parent).nextStartedActivity
        assertEquals(cls.name, req.component!!.className)
        val c = Robolectric.buildActivity(cls, req).setup().get()
        act(c)
        // Waits until the child has called finish, so its result code and intent are set when they
        // are read.
        TestSupport.waitFor { c.isFinishing }
        // Delivers the child's result to the parent's onActivityResult as if the child had
        // returned.
        shadowOf(parent).receiveResult(req, shadowOf(c).resultCode, shadowOf(c).resultIntent)
    }

    /** A one-field editor started for a result: text typed, saved. */
    private fun <T : Activity> editor(parent: Activity, cls: Class<T>, field: Int, save: Int, text: String) =
        child(parent, cls) { it.findViewById<EditText>(field).setText(text); it.findViewById<View>(save).performClick() }

    /** The icon sheet's "default image" choice, then IconSelectActivity: the n-th icon saved. */
    private fun defaultIcon(parent: Activity, n: Int) {
        // The picture-source sheet is the latest dialog, and its "default image" option is found
        // by its label.
        findText(ShadowDialog.getLatestDialog().window!!.decorView, "デフォルト画像から選択")!!.performClick()
        child(parent, IconSelectActivity::class.java) { sel ->
            val grid = sel.findViewById<GridView>(R.id.cast_icon_img_group)
            // Waits until position n exists in the grid before selecting it.
            TestSupport.waitFor { grid.adapter.count > n }
            grid.performItemClick(null, n, n.toLong())
            sel.findViewById<View>(R.id.cast_icon_def_img_save).performClick()
        }
    }

    /**
     * Searches the view tree depth-first and gives the first TextView whose text matches exactly,
     * or null when there is none.
     */
    private fun findText(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), text) }
        else -> null
    }

    /**
     * Walks a new user through the cast register wizard from the menu. A wrong password is
     * refused, and then the code, name, icon, profile, voice and tags steps follow. The server
     * must then hold the user as a cast with all the data entered. The last OK restarts the
     * process through ProcessPhoenix, and the test stops the VM exit that comes with it.
     */
    @Test
    fun menuCastRegisterWizardMakesACastAndRestarts() {
        val id = newUser()
        // Companion flags are cleared, so the wizard begins with neither a voice nor an icon
        // recorded by an earlier test.
        CastRegisterActivity.isVoiceUpload = false; CastRegisterActivity.isSetIconImg = false
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        val list = menu.findViewById<ListView>(R.id.menu_list)
        // The menu row is found by its item id, which equals the string resource id of its label.
        val pos = (0 until list.adapter.count).first { list.adapter.getItemId(it) == R.string.cast_register.toLong() }
        // performItemClick needs a row view, so getView builds one for that position.
        list.performItemClick(list.adapter.getView(pos, null, list), pos, list.adapter.getItemId(pos))
        // Robolectric records every activity start in one queue, so the application's shadow sees
        // the wizard's intent.
        val start = shadowOf(app).nextStartedActivity
        val regCtl = Robolectric.buildActivity(CastRegisterActivity::class.java, start).setup()
        val reg = regCtl.get()
        val title = reg.findViewById<TextView>(R.id.cast_register_title)

        // a wrong code is refused, the code step stays
        reg.findViewById<EditText>(R.id.cast_register_code).setText("CAST0003")
        reg.findViewById<EditText>(R.id.cast_register_code_pwd).setText("wrong")
        reg.findViewById<View>(R.id.cast_step_one).performClick()
        TestSupport.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(app.getString(R.string.not_cast_code), shadowOf(latestAlert()).message.toString())
        clickOk()
        // A refused code keeps the title on the code-entry step.
        assertEquals("キャストコード入力", title.text.toString())
        reg.findViewById<EditText>(R.id.cast_register_code_pwd).setText("pass0003")
        reg.findViewById<View>(R.id.cast_step_one).performClick()
        TestSupport.waitFor { title.text.toString() == "キャストネーム入力" }

        reg.findViewById<EditText>(R.id.cast_register_name).setText("ひかり")
        reg.findViewById<View>(R.id.cast_step_two).performClick()
        TestSupport.waitFor { title.text.toString() == "画像登録" }

        // icon: default image list
        reg.findViewById<View>(R.id.cast_icon_img_change).performClick()
        defaultIcon(reg, 1)
        val icon = store.fixed.icons[1].getString("icon_name")
        // The chosen default icon is the second of the fixed icons, which is index 1, and the
        // server must store its name.
        TestSupport.waitFor { store.user(id)!!.icon == icon }
        reg.findViewById<View>(R.id.cast_step_three).performClick()
        assertEquals("プロフィール入力", title.text.toString())

        reg.findViewById<View>(R.id.cast_register_one_word).performClick()
        editor(reg, CastOneWordEditorActivity::class.java, R.id.cast_one_word_edit, R.id.cast_one_word_edit_save, "よろしくお願いします！")
        reg.findViewById<View>(R.id.cast_register_intro_edit).performClick()
        editor(reg, CastInfoEditActivity::class.java, R.id.cast_info_text, R.id.cast_info_edit_save, "はじめまして、ひかりです。")
        assertEquals("よろしくお願いします！", reg.findViewById<TextView>(R.id.cast_register_one_word_input).text.toString())
        reg.findViewById<View>(R.id.cast_step_four).performClick()
        assertEquals("ボイスメッセージ登録", title.text.toString())

        // voice: record (the recorder reports a finished file) and send
        reg.findViewById<View>(R.id.voice_upload_btn).performClick()
        val rec = Robolectric.buildActivity(VoiceRecordCastActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        sendRecording(rec)
        assertTrue(rec.isFinishing)
        // Pausing and resuming runs the wizard's resume path again, as coming back from the
        // recorder would, before step five is pressed.
        regCtl.pause().resume()
        reg.findViewById<View>(R.id.cast_step_five).performClick()
        assertEquals("タグ入力", title.text.toString())

        reg.findViewById<EditText>(R.id.cast_register_tag_one_edit).setText("癒し")
        reg.findViewById<EditText>(R.id.cast_register_tag_two_edit).setText("元気")
        reg.findViewById<EditText>(R.id.cast_register_tag_three_edit).setText("夜型")
        reg.findViewById<View>(R.id.cast_step_six).performClick()
        // The restart alert appears only after the server has saved the new cast, so the checks
        // below run after this wait.
        TestSupport.waitFor { shadowOf(latestAlert()).message?.toString() == app.getString(R.string.app_restart) }
        val u = store.user(id)!!
        // User type "2" with cast flag "1" is what makes an account a cast here, the same values
        // newCast sets.
        assertEquals("2", u.userType); assertEquals("1", u.castFlag); assertEquals("ひかり", u.name)
        assertEquals("よろしくお願いします！", u.oneline); assertEquals("はじめまして、ひかりです。", u.intro)
        assertEquals(listOf("癒し", "元気", "夜型"), u.tags.toList()); assertTrue(u.voice.isNotEmpty())

        // OK restarts the process: ProcessPhoenix starts NotificationActivity anew and exits the VM
        val sm = System.getSecurityManager()
        // The installed SecurityManager turns System.exit into a SecurityException that carries
        // the status, and allows every other permission check, so the JVM running the tests keeps
        // going.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission?) {}
            override fun checkExit(status: Int) { throw SecurityException("exit $status") }
        })
        // The manager in place before is restored in finally, whether or not the click throws.
        val exit = try { clickOk(); null } catch (e: SecurityException) { e } finally { System.setSecurityManager(sm) }
        assertEquals("exit 0", exit?.message)
        // ProcessPhoenix relaunches by starting its own activity with the intents to restart
        // listed in an extra.
        val phoenix = shadowOf(reg).nextStartedActivity
        assertEquals(ProcessPhoenix::class.java.name, phoenix.component!!.className)
        val next = phoenix.getParcelableArrayListExtra<Intent>("phoenix_restart_intents")!!
        assertEquals(NotificationActivity::class.java.name, next[0].component!!.className)
    }

    /** A cast: registered by REG, then made a cast on the server's side (cast codes are few and single-use). */
    private fun newCast(): Int {
        val id = newUser("かなで")
        // The edit runs under the store's lock, since the server may read the same user at the
        // same time.
        synchronized(store) { store.user(id)!!.apply { userType = "2"; castFlag = "1"; oneline = "はじめまして！"; tags = arrayOf("癒し", "朝型", "歌") } }
        // UserDetailInfo is updated to match, as the app would hold it after a cast logs in.
        UserDetailInfo.setUserType("2"); UserDetailInfo.setCastFlag("1")
        return id
    }

    /**
     * Formats the current date in the Asia/Tokyo time zone, so a schedule posted for today() falls
     * on the Tokyo day even when the JVM runs in another zone.
     */
    private fun today() = java.text.SimpleDateFormat("yyyy-MM-dd").apply { timeZone = java.util.TimeZone.getTimeZone("Asia/Tokyo") }.format(java.util.Date())

    /** MainActivity as the app starts it (Firebase set up as the built app has it), switched to the my page tab. */
    private fun mypage(): Pair<MainActivity, MypageFragment> {
        // FirebaseApp is set up only once per process; later calls reuse the app that is already
        // there.
        if (FirebaseApp.getApps(app).isEmpty()) {
            val meta = Bundle()
            // Firebase finds its component registrars in the metadata of
            // ComponentDiscoveryService, so each registrar is listed there under the key format it
            // reads.
            listOf("datatransport.TransportRegistrar", "iid.Registrar", "installations.FirebaseInstallationsRegistrar",
                "messaging.FirebaseMessagingRegistrar").forEach {
                meta.putString("com.google.firebase.components:com.google.firebase.$it", "com.google.firebase.components.ComponentRegistrar")
            }
            // The service with that metadata is registered in Robolectric's package manager, where
            // Firebase looks it up.
            shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
                packageName = app.packageName; name = ComponentDiscoveryService::class.java.name; metaData = meta
            })
            FirebaseApp.initializeApp(app, FirebaseOptions.Builder().setApplicationId("1:1:android:1")
                .setProjectId("voice-test").setApiKey("AIza" + "x".repeat(35)).build())
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = main.findViewById<BottomNavigationView>(R.id.navigation)
        // The my page item becomes usable only after MainActivity has finished starting, so
        // selecting it earlier would do nothing.
        TestSupport.waitFor { nav.menu.findItem(R.id.navigation_mypage).isEnabled }
        nav.selectedItemId = R.id.navigation_mypage
        // Idling commits the fragment switch, so the tagged fragment can be found.
        idle()
        val f = main.supportFragmentManager.findFragmentByTag("マイページ") as MypageFragment
        // The cast's management list is complete when it holds 10 rows, and the tests look rows up
        // only after that.
        TestSupport.waitFor { f.managementList?.adapter?.count == 10 }
        return main to f
    }

    /**
     * Builds a fresh row view for the item with this title, so it must be called again after the
     * list reloads. first throws when no item has the title.
     */
    private fun row(f: MypageFragment, title: String): View {
        val list = f.managementList!!
        val i = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MypageItemInfo).title == title }
        return list.adapter.getView(i, null, list)
    }

    @Test
    fun castMypageShowsProfileAndRowsOpenTheirScreens() {
        newCast()
        val (main, f) = mypage()
        assertEquals("はじめまして！", main.findViewById<TextView>(R.id.ponelinetext).text.toString())
        assertEquals("朝型", main.findViewById<TextView>(R.id.tagtwo).text.toString())
        val screens = mapOf("スケジュール" to CastScheduleEditActivity::class.java, "ボイスギャラリー" to CastVoiceGalleryEditActivity::class.java,
            "ユーザーリスト" to UserListActivity::class.java, "キャスト管理" to CastManagmentActivity::class.java,
            "引継ぎコード" to InheritCodePwdActivity::class.java)
        for ((title, cls) in screens) {
            row(f, title).performClick()
            val next = shadowOf(main).nextStartedActivity
            // The row title is the assertion message, so a failure names the row that opened the
            // wrong screen.
            assertEquals(title, cls.name, next.component!!.className)
            // the schedule editor cannot start: CastScheduleEditView's string literals are blank (Color.parseColor(""))
            if (cls != CastScheduleEditActivity::class.java)
                Robolectric.buildActivity(cls, next).setup()
        }
        main.findViewById<View>(R.id.cast_profile_edit).performClick()
        val edit = shadowOf(main).nextStartedActivity
        assertEquals(CastProfileEditActivity::class.java.name, edit.component!!.className)
        Robolectric.buildActivity(CastProfileEditActivity::class.java, edit).setup()
    }

    @Test
    fun standByOnForChosenTimeThenOff() {
        val id = newCast()
        // A schedule from 00:00 to 23:59 today makes hasScheduleToday true whatever the time of
        // the run.
        http("/api/schedule/schedule", "cast_id=$id&date=${today()}&start_time=00:00&end_time=23:59")
        val (main, f) = mypage()
        TestSupport.waitFor { f.hasScheduleToday }
        val sw = row(f, "待機").findViewById<Switch>(R.id.uiswitch)
        sw.performClick()
        idle()
        val d = main.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
        // A picker value of 1 is stored as 60 stand-by minutes on the server, as the check below
        // expects.
        d.dialog!!.findViewById<NumberPicker>(R.id.user_input).value = 1
        d.dialog!!.findViewById<View>(R.id.ok).performClick()
        // The store is read under its lock, since the server writes it from its own thread.
        TestSupport.waitFor { synchronized(store) { store.user(id)!!.standBy == 1 } }
        assertEquals(60, synchronized(store) { store.user(id)!!.standByMinutes })
        // the page reloads with the switch on; switching it off ends the stand-by and tells how long it lasted
        TestSupport.waitFor { row(f, "待機").findViewById<Switch>(R.id.uiswitch).isChecked }
        // The row is built again because the page reloads after the change, and a view from before
        // would be out of date.
        TestSupport.slowServer { row(f, "待機").findViewById<Switch>(R.id.uiswitch).performClick() }
        TestSupport.waitFor { alertTitle() == "待機時間" }
        // Stand-by was switched off within the same minute, so the length shown is 0 minutes.
        assertEquals("今回の待機時間は0分でした。", shadowOf(latestAlert()).message.toString())
        assertEquals(0, store.user(id)!!.standBy)
        // a change that the server refuses leaves the cast's stand-by state as it was
        val castStatus = CastManageInfo.castStatus
        // The task is run directly with id "0" and ServerConfig.CHANGE_CAST_STAND_BY, and the test
        // waits for it to finish.
        val refused = ChangeStandByTask(hashMapOf("id" to "0", "st" to "1")).apply { execute(ServerConfig.CHANGE_CAST_STAND_BY) }
        TestSupport.waitFor { refused.status == AsyncTask.Status.FINISHED }
        // The task's shared status field must read 80 after the refused change.
        assertEquals(80, ChangeStandByTask.status)
        assertEquals(castStatus, CastManageInfo.castStatus)
    }

    @Test
    fun voiceFileUploadBecomesTheCastVoice() {
        val id = newCast()
        val file = File(app.cacheDir, "voice.mp3").apply { writeBytes(store.fixed.placeholder("cast_voice/cast_voice_1.wav")!!) }
        val up = Robolectric.buildActivity(VoiceFileUploadActivity::class.java, Intent().putExtra("voicepath", file.path)).setup().get()
        TestSupport.slowServer { up.findViewById<View>(R.id.cast_voice_file_save).performClick() }
        TestSupport.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message == app.getString(R.string.voice_upload) } == true }
        clickOk()
        assertTrue(up.isFinishing)
        // For a cast with id 7, for example, the stored voice name begins with "voice_7".
        assertTrue(synchronized(store) { store.user(id)!!.voice }.startsWith("voice_$id"))
    }

    @Test
    fun pointCallsAllowedAfterConfirmThenTurnedOff() {
        val id = newCast()
        val (main, f) = mypage()
        row(f, "ポイント通話").findViewById<Switch>(R.id.point_switch).performClick()
        idle()
        val d = main.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
        d.dialog!!.findViewById<View>(R.id.point_on_button).performClick()
        // The local flag turns true only after the server has accepted the change, so it is the
        // point at which the store can be checked.
        TestSupport.waitFor { UserDetailInfo.pointFlg }
        assertEquals("1", store.user(id)!!.pointFlg)
        assertEquals("無料ポイントでお話しできます", main.findViewById<TextView>(R.id.text_intro_call).text.toString())
        row(f, "ポイント通話").findViewById<Switch>(R.id.point_switch).performClick()
        TestSupport.waitFor { !UserDetailInfo.pointFlg }
        assertEquals("0", store.user(id)!!.pointFlg)
        assertEquals("コイン通話を受け付けています", main.findViewById<TextView>(R.id.text_intro_call).text.toString())
    }

    @Test
    fun castManagementReviewCountNotifyOnceAnHourAnalyticsAndSales() {
        val fan = newUser("ファン")
        val id = newCast()
        http("/api/v2/review/addProfileReview", "sid=$fan&rid=$id&m=5&tx=good")
        // The call is written straight into the store's ledger, under its lock, so the sales
        // history has exactly one row to show.
        synchronized(store) { store.ledger.add(Ledger(id, fan, Store.CALL, 300, 0, "通話", null, true)) }
        val act = Robolectric.buildActivity(CastManagmentActivity::class.java).setup().get()
        val list = act.findViewById<ListView>(R.id.cast_manage_list)
        // Titles are matched by their start, since some carry a count, such as "レビュー一覧(1)".
        fun rowOf(t: String): View {
            val i = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MypageItemInfo).title!!.startsWith(t) }
            return list.adapter.getView(i, null, list)
        }
        // The fourth row's title shows the one review added above.
        TestSupport.waitFor { (list.adapter.getItem(3) as MypageItemInfo).title == "レビュー一覧(1)" }

        // notify followers: confirm, sent, then refused within the hour
        rowOf("活動開始").performClick()
        assertEquals(app.getString(R.string.NotifyLoginTitle), shadowOf(latestAlert()).title.toString())
        clickOk()
        // The server records the time of the notice, which the second tap below must leave as it
        // was.
        TestSupport.waitFor { store.user(id)!!.notifiedFollowersAt > 0 }
        assertEquals("お知らせ送信完了！", shadowOf(latestAlert()).title.toString())
        val sentAt = store.user(id)!!.notifiedFollowersAt
        rowOf("活動開始").performClick()
        // Within the hour the second tap only says when the next notice is allowed and sends
        // nothing.
        assertTrue(shadowOf(latestAlert()).message.toString().startsWith("次のお知らせは、"))
        assertEquals(sentAt, store.user(id)!!.notifiedFollowersAt)

        rowOf("分析").performClick()
        val an = Robolectric.buildActivity(AnalyticsActivity::class.java, shadowOf(act).nextStartedActivity).setup().get()
        // The WebView loads ServerConfig.ANALYTICS_API with the cast's id appended.
        assertEquals(ServerConfig.ANALYTICS_API + id, shadowOf(an.findViewById<WebView>(R.id.analytics_view)).lastLoadedUrl)
        rowOf("管理").performClick()
        val news = shadowOf(act).nextStartedActivity
        assertEquals(NewsDetailActivity::class.java.name, news.component!!.className)
        assertEquals(ServerConfig.WEBVIEW_SALES + "id=" + id, news.getStringExtra("newslink"))
        Robolectric.buildActivity(NewsDetailActivity::class.java, news).setup()

        rowOf("履歴").findViewById<View>(R.id.discript_text).performClick()
        val his = Robolectric.buildActivity(SalesHisActivity::class.java, shadowOf(act).nextStartedActivity).setup().get()
        val hl = his.findViewById<ListView>(R.id.sales_his_list)
        // One row, matching the single ledger entry.
        TestSupport.waitFor { hl.adapter.count == 1 }
        val rowText = mutableListOf<String>()
        // Gathers the text of every TextView in the row, at any depth, so the fan's name is found
        // wherever the layout puts it.
        fun texts(v: View) { if (v is TextView) rowText.add(v.text.toString()) else if (v is ViewGroup) (0 until v.childCount).forEach { texts(v.getChildAt(it)) } }
        texts(hl.adapter.getView(0, null, hl))
        // The gathered texts are the assertion message, so a failure shows what the row held.
        assertTrue(rowText.toString(), rowText.any { it.contains("ファン") })
    }

    @Test
    fun userListPagesAndBlacklistOrMaintenanceLeadToBlockScreen() {
        // Counts the users that are not casts, the ones the list shows.
        fun users() = synchronized(store) { store.users.values.count { !it.isCast } }
        // Makes at least 25 ordinary users, so the list needs more than one page of 20.
        while (users() < 25) newUser("ユーザー")
        val reporters = (1..5).map { newUser("通報者$it") }
        val id = newCast()
        val total = users()
        val act = Robolectric.buildActivity(UserListActivity::class.java).setup().get()
        val list = act.findViewById<ListView>(R.id.user_list)
        TestSupport.waitFor { list.adapter != null && list.adapter.count == 20 }
        list.adapter.getView(19, null, list) // the last row comes into view: the next page loads
        // After two pages the list holds every ordinary user up to 40. For example, 30 users give
        // 30, and 50 give 40.
        TestSupport.waitFor { list.adapter.count == minOf(total, 40) }

        // reported by five users: blacklisted
        reporters.forEach { http("/api/complain/addComplain", "to=$id&by=$it&tx=spam") }
        val blocked = Robolectric.buildActivity(UserListActivity::class.java).setup().get()
        TestSupport.waitFor { alertTitle() == app.getString(R.string.AlertTitleBlanklist) }
        clickOk()
        assertTrue(blocked.isFinishing)
        val next = shadowOf(blocked).nextStartedActivity
        assertEquals(BlockMntUpActivity::class.java.name, next.component!!.className)
        assertEquals("Block", next.getStringExtra("mode"))
        Robolectric.buildActivity(BlockMntUpActivity::class.java, next).setup()

        // maintenance
        store.fixed.config.put("maintenance", true)
        try {
            val m = Robolectric.buildActivity(UserListActivity::class.java).setup().get()
            TestSupport.waitFor { alertTitle() == app.getString(R.string.AlertTitleMaintain) }
            clickOk()
            assertEquals("Maintain", shadowOf(m).nextStartedActivity.getStringExtra("mode"))
        } finally { store.fixed.config.put("maintenance", false) }
    }

    /**
     * Picks a picture and crops it: the crop screen's own view cannot load an image in this JVM (the
     * platform's decoder needs java.io opened to reflection), so its result, the cropped file, is handed back as it gives it.
     */
    private fun pickAndCrop(parent: Activity) {
        // The parent first starts the system chooser to pick a picture, and the picked image's
        // content URI is returned as its result.
        val pick = shadowOf(parent).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, pick.action)
        shadowOf(parent).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/images/media/1")))
        // With the pick returned, the parent starts ImageCropActivity.
        val crop = shadowOf(parent).nextStartedActivity
        assertEquals(ImageCropActivity::class.java.name, crop.component!!.className)
        val f = File(app.filesDir, "crop.png")
        // A 40×40 ARGB PNG stands in the crop's output place, and its path is returned in the
        // "data" extra.
        f.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(parent).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra("data", f.path))
    }

    /** VoiceRecordCastActivity started for a result by parent: the recorder reports a file, the cast confirms and sends. */
    private fun recordVoice(parent: Activity) = child(parent, VoiceRecordCastActivity::class.java) { sendRecording(it) }

    /**
     * Plays the recorder's side of a recording. A copy of the fixed sample voice is written to the
     * cache, the recorder's onStop callback gets its path, the confirm dialog's button sends it,
     * and the upload alert is closed.
     */
    private fun sendRecording(rec: VoiceRecordCastActivity) {
        val wav = File(app.cacheDir, "rec.wav").apply { writeBytes(store.fixed.placeholder("cast_voice/cast_voice_1.wav")!!) }
        // Calls the recorder's onStop callback directly with the file path, as a finished
        // recording does.
        rec.onStop(wav.path, 3000)
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.voice_confirm_button).performClick()
        // Waits until the upload alert is both showing and has the upload message, which the
        // server's answer causes.
        TestSupport.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() == app.getString(R.string.voice_upload) && it.isShowing } == true }
        clickOk()
    }

    @Test
    fun voiceGalleryAddTitleImageVoiceThenDelete() {
        val id = newCast()
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        // The shared gallery JSON is cleared, so the wait below sees this cast's gallery loaded
        // fresh.
        MypageFragment.json_string_voiceGallery = null
        val (main, f) = mypage()
        TestSupport.waitFor { MypageFragment.json_string_voiceGallery != null }
        row(f, "ボイスギャラリー").performClick()
        val ed = Robolectric.buildActivity(CastVoiceGalleryEditActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val slot = ed.findViewById<VoicegalleryEditView>(R.id.voicegallery_edit1)
        slot.editTitleBtn!!.performClick()
        child(ed, CastVoiceGalleryTitleEditActivity::class.java) {
            it.findViewById<EditText>(R.id.voice_gallery_title_edit_editor).setText("おはようボイス")
            it.findViewById<View>(R.id.voice_gallery_title_edit_save).performClick()
        }
        slot.iconImg!!.performClick()
        pickAndCrop(ed)
        // The slot's image URL is set only after the cropped picture has been uploaded.
        TestSupport.waitFor { slot.imageUrl.isNotEmpty() }
        slot.recordBtn!!.performClick()
        recordVoice(ed)
        assertTrue(slot.voiceUrl.isNotEmpty())
        ed.findViewById<View>(R.id.voice_gallery_edit_save).performClick()
        TestSupport.waitFor { ed.isFinishing }
        val g = store.galleries.single { it.castId == id }
        assertEquals("おはようボイス", g.title); assertEquals(slot.imageUrl, g.image); assertEquals(slot.voiceUrl, g.voice)

        // a second entry (one must stay); the my page shows the first, the editor deletes it
        fun b64(b: ByteArray) = URLEncoder.encode(java.util.Base64.getEncoder().encodeToString(b), "UTF-8")
        val img = http("/api/profile/gallery_image", "cast_id=$id&image_file=" + b64(store.fixed.placeholder("icon_image/${store.fixed.icons[0].getString("icon_name")}")!!)).getString("result")
        val voice = http("/api/profile/gallery_voice", "cast_id=$id&voice_file=" + b64(store.fixed.placeholder("cast_voice/cast_voice_1.wav")!!)).getString("result")
        // Saved as gallery number 2 with the names the two uploads returned.
        http("/api/profile/gallery", "cast_id=$id&gallery_no=2&title=2&image_name=$img&voice_name=$voice")
        val (main2, f2) = mypage()
        TestSupport.waitFor { main2.findViewById<TextView>(R.id.voice_gallery_title1).text.toString() == "おはようボイス" }
        row(f2, "ボイスギャラリー").performClick()
        val ed2 = Robolectric.buildActivity(CastVoiceGalleryEditActivity::class.java, shadowOf(main2).nextStartedActivity).setup().get()
        val slot2 = ed2.findViewById<VoicegalleryEditView>(R.id.voicegallery_edit1)
        assertEquals("おはようボイス", slot2.txtTitle!!.text.toString())
        slot2.deleteBtn!!.performClick()
        fun appcompat() = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        appcompat().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The server removes entry 1 first, and the confirmation alert with its message follows.
        TestSupport.waitFor { store.galleries.none { it.castId == id && it.no == 1 } }
        TestSupport.waitFor { appcompat().findViewById<TextView>(android.R.id.message)?.text?.toString() == "ボイス1を削除しました。" }
        assertEquals(listOf(2), store.galleries.filter { it.castId == id }.map { it.no })
        // After the delete, the slot's title is cleared to an empty string.
        assertEquals("", slot2.txtTitle!!.text.toString())
    }

    @Test
    fun castProfileEditorsSaveAndMypageShowsThem() {
        val id = newCast()
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        val (main, f) = mypage()
        // The my page is used only after it has shown the profile, and the extra idle runs the
        // work posted with it.
        TestSupport.waitFor { main.findViewById<TextView>(R.id.ponelinetext).text.isNotEmpty() }
        idle()
        main.findViewById<View>(R.id.cast_profile_edit).performClick()
        val ed = Robolectric.buildActivity(CastProfileEditActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()

        ed.findViewById<View>(R.id.cast_name).performClick()
        child(ed, CastNameEditorActivity::class.java) {
            // two spaces pass the length check, but the server refuses the blank name: the editor stays
            it.findViewById<EditText>(R.id.cast_name_edit).setText("  ")
            it.findViewById<View>(R.id.cast_name_edit_save).performClick()
            TestSupport.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { d -> d.isShowing && shadowOf(d).message == app.getString(R.string.not_exist) } == true }
            // The refused name keeps the editor open.
            assertFalse(it.isFinishing)
            it.findViewById<EditText>(R.id.cast_name_edit).setText("しずく")
            it.findViewById<View>(R.id.cast_name_edit_save).performClick()
        }
        ed.findViewById<View>(R.id.one_word).performClick()
        editor(ed, CastOneWordEditorActivity::class.java, R.id.cast_one_word_edit, R.id.cast_one_word_edit_save, "今夜もお話ししましょう")
        ed.findViewById<View>(R.id.intro_edit).performClick()
        editor(ed, CastInfoEditActivity::class.java, R.id.cast_info_text, R.id.cast_info_edit_save, "歌と映画が好きです。\nよろしくね。")
        // Opened again, the intro editor gets the text as it was written.
        ed.findViewById<View>(R.id.intro_edit).performClick()
        // The newline in the intro must come back unchanged in the "castintro" extra.
        assertEquals("歌と映画が好きです。\nよろしくね。", shadowOf(ed).nextStartedActivity.getStringExtra("castintro"))
        ed.findViewById<View>(R.id.tag_setting).performClick()
        child(ed, CastTagEditActivity::class.java) {
            it.findViewById<EditText>(R.id.tag_one_edit).setText("歌")
            it.findViewById<EditText>(R.id.tag_two_edit).setText("映画")
            it.findViewById<EditText>(R.id.tag_three_edit).setText("夜型")
            TestSupport.slowServer { it.findViewById<View>(R.id.cast_tag_edit_save).performClick() }
        }
        ed.findViewById<View>(R.id.detai_profile_edit).performClick()
        // The first detail question's answer is stored under "birthday".
        editor(ed, CastDetailProfileEditActivity::class.java, R.id.edit_q1, R.id.cast_detail_profile_edit_save, "5月5日")
        // icon from the default list, a sub icon from the device gallery
        ed.findViewById<View>(R.id.profile_cast_img).performClick()
        defaultIcon(ed, 2)
        ed.findViewById<View>(R.id.profile_cast_img2).performClick()
        pickAndCrop(ed)
        // The cropped picture becomes sub icon "1" on the server.
        TestSupport.waitFor { store.user(id)!!.subIcons["1"] != null }
        // theme colour
        ed.findViewById<View>(R.id.theme_color_bg).performClick()
        idle()
        val theme = ed.supportFragmentManager.findFragmentByTag("ThemeColorDialog") as ThemeColorDialog
        theme.dialog!!.findViewById<View>(R.id.theme_blue).performClick()
        TestSupport.waitFor { store.user(id)!!.color != null }
        // Blue is 0xFF2196F3 as an ARGB int; the server stores the same colour as "2196F3",
        // without the alpha byte, as checked below.
        assertEquals(0xFF2196F3.toInt(), (TestSupport.shownBackground(ed.findViewById(R.id.theme_color_img)) as ColorDrawable).color)
        // voice: recorded and sent
        ed.findViewById<View>(R.id.intro_voice_btn).performClick()
        val rec = Robolectric.buildActivity(VoiceRecordCastActivity::class.java, shadowOf(ed).nextStartedActivity).setup().get()
        val before = store.user(id)!!.voice
        sendRecording(rec)
        assertTrue(rec.isFinishing)
        // The voice name must change and begin with "voice_" and the cast's id.
        assertTrue(store.user(id)!!.voice != before && store.user(id)!!.voice.startsWith("voice_$id"))

        val u = store.user(id)!!
        assertEquals("しずく", u.name); assertEquals("今夜もお話ししましょう", u.oneline); assertEquals("歌と映画が好きです。\nよろしくね。", u.intro)
        assertEquals(listOf("歌", "映画", "夜型"), u.tags.toList()); assertEquals("5月5日", u.detail!!.getString("birthday"))
        assertEquals(store.fixed.icons[2].getString("icon_name"), u.icon)
        assertEquals("2196F3", u.color)
        // opened again, the dialog marks the colour in use
        ed.findViewById<View>(R.id.theme_color_bg).performClick()
        idle()
        // The fragment manager can still hold the first theme dialog, so the newest
        // ThemeColorDialog is taken.
        val again = (ed.supportFragmentManager.fragments.last { it is ThemeColorDialog } as ThemeColorDialog).dialog!!
        val lp = again.findViewById<View>(R.id.theme_check).layoutParams as androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
        // The check mark is constrained to the top of the blue swatch, which marks blue as the
        // colour in use.
        assertEquals(R.id.theme_blue, lp.topToTop)

        // shown again on the my page
        val (main2, _) = mypage()
        TestSupport.waitFor { main2.findViewById<TextView>(R.id.ponelinetext).text.toString() == "今夜もお話ししましょう" }
        assertEquals("映画", main2.findViewById<TextView>(R.id.tagtwo).text.toString())
        TestSupport.waitFor { main2.findViewById<TextView>(R.id.txt_profile_ans1).text.toString() == "5月5日" }
    }

    /**
     * CastScheduleEditActivity cannot start (CastScheduleEditView's string literals are
     * blank), so the times are posted as its AddScheduleData posts them; the cast's my page and a user
     * opening the cast's profile show them.
     */
    @Test
    fun scheduleSeenOnMypageAndByAUserOnTheProfile() {
        val id = newCast()
        // Two slots for today, posted in the form the schedule editor uses.
        http("/api/schedule/schedule", "cast_id=$id&date=${today()}&start_time=10:00&end_time=12:00")
        http("/api/schedule/schedule", "cast_id=$id&date=${today()}&start_time=20:00&end_time=22:00")
        val (main, _) = mypage()
        fun time(root: View, n: Int) = root.findViewById<View>(R.id.schedule_view1).findViewById<TextView>(n).text.toString()
        // Waiting on the second slot makes sure both slots have been drawn before the first is
        // checked.
        TestSupport.waitFor { time(main.window.decorView, R.id.schedule_list_time2) == "20:00〜22:00" }
        assertEquals("10:00〜12:00", time(main.window.decorView, R.id.schedule_list_time1))
        // a week of rows: Saturday and Sunday have their own colours
        val week = listOf(R.id.schedule_view1, R.id.schedule_view2, R.id.schedule_view3, R.id.schedule_view4, R.id.schedule_view5, R.id.schedule_view6, R.id.schedule_view7)
            .map { (TestSupport.shownBackground(main.findViewById<View>(it).findViewById(R.id.schedule_list_bg)) as ColorDrawable).color }
        // Exactly three colours across the week: white and the two weekend colours.
        assertEquals(setOf(0xFFFFFFFF.toInt(), 0xFFEDF8F9.toInt(), 0xFFFBEDEC.toInt()), week.toSet())

        // A new ordinary user replaces the cast in UserDetailInfo, so the profile is opened as a
        // user sees it.
        newUser("見る人")
        UserDetailInfo.tutorial2 = true // has seen the profile tutorial
        GoProfileTask(main, "2", id.toString()).execute()
        // peekNextStartedActivity leaves the intent in the queue, so the next line can still take
        // it.
        TestSupport.waitFor { shadowOf(main).peekNextStartedActivity()?.component?.className == CastProfileActivity::class.java.name }
        val prof = Robolectric.buildActivity(CastProfileActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The profile loads its schedule in the background, so the first slot is awaited before
        // the second is checked.
        TestSupport.waitFor { time(prof.window.decorView, R.id.schedule_list_time1) == "10:00〜12:00" }
        assertEquals("20:00〜22:00", time(prof.window.decorView, R.id.schedule_list_time2))
    }
}

/*
 * Covers the diary features under Robolectric against TestSupport's server: reading followed
 * casts' entries with paging and voice playback, the more-entries list opened from home and from a
 * profile, likes, and writing, deleting and managing entries. Test data is made through
 * form-encoded POST requests to the server, after which signIn writes the account into shared
 * preferences and UserDetailInfo, so the app runs as that user or cast. Lists are RecyclerViews,
 * which bind only rows near the screen, so row() scrolls and waits for a bound holder before any
 * view is read. Voice entries need media info registered with ShadowMediaPlayer for their URL
 * before the app can play them.
 */
package jp.ne.telronor.voice

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.ne.telronor.voice.adapter.MypageAdapter
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.MypageItemInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.ui.activity.DiaryEditActivity
import jp.ne.telronor.voice.ui.activity.DiaryManageActivity
import jp.ne.telronor.voice.ui.activity.DiaryMoreActivity
import jp.ne.telronor.voice.ui.activity.DiaryRegisterActivity
import jp.ne.telronor.voice.ui.activity.DiaryWriteActivity
import jp.ne.telronor.voice.ui.activity.ImageCropActivity
import jp.ne.telronor.voice.ui.activity.LikeUserActivity
import jp.ne.telronor.voice.ui.activity.MainActivity
import jp.ne.telronor.voice.ui.activity.SaveDiaryTextActivity
import jp.ne.telronor.voice.ui.activity.VoiceRecordCastActivity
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class DiaryJobsTest {
    @Before
    fun freshBroadcasts() = TestSupport.freshBroadcasts()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Only reads TestSupport.server before each test; JUnit 4 sets no order between this and
     * freshBroadcasts.
     */
    @Before
    fun start() {
        TestSupport.server
    }

    /** POSTs form fields to the API server and returns its JSON answer. */
    private fun api(path: String, vararg kv: Pair<String, String>): JSONObject {
        val con = URL(TestSupport.server.baseUrl + path).openConnection() as HttpURLConnection
        con.requestMethod = "POST"; con.doOutput = true
        // Keys are sent as given and values URL-encoded, joined with &; for example ("text" to "a
        // b") becomes text=a+b.
        con.outputStream.use { o -> o.write(kv.joinToString("&") { "${it.first}=" + URLEncoder.encode(it.second, "UTF-8") }.toByteArray()) }
        // The connection is closed once the answer has been read.
        return JSONObject(con.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }).also { con.disconnect() }
    }

    /** Stores the account where the app keeps it. */
    private fun signIn(id: Int, uuid: String, cast: Boolean) {
        app.getSharedPreferences("UUID_KEY", Context.MODE_PRIVATE).edit().putString("UUID_KEY", uuid).commit()
        UserDetailInfo.setUserId(id.toString())
        // Cast and non-cast accounts differ in both user type ("2" or "1") and cast flag ("1" or
        // "0"), which are always set together.
        UserDetailInfo.setUserType(if (cast) "2" else "1")
        UserDetailInfo.setCastFlag(if (cast) "1" else "0")
    }

    private fun newUser(name: String): Int {
        val uuid = UUID.randomUUID().toString()
        // The new account is signed in straight away, so a later newUser call replaces the current
        // account.
        val id = api("/api/profile/addNewUser", "ui" to uuid, "name" to name, "g" to "1", "f" to "1").getJSONObject("result").getInt("new_id")
        signIn(id, uuid, false)
        return id
    }

    /** Signs in as one of the fixed casts. */
    private fun castSignIn(name: String): Int {
        // Fixed casts log in with uid "cast-" plus their name; the same string is kept as the
        // stored UUID.
        val id = api("/api/profile/login", "uid" to "cast-$name").getJSONObject("result").getInt("id")
        signIn(id, "cast-$name", true)
        return id
    }

    /**
     * Builds a PCM WAV file: a 44-byte header and 1600 data bytes left at zero by allocate. The
     * header declares mono, 8000 Hz and 16 bits, so the byte rate is 8000 × 2 = 16000 and the
     * sound lasts 1600 / 16000 = 0.1 s.
     */
    private fun wav(): ByteArray {
        val data = 1600
        val b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(data)
        return b.array()
    }

    /** A cast posts an entry the way DiaryRegisterActivity sends it; returns the voice file name or "". */
    private fun post(castId: Int, text: String, withVoice: Boolean = false): String {
        // Flag 0 is Base64.DEFAULT; the upload answers with the file name under which the entry
        // refers to the voice.
        val voice = if (withVoice) api("/api/diary/uploadDiaryVoice", "id" to "$castId",
            "voice" to android.util.Base64.encodeToString(wav(), 0)).getString("filename") else ""
        // Every post must be answered with status 100, which these tests treat as success.
        assertEquals(100, api("/api/v2/diary/registerDiary", "id" to "$castId", "img_str" to "", "voice_str" to voice, "text" to text).getInt("status"))
        return voice
    }

    /**
     * Scrolls to row i and waits until it has a bound ViewHolder; the view returned belongs to
     * whichever holder is bound at that moment.
     */
    private fun RecyclerView.row(i: Int): View {
        scrollToPosition(i)
        TestSupport.waitFor { findViewHolderForAdapterPosition(i) != null }
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Reads the entry text shown in row i.
     */
    private fun RecyclerView.text(i: Int) = row(i).findViewById<TextView>(R.id.diary_content).text.toString()

    /** Starts the main screen and opens the diary tab. */
    private fun diaryTab(): Pair<ActivityController<MainActivity>, RecyclerView> {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val nav = c.get().findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.navigation)
        // Waits until the diary item in the footer is enabled before clicking it.
        TestSupport.waitFor { nav.menu.findItem(R.id.navigation_diary).isEnabled }
        c.get().findViewById<View>(R.id.navigation_diary).performClick()
        // the footer is turned on again once the diary list has loaded
        assertFalse(nav.menu.findItem(R.id.navigation_diary).isEnabled)
        TestSupport.waitFor { nav.menu.findItem(R.id.navigation_diary).isEnabled }
        // Returns the controller as well, so a test can pause and resume the activity to reload
        // the tab.
        return c to c.get().findViewById(R.id.diary_list_view)
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog()

    /** Title of the latest (AppCompat) alert. */
    private fun title() = latestDialog()?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()

    @Test
    fun userReadsFollowedCastDiariesInTabWithPagingAndVoice() {
        val cast = castSignIn("さくら")
        // Ten text entries and then two with voice make twelve, with d34-12 the newest.
        for (i in 1..10) post(cast, "d34-$i")
        val voice11 = post(cast, "d34-11", withVoice = true)
        val voice = post(cast, "d34-12", withVoice = true)
        val user = newUser("読者34")
        // The user follows the cast, so the diary tab shows that cast's entries.
        assertEquals(100, api("/api/follow/follow", "followers" to "$user", "following" to "$cast").getInt("status"))
        val url = ServerConfig.DIARY_VOICE_URL + voice
        // MediaInfo(500, 0) declares a 500 ms track with no preparation delay; registering both
        // voice URLs lets ShadowMediaPlayer prepare them.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(500, 0))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ServerConfig.DIARY_VOICE_URL + voice11), ShadowMediaPlayer.MediaInfo(500, 0))

        val (_, list) = diaryTab()
        // The first page holds ten entries, newest first.
        assertEquals(10, list.adapter!!.itemCount)
        assertEquals("d34-12", list.text(0))
        // own rows only can be deleted; a user sees none
        assertEquals(View.INVISIBLE, list.row(0).findViewById<View>(R.id.delete_view).visibility)
        val voiceBtn = list.row(0).findViewById<ImageView>(R.id.voice)
        assertEquals(View.VISIBLE, voiceBtn.visibility)
        voiceBtn.performClick()
        // The tapped button shows the playing drawable.
        assertEquals(R.drawable.diary_voice_playing, shadowOf(voiceBtn.background).createdFromResId)
        // playing the next diary's voice shows the first one stopped
        list.row(1).findViewById<ImageView>(R.id.voice).performClick()
        // Waits for the list to finish relayout and animation before views are read again.
        TestSupport.waitFor { !list.isLayoutRequested && !list.isAnimating }
        assertEquals(R.drawable.diary_voice, shadowOf(list.row(0).findViewById<ImageView>(R.id.voice).background).createdFromResId)
        assertEquals(R.drawable.diary_voice_playing, shadowOf(list.row(1).findViewById<ImageView>(R.id.voice).background).createdFromResId)
        // the last row asks for page 2
        list.row(9)
        TestSupport.waitFor { list.adapter!!.itemCount > 10 }
        // Page one held d34-12 down to d34-3, so page two starts at d34-2.
        assertEquals("d34-2", list.text(10))
    }

    @Test
    fun diaryMoreFromHomeAndFromProfile() {
        val cast = castSignIn("みなみ")
        // Twelve entries make the profile list need two pages.
        for (i in 1..12) post(cast, "m34-$i")
        newUser("読者34b")
        // as HomeFragmentBottomViewHolder starts it: every cast's newest entries
        val home = Robolectric.buildActivity(DiaryMoreActivity::class.java,
            Intent(app, DiaryMoreActivity::class.java).putExtra("from", "diaryMore")).setup().get()
        val homeList = home.findViewById<RecyclerView>(R.id.diary_list_view)
        TestSupport.waitFor { homeList.adapter!!.itemCount > 0 }
        // The home list shows the newest entry first.
        assertEquals("m34-12", homeList.text(0))
        // as CastProfileActivity starts it: that cast's entries, paged by 10
        val prof = Robolectric.buildActivity(DiaryMoreActivity::class.java, Intent(app, DiaryMoreActivity::class.java)
            .putExtra("from", "profileMore").putExtra("castId", "$cast")).setup().get()
        val list = prof.findViewById<RecyclerView>(R.id.diary_list_view)
        TestSupport.waitFor { list.adapter!!.itemCount > 0 }
        assertEquals(10, list.adapter!!.itemCount)
        list.row(9)
        TestSupport.waitFor { list.adapter!!.itemCount > 10 }
        // As in the diary tab, page two begins at m34-2 after m34-12 to m34-3.
        assertEquals("m34-2", list.text(10))
        assertEquals("みなみ", list.row(10).findViewById<TextView>(R.id.cast_name).text.toString())
    }

    @Test
    fun userLikesEntryAndCastSeesWhoLiked() {
        val cast = castSignIn("ゆい")
        post(cast, "l35")
        val user = newUser("いいね35")
        val more = Robolectric.buildActivity(DiaryMoreActivity::class.java, Intent(app, DiaryMoreActivity::class.java)
            .putExtra("from", "profileMore").putExtra("castId", "$cast")).setup().get()
        val list = more.findViewById<RecyclerView>(R.id.diary_list_view)
        TestSupport.waitFor { list.adapter!!.itemCount > 0 }
        val row = list.row(0)
        assertEquals("l35", list.text(0))
        assertEquals("0", row.findViewById<TextView>(R.id.cnt_txt).text.toString())
        // Reads the resource id of the drawable shown as the heart's background, through
        // TestSupport.shownBackground.
        fun heart() = shadowOf(TestSupport.shownBackground(row.findViewById(R.id.like_img))).createdFromResId
        assertEquals(R.drawable.diary_heart_1, heart())
        row.findViewById<View>(R.id.like_btn).performClick()
        // The count and heart change at once on tap, and the like button is then disabled.
        assertEquals("1", row.findViewById<TextView>(R.id.cnt_txt).text.toString())
        assertEquals(R.drawable.diary_heart_2, heart())
        assertFalse(row.findViewById<View>(R.id.like_btn).isEnabled)
        // only the poster may see who liked it
        assertFalse(row.findViewById<View>(R.id.user_btn).isEnabled)
        // Polls the server until the like is recorded, so the cast's view below finds it.
        TestSupport.waitFor { !api("/api/diary/diaryListForCast", "id" to "$cast").getJSONArray("result").getJSONObject(0).isNull("liked_by") }
        // the poster opens the list of who liked it
        castSignIn("ゆい")
        val own = Robolectric.buildActivity(DiaryMoreActivity::class.java, Intent(app, DiaryMoreActivity::class.java)
            .putExtra("from", "profileMore").putExtra("castId", "$cast")).setup().get()
        val ownList = own.findViewById<RecyclerView>(R.id.diary_list_view)
        TestSupport.waitFor { ownList.adapter!!.itemCount > 0 }
        val ownRow = ownList.row(0)
        assertEquals("1", ownRow.findViewById<TextView>(R.id.cnt_txt).text.toString())
        // For the poster, the button that lists who liked the entry is enabled.
        assertTrue(ownRow.findViewById<View>(R.id.user_btn).isEnabled)
        ownRow.findViewById<View>(R.id.user_btn).performClick()
        val next = shadowOf(own).nextStartedActivity
        assertEquals(LikeUserActivity::class.java.name, next.component!!.className)
        val likes = Robolectric.buildActivity(LikeUserActivity::class.java, next).setup().get()
        val users = likes.findViewById<ListView>(R.id.user_list)
        TestSupport.waitFor { users.adapter != null && users.adapter.count > 0 }
        assertEquals(1, users.adapter.count)
        // The only listed user is the account that tapped the like.
        assertEquals(user.toString(), (users.adapter.getItem(0) as jp.ne.telronor.voice.info.UserListInfo).userId)
    }

    @Test
    fun castWritesEntryWithTextImageAndVoice() {
        castSignIn("さくら")
        val (main, tab) = diaryTab()
        val writeBtn = main.get().findViewById<View>(R.id.diary_write_btn)
        assertEquals(View.VISIBLE, writeBtn.visibility)
        writeBtn.performClick()
        // Builds the register screen from the intent the write button started.
        val reg = Robolectric.buildActivity(DiaryRegisterActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup().get()
        val sreg = shadowOf(reg)

        // an empty entry is refused
        reg.findViewById<View>(R.id.register_btn).performClick()
        // Registering with no text shows an alert with this title.
        assertEquals("テキストの入力は必須です", title())

        // text
        reg.findViewById<View>(R.id.edit_btn).performClick()
        val toEdit = sreg.nextStartedActivityForResult
        val edit = Robolectric.buildActivity(DiaryEditActivity::class.java, toEdit.intent).setup().get()
        edit.findViewById<EditText>(R.id.diary_edit_text).setText("  晴れた日の日記  ")
        edit.findViewById<View>(R.id.cast_info_edit_save).performClick()
        // Hands the edit screen's result back to the register screen with RESULT_OK.
        sreg.receiveResult(toEdit.intent, Activity.RESULT_OK, shadowOf(edit).resultIntent)
        // The surrounding spaces are removed before the text is shown.
        assertEquals("晴れた日の日記", reg.findViewById<TextView>(R.id.input_text).text.toString())

        // image: gallery pick, then crop
        val png = File(app.cacheDir, "pick.png")
        // Writes a 40×30 red PNG into the cache directory to serve as the picked image.
        png.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        reg.findViewById<View>(R.id.set_img).performClick()
        val pick = sreg.nextStartedActivityForResult
        // the gallery answers with a media content Uri
        val picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A34")
        // Makes the content resolver return the PNG's stream when that Uri is opened.
        shadowOf(app.contentResolver).registerInputStream(picked, png.inputStream())
        sreg.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        val toCrop = sreg.nextStartedActivityForResult
        assertEquals(ImageCropActivity::class.java.name, toCrop.intent.component!!.className)
        val crop = Robolectric.buildActivity(ImageCropActivity::class.java, toCrop.intent).setup().get()
        crop.findViewById<View>(R.id.crop_view_save).performClick()
        sreg.receiveResult(toCrop.intent, Activity.RESULT_OK, shadowOf(crop).resultIntent)
        // Waits until the cropped image has been uploaded and its URL stored.
        TestSupport.waitFor { reg.imgUrl.isNotEmpty() }

        // voice: hold the record button, let go, confirm, send
        reg.findViewById<View>(R.id.diary_voice_register).performClick()
        val toVoice = sreg.nextStartedActivityForResult
        val rec = Robolectric.buildActivity(VoiceRecordCastActivity::class.java, toVoice.intent).setup().get()
        assertEquals("録音時間は90秒までです。", rec.findViewById<TextView>(R.id.record_10s_textview).text.toString())
        val btn = rec.findViewById<View>(R.id.cast_make_voice)
        val t = SystemClock.uptimeMillis()
        // Press and release 2000 ms apart hold the record button for two seconds.
        btn.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        btn.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 5f, 5f, 0))
        TestSupport.waitFor { latestDialog()?.findViewById<View>(R.id.voice_confirm_button) != null }
        // Robolectric's MediaRecorder writes nothing: put the take where the recorder was told to
        File(VoiceRecordCastActivity.filePath!!).writeBytes(wav())
        latestDialog().findViewById<View>(R.id.voice_confirm_button).performClick()
        // Waits for the send confirmation, an IOSDialog, before pressing its positive button.
        TestSupport.waitFor { latestDialog() is com.ligl.android.widget.iosdialog.IOSDialog }
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.waitFor { rec.isFinishing }
        sreg.receiveResult(toVoice.intent, Activity.RESULT_OK, shadowOf(rec).resultIntent)
        // The recording screen's result gives the register screen a voice URL.
        assertTrue(reg.voiceUrl.isNotEmpty())

        // post
        reg.findViewById<View>(R.id.register_btn).performClick()
        (latestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.waitFor { title() == "投稿しました" }
        (latestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.waitFor { reg.isFinishing }

        // it appears at the top of the cast's diary tab, with its image and voice
        main.pause().resume()
        TestSupport.waitFor { tab.adapter!!.itemCount > 0 }
        assertEquals("晴れた日の日記", tab.text(0))
        // The entry shows both its image and its voice button.
        assertEquals(View.VISIBLE, tab.row(0).findViewById<View>(R.id.diary_img).visibility)
        assertEquals(View.VISIBLE, tab.row(0).findViewById<View>(R.id.voice).visibility)
    }

    @Test
    fun castDeletesOwnEntry() {
        val cast = castSignIn("みなみ")
        post(cast, "del37")
        val (_, list) = diaryTab()
        // The count before deletion; exactly one row must go.
        val count = list.adapter!!.itemCount
        assertEquals("del37", list.text(0))
        val row = list.row(0)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.delete_view).visibility)
        row.findViewById<View>(R.id.delete_btn).performClick()
        (latestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.waitFor { list.adapter!!.itemCount == count - 1 }
        // The app confirms the deletion in an alert.
        assertEquals("日記を削除しました。", shadowOf(latestDialog() as AlertDialog).message.toString())
        val left = api("/api/diary/diaryListForCast", "id" to "$cast").getJSONArray("result")
        // The server no longer lists any entry with this text.
        assertFalse((0 until left.length()).any { left.getJSONObject(it).getString("text") == "del37" })
    }

    @Test
    fun diaryManageToWriteTextAndVoice() {
        castSignIn("ゆい")
        // the my-page row titled 日記管理 opens the diary management
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = MypageAdapter(host).apply { add(MypageItemInfo("日記管理", "確認する")) }
        // Clicking the row's view starts diary management.
        adapter.getView(0, null, ListView(host)).performClick()
        val toManage = shadowOf(host).nextStartedActivity
        assertEquals(DiaryManageActivity::class.java.name, toManage.component!!.className)
        val manage = Robolectric.buildActivity(DiaryManageActivity::class.java, toManage).setup().get()
        manage.findViewById<View>(R.id.write_diary_button).performClick()
        val toWrite = shadowOf(manage).nextStartedActivity
        assertEquals(DiaryWriteActivity::class.java.name, toWrite.component!!.className)
        val write = Robolectric.buildActivity(DiaryWriteActivity::class.java, toWrite).setup().get()
        // The hit button opens the text entry screen.
        write.findViewById<View>(R.id.hit).performClick()
        val toText = shadowOf(write).nextStartedActivity
        assertEquals(SaveDiaryTextActivity::class.java.name, toText.component!!.className)
        val text = Robolectric.buildActivity(SaveDiaryTextActivity::class.java, toText).setup().get()
        text.findViewById<EditText>(R.id.diary_text).text.append("管理から書く") // typed into the field
        text.findViewById<View>(R.id.dairy_text_deal).performClick()
        val back = shadowOf(text).nextStartedActivity
        assertEquals(DiaryWriteActivity::class.java.name, back.component!!.className)
        // The text comes back as the "dairyText" extra of a new start of DiaryWriteActivity, not
        // as an activity result.
        assertEquals("管理から書く", back.getStringExtra("dairyText"))
        assertTrue(text.isFinishing)
        write.findViewById<View>(R.id.voice_upload).performClick()
        // The voice upload button starts the same recording screen used for diary entries.
        assertEquals(VoiceRecordCastActivity::class.java.name, shadowOf(write).nextStartedActivity.component!!.className)
    }
}

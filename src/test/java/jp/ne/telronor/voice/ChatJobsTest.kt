/*
 * Robolectric tests that drive the chat, inbox, stamp, gift and favourite-voice screens against
 * the API server that TestSupport.server serves, checking both the UI and the server's stored
 * state. Each test first prepares data through direct form posts (register, send, sendVoice,
 * purchase), then calls login so that UserDetailInfo holds the session, and only then builds an
 * activity, because the screens read that session when they load. Every built activity's
 * controller goes into started, and leaveScreens pauses and stops them all after the test. One
 * cast account, kept in the companion object, is shared by every test in the class.
 */
package jp.ne.telronor.voice

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.media.MediaRecorder
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import jp.ne.telronor.voice.Service.twillio.VoiceFirebaseMessagingService
import jp.ne.telronor.voice.adapter.ChatAdapter
import jp.ne.telronor.voice.adapter.FavoVoiceAdapter
import jp.ne.telronor.voice.adapter.MessageAdapter
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.constants.Stamp
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.ui.activity.BuyCoinActivity
import jp.ne.telronor.voice.ui.activity.ChatActivity
import jp.ne.telronor.voice.ui.activity.FavoVoiceActivity
import jp.ne.telronor.voice.ui.activity.MainActivity
import jp.ne.telronor.voice.ui.fragment.dialog.GuideToAuthDialogFragment
import jp.ne.telronor.voice.ui.fragment.dialog.ReleaseStampFragment
import jp.ne.telronor.voice.ui.view.RecorderButton
import jp.ne.telronor.voice.ui.viewholder.ChatMyViewHolder
import jp.ne.telronor.voice.ui.viewholder.ChatYourViewHolder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.android.controller.ActivityController
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    @Before
    fun freshBroadcasts() = TestSupport.freshBroadcasts()

    /**
     * A getter, so every use reads the current Robolectric application instead of one captured
     * when the instance was made.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Calls the API server replacement (form POST) as the app's tasks do. */
    private fun api(path: String, vararg p: Pair<String, Any>): JSONObject {
        // Builds a form body from the pairs as key=value joined by "&"; only the values are
        // URL-encoded as UTF-8, so "a b" is sent as "a+b". The reply body must be a JSON object,
        // or JSONObject's constructor throws. An HTTP error status also throws, because
        // HttpURLConnection.getInputStream raises IOException for it.
        val c = URL(TestSupport.server.baseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { o -> o.write(p.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second.toString(), "UTF-8") }.toByteArray()) }
        return c.inputStream.use { JSONObject(it.readBytes().toString(Charsets.UTF_8)) }
    }

    private fun register(name: String): Pair<Int, String> {
        // A fresh random UUID on every call keeps accounts distinct even when the same display
        // name is registered twice.
        val uuid = UUID.randomUUID().toString()
        // The new account's id comes from result.new_id; "g" and "f" are always sent as 0 and 1.
        val id = api("/api/profile/addNewUser", "ui" to uuid, "name" to name, "g" to 0, "f" to 1).getJSONObject("result").getInt("new_id")
        return id to uuid
    }

    /** One cast account for this class: registered, then made a cast with a free cast code (else a server cast). */
    private fun cast(): Pair<Int, String> = castAccount ?: run {
        val (id, uuid) = register("キャストt9")
        // firstOrNull is lazy, so castCode is posted code by code only until one answers status
        // 100; the codes after it are never tried.
        val code = listOf("CAST0001" to "pass0001", "CAST0002" to "pass0002", "CAST0003" to "pass0003")
            .firstOrNull { (c, p) -> api("/api/cast/castCode", "id" to id, "cast_code" to c, "password" to p).getInt("status") == 100 }
        // Because of &&, makeCastFinal is posted only if some code was accepted. If no code was
        // accepted, or the finalisation fails, the account logged in as uid "cast-ゆい" is used
        // instead, and the user just registered is left unused.
        val acc = if (code != null && api("/api/profile/makeCastFinal", "id" to id, "fid1" to 1).getInt("status") == 100) id to uuid
        else api("/api/profile/login", "uid" to "cast-ゆい").getJSONObject("result").getInt("id") to "cast-ゆい"
        // Storing the pair in the companion object means only the first test to call cast() in
        // this class talks to the server for it.
        castAccount = acc; acc
    }

    /** Logs in through the server's login endpoint and stores the answer where NotificationActivity's LoginTask does. */
    private fun login(uuid: String): Int {
        // The same login reply fills every UserDetailInfo field that the screens read, so this
        // must run before any activity is built.
        val r = api("/api/profile/login", "uid" to uuid).getJSONObject("result")
        app.getSharedPreferences("UUID_KEY", 0).edit().putString("UUID_KEY", uuid).commit()
        UserDetailInfo.setUserId(r.getString("id")); UserDetailInfo.setUserType(r.getString("user_type"))
        UserDetailInfo.setCastFlag(r.getString("cast_flag")); UserDetailInfo.setUserName(r.getString("name"))
        UserDetailInfo.blockList = r.getString("block_list"); UserDetailInfo.setLimitVoiceCnt(r.getInt("voice_quantity"))
        UserDetailInfo.setIsPurchased(r.getString("is_purchase")); UserDetailInfo.setFavoVoice("")
        // optString gives "null" for a JSON null, which is mapped to an empty string here; a
        // missing key already gives "".
        UserDetailInfo.setTelNumber(r.optString("tel_number").takeIf { it != "null" } ?: "")
        // The local coin count starts at 0, and both tutorial flags are set to true.
        UserDetailInfo.setCoinCount(0); UserDetailInfo.tutorial2 = true; UserDetailInfo.tutorial3 = true
        return r.getInt("id")
    }

    private fun mainActivity(): MainActivity {
        // setup() takes the activity through create, start and resume; the controller is kept so
        // leaveScreens can pause and stop it.
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { started.add(it) }.get()
    }

    private val started = mutableListOf<ActivityController<*>>()

    /** Screens left in front would keep taking the (process-wide) local broadcasts of later tests. */
    @After
    fun leaveScreens() = started.forEach { it.pause().stop() }

    /**
     * Puts the smaller id first so both directions give the same room key: room(7, 3) and room(3,
     * 7) are both "3_7".
     */
    private fun room(a: Int, b: Int) = if (a < b) "${a}_$b" else "${b}_$a"
    private fun send(from: Int, to: Int, msg: String) = api("/api/chat/send", "msg" to msg, "to_id" to to, "from_id" to from)
    private fun sendVoice(from: Int, to: Int, bytes: ByteArray) =
        api("/api/v2/chat/sendVoice", "msg" to Base64.getEncoder().encodeToString(bytes), "to_id" to to, "from_id" to from).getString("filename")
    /**
     * Reads only the first page of the room: 20 messages from offset 0.
     */
    private fun history(a: Int, b: Int) = api("/api/v4/chat/getChatRoomDetails", "rid" to room(a, b), "limit" to 20, "offset" to 0).getJSONArray("result")
    private fun coins(id: Int) = api("/api/v2/coin/getUserTotalCoin", "id" to id).getJSONObject("result").getInt("total")
    private fun kept(id: Int): JSONArray = api("/api/favovoice/getVoice", "user_id" to id).getJSONArray("result")
    /**
     * A fixed 44-byte payload: four bytes, the eight ASCII characters of the string, then the
     * values 0 to 31. Later byte-for-byte comparisons use it to prove that a stored file is
     * unchanged.
     */
    private val m4a = byteArrayOf(0, 0, 0, 24) + "ftypM4A ".toByteArray() + ByteArray(32) { it.toByte() }

    /** Opens the chat with the extras MessageFragment.openChatActivity puts. */
    private fun openChat(me: Int, other: Int, otherName: String, otherType: String): ChatActivity {
        val intent = Intent(app, ChatActivity::class.java).putExtra("lastsendername", otherName)
            .putExtra("lastsenderid", other.toString()).putExtra("lastsenderimg", "user_thumb_1.png")
            .putExtra("lastsenderimgtype", "1").putExtra("hisroomid", room(me, other))
            .putExtra("usertype", otherType).putExtra("userstatus", "1")
        // Clears the static result so the wait below can only be satisfied by this screen's own
        // history load, not one left by an earlier test.
        ChatActivity.getMessageResult = null
        val chat = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().also { started.add(it) }.get()
        // History and coin balance are loaded once the screen shows.
        TestSupport.waitFor { ChatActivity.getMessageResult != null && chat.findViewById<TextView>(R.id.coin_total).text.startsWith("所持") }
        return chat
    }

    private fun ChatActivity.chat() = findViewById<RecyclerView>(R.id.chat_list)
    private fun ChatActivity.adapter() = chat().adapter as ChatAdapter
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun <T : RecyclerView.ViewHolder> holder(list: RecyclerView, pos: Int): T {
        // Scrolls first because findViewHolderForAdapterPosition returns null for a row that has
        // not been laid out. The unchecked cast means the caller must ask for the holder type that
        // matches the row's view type.
        list.scrollToPosition(pos)
        TestSupport.waitFor { list.findViewHolderForAdapterPosition(pos) != null }
        @Suppress("UNCHECKED_CAST") return list.findViewHolderForAdapterPosition(pos) as T
    }
    /** Lets the player of the stored chat voice at url be prepared, once the server serves it. */
    private fun playable(url: String): DataSource {
        // Fails early unless the server answers 200 for the file. It then registers the data
        // source with ShadowMediaPlayer (duration 500 ms, no preparation delay), so that a player
        // given this URL can prepare.
        assertEquals(200, (URL(url).openConnection() as HttpURLConnection).responseCode)
        return DataSource.toDataSource(url).also { ShadowMediaPlayer.addMediaInfo(it, ShadowMediaPlayer.MediaInfo(500, 0)) }
    }

    @Test
    fun inboxListsRoomsWithUnreadCountsPagesAndOpensChat() {
        val (castId, castUuid) = cast()
        // 21 customers each send one stamp to the cast, so the cast's inbox has 21 rooms, one more
        // than the 20 that the first page holds.
        val users = (1..21).map { n -> register("t9客$n").first.also { send(it, castId, "stamp_3.png") } }
        // A second stamp from the last customer makes that room the newest one, with 2 unread
        // messages, which is why it is row 0 below.
        send(users.last(), castId, "stamp_4.png")
        login(castUuid)
        val main = mainActivity()
        // The footer is enabled once the home tab has loaded.
        val nav = main.findViewById<BottomNavigationView>(R.id.navigation)
        TestSupport.waitFor { nav.menu.findItem(R.id.navigation_message).isEnabled }
        main.findViewById<View>(R.id.navigation_message).performClick()
        TestSupport.waitFor { (main.findViewById<ListView>(R.id.messageList)?.adapter?.count ?: 0) > 0 }
        val list = main.findViewById<ListView>(R.id.messageList)
        val adapter = list.adapter as MessageAdapter
        // Only the first page of 20 rooms is loaded before scrolling.
        assertEquals(20, adapter.count)
        val row = adapter.getView(0, null, list)
        assertEquals("t9客21", row.findViewById<TextView>(R.id.lastSender).text.toString())
        assertEquals("スタンプ", row.findViewById<TextView>(R.id.lastMessage).text.toString())
        assertEquals("2", row.findViewById<TextView>(R.id.unreadCount).text.toString())
        // Scrolling to the last row loads page 2.
        list.setSelection(adapter.count - 1)
        TestSupport.waitFor { adapter.count > 20 }
        list.setSelection(0); idle()
        // Row 0 is the room of customer 21, so the started ChatActivity must carry that room key
        // and sender id.
        list.performItemClick(list.getChildAt(0), 0, 0)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, next.component!!.className)
        assertEquals(room(castId, users.last()), next.getStringExtra("hisroomid"))
        assertEquals(users.last().toString(), next.getStringExtra("lastsenderid"))
    }

    @Test
    fun chatShowsHistoryMineAndTheirsAndAPushedMessageLive() {
        val (castId, _) = cast()
        val (me, uuid) = register("t9履歴")
        // The cast's message is sent first, so the oldest-first list has theirs at 0 and mine at
        // 1.
        send(castId, me, "stamp_3.png"); send(me, castId, "stamp_6.png")
        login(uuid)
        val chat = openChat(me, castId, "キャスト", "2")
        TestSupport.waitFor { chat.adapter().itemCount == 2 }
        assertEquals(1, chat.adapter().getItemViewType(0)) // theirs, oldest first
        assertEquals(0, chat.adapter().getItemViewType(1)) // mine
        assertEquals(View.VISIBLE, holder<ChatYourViewHolder>(chat.chat(), 0).youImgMsg.visibility)
        // The cast writes again; the FCM push reaches the open chat through FCM_PUSH_MESSAGE.
        send(castId, me, "stamp_4.png")
        // Notification keys ("gcm.n.*") plus data keys, including type 30001 and the room key, so
        // that RemoteMessage parses it as a real push for this chat.
        val push = Bundle().apply {
            putString("from", "fcm"); putString("gcm.n.e", "1"); putString("gcm.n.title", "キャスト"); putString("gcm.n.body", "スタンプが届きました")
            putString("type", "30001"); putString("msg", "stamp_4.png"); putString("chat_room", room(me, castId))
        }
        // The service is only created, not bound; onMessageReceived is called directly, and idle()
        // then runs the broadcast it posts to the open chat.
        Robolectric.buildService(VoiceFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(push))
        idle()
        assertEquals(3, chat.adapter().itemCount)
        assertEquals(1, chat.adapter().getItemViewType(2))
        // The server holds 3 messages because the send above stored the third before the push was
        // delivered.
        assertEquals(3, history(me, castId).length())
    }

    @Test
    fun stampIsSentAndALockedStampLeadsToCoinPurchase() {
        val (castId, _) = cast()
        val (me, uuid) = register("t9スタンプ")
        // Registering a phone number is what lets the stamp keyboard open; the next test shows the
        // locked case without one.
        api("/api/firebaseauth/registerPhoneNumber", "user_id" to me, "tel_number" to "tel-$uuid")
        login(uuid)
        val chat = openChat(me, castId, "キャスト", "2")
        chat.findViewById<View>(R.id.stampSend).performClick(); idle()
        val grid = chat.findViewById<View>(R.id.stamp_pager).findViewById<GridView>(R.id.keyboard_grid)
        // Tab 0 shows exactly the entries of Stamp.createStampList(0). Clicking item 0 must send
        // "stamp_3.png", as the history check shows.
        assertEquals(Stamp.createStampList(0).size, grid.adapter.count)
        grid.performItemClick(grid.adapter.getView(0, null, grid), 0, 0)
        TestSupport.waitFor { chat.adapter().itemCount == 1 }
        assertEquals(0, chat.adapter().getItemViewType(0))
        assertEquals("stamp_3.png", history(me, castId).getJSONObject(0).getString("text"))
        chat.findViewById<View>(R.id.stamp_tab2).performClick(); idle()
        assertEquals(Stamp.createStampList(1).size, chat.findViewById<View>(R.id.stamp_pager).findViewById<GridView>(R.id.keyboard_grid).adapter.count)
        // Tab 3 is locked for a user who never bought coins.
        chat.findViewById<View>(R.id.stamp_tab3).performClick(); idle()
        // The cover button over the locked tab opens a ReleaseStampFragment under the tag
        // "dialog", and its buy button starts BuyCoinActivity.
        chat.findViewById<View>(R.id.cover_btn).performClick(); idle()
        val release = chat.supportFragmentManager.findFragmentByTag("dialog") as ReleaseStampFragment
        release.dialog!!.findViewById<View>(R.id.buy_coin_btn).performClick()
        assertEquals(BuyCoinActivity::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
    }

    @Test
    fun stampsStayClosedWithoutPhoneCoinsOrPurchase() {
        val (castId, _) = cast()
        val (me, uuid) = register("t9未認証")
        login(uuid)
        val chat = openChat(me, castId, "キャスト", "2")
        chat.findViewById<View>(R.id.stampSend).performClick(); idle()
        // Without a phone number the stamp layout stays GONE, and a GuideToAuthDialogFragment is
        // shown under the same "dialog" tag.
        assertEquals(View.GONE, chat.findViewById<View>(R.id.stamp_layout).visibility)
        assertTrue(chat.supportFragmentManager.findFragmentByTag("dialog") is GuideToAuthDialogFragment)
    }

    @Test
    fun castRecordsAndSendsAVoiceThatPlaysFromTheStoredFile() {
        val (castId, castUuid) = cast()
        val (user, _) = register("t9ボイス")
        login(castUuid)
        // The permission is granted before the screen opens, so that pressing the record button
        // starts the recorder.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val chat = openChat(castId, user, "t9ボイス", "1")
        chat.findViewById<View>(R.id.voice_send).performClick(); idle()
        val rec = chat.findViewById<RecorderButton>(R.id.make_voice)
        rec.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // Robolectric's MediaRecorder writes nothing: put the take into the file the recorder names.
        val recorder = RecorderButton::class.java.getDeclaredField("recorder").apply { isAccessible = true }.get(rec) as MediaRecorder
        val take = File(shadowOf(recorder).outputPath)
        take.writeBytes(m4a)
        // Lifting the finger 1000 ms after the press ends the take and shows the confirm dialog
        // found by its tag below.
        rec.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 0f, 0f, 0)); idle()
        val confirm = chat.supportFragmentManager.findFragmentByTag("プレセントカテコリー二") as DialogFragment
        confirm.dialog!!.findViewById<Button>(R.id.voice_confirm_button).performClick()
        TestSupport.waitFor { chat.adapter().itemCount == 1 }
        val name = history(castId, user).getJSONObject(0).getString("text")
        // The server marks this chat message with extra "1", and its text is the stored file name.
        assertEquals("1", history(castId, user).getJSONObject(0).getString("extra"))
        val url = ServerConfig.CHAT_SOUND_URL + name
        // Downloading the stored file must return the same bytes that were written into the
        // recorder's file.
        assertArrayEquals(m4a, URL(url).readBytes())
        val source = playable(url)
        holder<ChatMyViewHolder>(chat.chat(), 0).meIVRecord.performClick(); idle()
        // The adapter keeps the one active player, so the tap on the row is checked through it.
        val player = chat.adapter().mediaPlayer!!
        assertEquals(source, shadowOf(player).dataSource)
        assertTrue(player.isPlaying)
        // A second tap stops it; once the file can't be read, a tap leaves nothing playing.
        holder<ChatMyViewHolder>(chat.chat(), 0).meIVRecord.performClick()
        // From now on, setting this data source throws IOException. The third tap must then leave
        // the adapter with no player and with its position reset to -1.
        ShadowMediaPlayer.addException(source, java.io.IOException("gone"))
        holder<ChatMyViewHolder>(chat.chat(), 0).meIVRecord.performClick(); idle()
        assertNull(chat.adapter().mediaPlayer)
        assertEquals(-1, chat.adapter().pos)
    }

    @Test
    fun giftCostsCoinsOnTheServerAndShowsInTheChat() {
        val (castId, _) = cast()
        val (me, uuid) = register("t9ギフト")
        // A purchase as BuyCoinActivity's PaymentTask reports it (purchase data Base64-encoded).
        val receipt = JSONObject().put("productId", "coin_300").put("orderId", "t9-$uuid").toString()
        api("/api/v2/purchase/payment", "uid" to me, "receipt" to Base64.getEncoder().encodeToString(receipt.toByteArray()))
        login(uuid)
        val chat = openChat(me, castId, "キャスト", "2")
        val coinText = chat.findViewById<TextView>(R.id.coin_total)
        TestSupport.waitFor { coinText.text.toString() == "所持C+pt：300" }
        chat.findViewById<View>(R.id.presentSend).performClick(); idle()
        val grid = chat.findViewById<View>(R.id.present_pager).findViewById<GridView>(R.id.keyboard_grid)
        grid.performItemClick(grid.adapter.getView(0, null, grid), 0, 0); idle() // gift_1.png, 120 coins
        val confirm = chat.supportFragmentManager.findFragmentByTag("プレセントカテコリー一") as DialogFragment
        // The confirm dialog shows the gift as a Spanned text "gift_1.png" that carries exactly
        // one ImageSpan.
        val shown = confirm.dialog!!.findViewById<TextView>(R.id.gift_img).text as android.text.Spanned
        assertEquals("gift_1.png", shown.toString())
        assertEquals(1, shown.getSpans(0, shown.length, android.text.style.ImageSpan::class.java).size)
        confirm.dialog!!.findViewById<Button>(R.id.confirm_button).performClick()
        // 300 − 120 = 180: both the on-screen balance and the new chat row must appear before the
        // server's figures are checked.
        TestSupport.waitFor { chat.adapter().itemCount == 1 && coinText.text.toString() == "所持C+pt：180" }
        assertEquals(180, coins(me))
        // The server stores a gift message with extra "3".
        assertEquals("3", history(me, castId).getJSONObject(0).getString("extra"))
    }

    @Test
    fun giftWithTooFewCoinsShowsTheServersMessage() {
        val (castId, _) = cast()
        val (me, uuid) = register("t9コイン不足")
        login(uuid)
        val chat = openChat(me, castId, "キャスト", "2")
        TestSupport.waitFor { chat.findViewById<TextView>(R.id.coin_total).text.toString() == "所持C+pt：0" }
        chat.findViewById<View>(R.id.presentSend).performClick(); idle()
        val grid = chat.findViewById<View>(R.id.present_pager).findViewById<GridView>(R.id.keyboard_grid)
        grid.performItemClick(grid.adapter.getView(0, null, grid), 0, 0); idle()
        (chat.supportFragmentManager.findFragmentByTag("プレセントカテコリー一") as DialogFragment)
            .dialog!!.findViewById<Button>(R.id.confirm_button).performClick()
        // With a balance of 0, the confirm shows an AlertDialog with the server's message, and
        // neither the chat nor the server history gains a message.
        TestSupport.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("コインが足りません。コインを購入してください。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertEquals(0, chat.adapter().itemCount)
        assertEquals(0, history(me, castId).length())
    }

    @Test
    fun keepsACastsVoicesUpToTheRanksQuantity() {
        val (castId, _) = cast()
        val (me, uuid) = register("t9保存")
        login(uuid)
        // The limit is the voice_quantity that login stored, so the test follows whatever rank the
        // server gives this account.
        val limit = UserDetailInfo.limitVoiceCnt
        // limit + 1 voices are sent so that one remains to be saved after the limit is reached.
        repeat(limit + 1) { sendVoice(castId, me, m4a) }
        val chat = openChat(me, castId, "キャスト", "2")
        TestSupport.waitFor { chat.adapter().itemCount == limit + 1 }
        for (i in 0 until limit) {
            holder<ChatYourViewHolder>(chat.chat(), i).youSaveVoice.performClick()
            // Each save must show up both on the server and in favoVoice, which gains one ",name"
            // entry per save, so the comma count equals the number saved.
            TestSupport.waitFor { kept(me).length() == i + 1 && UserDetailInfo.favoVoice.count { it == ',' } == i + 1 }
        }
        // Saving past the limit is refused with a dialog whose positive button starts
        // FavoVoiceActivity; the server still keeps exactly limit voices.
        holder<ChatYourViewHolder>(chat.chat(), limit).youSaveVoice.performClick(); idle()
        val alert = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("お気に入りボイスを整理してください。", alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(FavoVoiceActivity::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
        assertEquals(limit, kept(me).length())
    }

    @Test
    fun favouriteVoicesAreListedPlayedAndDeleted() {
        val (castId, _) = cast()
        val (me, uuid) = register("t9お気に入り")
        val names = (1..2).map { sendVoice(castId, me, m4a) }
        login(uuid)
        for (n in names) {
            api("/api/favovoice/keepVoice", "user_id" to me, "cast_id" to castId, "voice_name" to n)
            // Recreates locally what a save leaves in favoVoice: each name is appended after a
            // comma, so the string starts with ",".
            UserDetailInfo.setFavoVoice(UserDetailInfo.favoVoice + "," + n)
        }
        val favo = Robolectric.buildActivity(FavoVoiceActivity::class.java).setup().also { started.add(it) }.get()
        TestSupport.waitFor { favo.voiceBeans.size == 2 }
        val list = favo.findViewById<RecyclerView>(R.id.favo_voice_list)
        // The list has one row for each slot of the rank's quantity, not only for the 2 kept
        // voices in voiceBeans.
        assertEquals(UserDetailInfo.limitVoiceCnt, list.adapter!!.itemCount)
        val first = holder<FavoVoiceAdapter.FavoVoiceViewHolder>(list, 0)
        val castName = api("/api/profile/getProfilePage", "id" to castId).getJSONObject("result").getString("name")
        assertEquals(castName, first.castName.text.toString())
        // Registers the first voice with the player shadow before its button is tapped, so the
        // player can prepare it.
        playable(ServerConfig.CHAT_SOUND_URL + favo.voiceBeans[0].voiceName)
        first.voiceBtn.performClick()
        assertTrue(favo.voiceBeans[0].isPlaying)
        // Deleting row 1 and confirming removes that voice on the server and from favoVoice,
        // leaving ",name" of the remaining voice.
        holder<FavoVoiceAdapter.FavoVoiceViewHolder>(list, 1).deleteBtn.performClick(); idle()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.waitFor { favo.voiceBeans.size == 1 }
        assertEquals(1, kept(me).length())
        assertEquals(",${favo.voiceBeans[0].voiceName}", UserDetailInfo.favoVoice)
    }

    companion object {
        /**
         * Lives in the companion, so every test in this class reuses the cast account that cast()
         * set up first.
         */
        private var castAccount: Pair<Int, String>? = null
    }
}

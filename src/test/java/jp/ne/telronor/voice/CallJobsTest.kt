/*
 * Runs the voice-call flows end to end in Robolectric against the HTTP server that
 * TestSupport.server exposes, then reads the server's own answers back over HTTP to check billing,
 * history and reviews. Each test registers users through the server's endpoints and writes the
 * account into UserDetailInfo the way login leaves it. It then opens activities and presses their
 * buttons, waiting with TestSupport.waitFor wherever the app works in the background. Pushes and
 * call invites go in through VoiceFirebaseMessagingService.onMessageReceived with hand-built
 * RemoteMessage bundles, so the app takes them as it would take real FCM messages. The private
 * helpers at the bottom do the HTTP requests, the account setup and the screen openings that the
 * tests share.
 */
package jp.ne.telronor.voice

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.firebase.messaging.RemoteMessage
import jp.ne.telronor.voice.Service.twillio.VoiceFirebaseMessagingService
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.GoProfileTask
import jp.ne.telronor.voice.ui.activity.BuyCoinActivity
import jp.ne.telronor.voice.ui.activity.CastProfileActivity
import jp.ne.telronor.voice.ui.activity.CoinHisActivity
import jp.ne.telronor.voice.ui.activity.TelAuthActivity
import jp.ne.telronor.voice.ui.activity.VoiceActivity
import jp.ne.telronor.voice.ui.fragment.dialog.ReportDialogFragment
import jp.ne.telronor.voice.ui.fragment.dialog.ReviewDialogFragment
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
import org.robolectric.shadows.ShadowAlertDialog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

/**
 * Every test registers its own users through newUser instead of reusing accounts, so balances and
 * histories start from the server's grant for each test. Only the three cast ids below are shared.
 */
@RunWith(RobolectricTestRunner::class)
class CallJobsTest {

    // Casts seeded from stubs/data/casts.json: 1 さくら (points accepted), 2 みなみ (coins only), 3 ゆい.
    private val sakura = 1
    private val minami = 2
    /**
     * In the incoming-call test this cast is the logged-in account, so its id is also the twi_to
     * of the invite that incoming builds.
     */
    private val yui = 3

    /**
     * Runs before every test through TestSupport, ahead of any account setup.
     */
    @Before
    fun freshBroadcasts() = TestSupport.freshBroadcasts()

    @Test
    fun userCallsCastFromProfile_serverBillsPoints_andReviewAndReportAreSent() {
        val me = newUser("発信者")
        val tel = phoneAuth(me) // 300 points
        TestSupport.server.store.users[me]!!.ticket = 0 // no free ticket: the call is paid
        // User type "1" and cast flag "0" log in as an ordinary user. Passing tel stores the phone
        // number that phoneAuth registered.
        loginAs(me, "1", "0", tel)

        val profile = openCastProfile(sakura)
        // The call button is pressed only after the profile has finished loading, as in every test
        // here that uses voice_chat.
        TestSupport.waitFor { !profile.isLoading }
        profile.findViewById<View>(R.id.voice_chat).performClick()
        var next: Intent? = null
        // nextStartedActivity removes the intent from Robolectric's queue, so it is saved into
        // next inside the same check that finds it; a second read would give null.
        TestSupport.waitFor { shadowOf(profile).nextStartedActivity?.also { next = it } != null }
        assertEquals(VoiceActivity::class.java.name, next!!.component!!.className)

        val voice = Robolectric.buildActivity(VoiceActivity::class.java, next).setup().get()
        val callButton = voice.findViewById<Button>(R.id.tell_btn)
        // The button is checked only once a Twilio access token has been fetched in this test
        // (loginAs cleared the old one) and the valid time has been worked out from the balance.
        TestSupport.waitFor { UserDetailInfo.twilioAccessToken != null && text(voice, R.id.to_user_valid_time) == "2分" }
        assertTrue(callButton.isEnabled)
        // The label adds coins and points: loginAs set the coin count to 0, and phoneAuth granted
        // 300 points, so 0 + 300 = 300.
        assertEquals("(所持C+pt：300)", text(voice, R.id.to_user_valid_coin))

        callButton.performClick()
        TestSupport.waitFor { voice.activeCall?.state == com.twilio.voice.Call.State.CONNECTED }
        // The outgoing call is addressed to the cast's id written as a plain decimal string.
        assertEquals(sakura.toString(), voice.activeCall!!.to)
        assertEquals(View.VISIBLE, voice.findViewById<View>(R.id.call_out_layout).visibility)
        // The server tells the caller by push that the cast took the call.
        val sid = voice.activeCall!!.sid!!
        // The push carries the sid of the active call, so it is matched to this call and not to
        // some other one.
        push(mapOf("type" to "30300", "msg" to "call in progress", "twi_call_sid" to sid,
            "calltype" to "CoinCall"))
        TestSupport.waitFor { voice.findViewById<View>(R.id.call_layout).visibility == View.VISIBLE }
        // TelTimerTask counts the 2 minutes down
        TestSupport.waitFor { text(voice, R.id.user_call_timer).let { it.matches(Regex("01:[0-5]\\d")) && it <= "01:58" } }

        val hangup = voice.findViewById<Button>(R.id.call_reject_btn)
        TestSupport.waitFor { hangup.isEnabled }
        hangup.performClick()
        // The result text is filled in only after the hang-up has been reported and answered, so
        // this wait also covers the server's billing.
        TestSupport.waitFor { text(voice, R.id.completed_coin_user).isNotEmpty() }
        // The time shown must equal the server's total_time put through mmss; for example, 3
        // seconds shows as "00:03".
        assertEquals(mmss(get("/api/chat/latCallInfo?cid=$sid&cast_flg=0").getJSONObject("result").getInt("total_time")),
            text(voice, R.id.completed_time))
        assertEquals(View.VISIBLE, voice.findViewById<View>(R.id.call_completed_layout).visibility)
        // 150 points were spent and no coins, which matches the 300 − 150 = 150 points left that
        // the server reports next.
        assertEquals("消費C: 0\n消費pt: 150", text(voice, R.id.completed_coin_user))
        val info = get("/api/v2/coin/getCoinWithMin?id=$me").getJSONObject("result")
        assertEquals(150, info.getInt("point"))
        assertEquals(1, info.getInt("limit"))

        // The review dialog follows the result; sending it reaches SEND_REVIEW.
        val dialog = voice.supportFragmentManager.findFragmentByTag(ReviewDialogFragment::class.java.name) as DialogFragment
        dialog.requireView().findViewById<EditText>(R.id.message).setText("楽しかった")
        dialog.requireView().findViewById<View>(R.id.button_positive).performClick()
        // usedHistory reads the newest row of the user's use history, and that row is the call
        // just made.
        TestSupport.waitFor { usedHistory(me).getString("is_reviewed") == "1" } // the review names this call
        assertEquals(sid, usedHistory(me).getString("callsid"))
        // The review is expected first in the cast's profile reviews; it is the newest review
        // there.
        val review = get("/api/v3/review/getProfileReview?uid=$sakura&from=profile").getJSONArray("result").getJSONObject(0)
        assertEquals("楽しかった", review.getString("review_text"))
        // The caller is told that the review went through.
        TestSupport.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message == voice.getString(R.string.alert_review_completed) } == true }
        // A report on the cast is confirmed once the server has it, however long that takes.
        voice.findViewById<View>(R.id.completed_report_btn).performClick()
        // Fragment transactions run on the main looper. Without idling it, the report dialog would
        // not be added yet and findFragmentByTag would give null.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val report = voice.supportFragmentManager.findFragmentByTag(ReportDialogFragment::class.java.name) as DialogFragment
        // The send runs inside TestSupport.slowServer, so the confirmation alert is awaited and
        // not checked right after the click.
        TestSupport.slowServer { report.requireView().findViewById<View>(R.id.button_report_positive).performClick() }
        TestSupport.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message == voice.getString(R.string.alert_report_completed) } == true }
    }

    @Test
    fun userWhoMayNotCall_isSentToAuthGuideOrCoinShop() {
        val me = newUser("無課金")
        // No tel is passed, so the account has no phone number.
        loginAs(me, "1", "0")

        // A cast taking points: the user without phone authentication is guided to it.
        val profile = openCastProfile(sakura)
        TestSupport.waitFor { !profile.isLoading }
        profile.findViewById<View>(R.id.voice_chat).performClick()
        // The guide is shown in the background as a DialogFragment tagged "dialog", hence the wait
        // before the lookup.
        TestSupport.waitFor { profile.supportFragmentManager.findFragmentByTag("dialog") != null }
        val guide = profile.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
        guide.dialog!!.findViewById<View>(R.id.point_on_button).performClick()
        assertEquals(TelAuthActivity::class.java.name, shadowOf(profile).nextStartedActivity.component!!.className)

        // A cast taking coins only: the user is sent to buy coins.
        val coinOnly = openCastProfile(minami)
        TestSupport.waitFor { !coinOnly.isLoading }
        coinOnly.findViewById<View>(R.id.voice_chat).performClick()
        // No wait is needed here, since the coin shop is started within the click itself.
        assertEquals(BuyCoinActivity::class.java.name, shadowOf(coinOnly).nextStartedActivity.component!!.className)
    }

    @Test
    fun pointsOnlyUserCannotCallCastRefusingPoints() {
        val me = newUser("ポイントのみ")
        // phoneAuth grants the 300 points, and loginAs leaves the coin count at 0 and the purchase
        // flag empty.
        loginAs(me, "1", "0", phoneAuth(me)) // 300 points, no coins, nothing bought
        post("/api/v2/profile/updateLoginFlag", "user_id" to "$minami", "login_flg" to "1") // みなみ (coins only) is online

        // The extras ChatActivity.goToCallView puts, with the status it reads from LOGIN_STATUS.
        val status = get("/api/profile/userlogStatus?id=$minami").getJSONObject("result")
        val intent = Intent(RuntimeEnvironment.getApplication(), VoiceActivity::class.java)
            .putExtra("name", "みなみ").putExtra("img", "").putExtra("imgtype", "1").putExtra("receiveid", "$minami")
            .putExtra("usertype", "2").putExtra("userstatus", status.getString("login_flag"))
            .putExtra("point_flg", status.getString("point_flg")).putExtra("freecall", 0)
        val voice = Robolectric.buildActivity(VoiceActivity::class.java, intent).setup().get()
        // The valid time is still worked out for a refused call, so it marks the point where the
        // screen has finished its checks.
        TestSupport.waitFor { text(voice, R.id.to_user_valid_time) == "2分" }
        assertFalse(voice.findViewById<Button>(R.id.tell_btn).isEnabled)
        assertEquals(View.VISIBLE, voice.findViewById<View>(R.id.textViewMinCoin).visibility)
        assertEquals("ポイント通話はできません", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
    }

    @Test
    fun castReceivesCallByPush_acceptsAndHangsUp_thenRejectsNext() {
        val caller = newUser("着信元")
        phoneAuth(caller)
        TestSupport.server.store.users[caller]!!.ticket = 0
        // User type "2" and cast flag "1" log the cast in as itself, so UserDetailInfo.userId
        // becomes the invite's twi_to.
        loginAs(yui, "2", "1")

        // The caller's app looks the cast up and goes busy (the server opens the call), then Twilio pushes the invite.
        get("/api/profile/userlogStatus?id=$yui")
        post("/api/v2/profile/updateLoginFlag", "user_id" to "$caller", "login_flg" to "5")
        // A sid of "CA" followed by the 32 hex digits of a random UUID with its dashes removed, so
        // no two tests share a call.
        val sid = "CA" + UUID.randomUUID().toString().replace("-", "")
        val voice = incoming(sid, caller)
        TestSupport.waitFor { text(voice, R.id.cast_from_user_name) == "着信元" }
        assertEquals(View.VISIBLE, voice.findViewById<View>(R.id.cast_incoming_layout).visibility)
        // The caller has no ticket and pays in points, so the cast is told the call includes free
        // points.
        assertEquals("無料ポイントを含む通話です", text(voice, R.id.cast_from_user_coin_rate))

        val accept = voice.findViewById<Button>(R.id.cast_accept_btn)
        TestSupport.waitFor { accept.isEnabled }
        accept.performClick()
        TestSupport.waitFor { voice.findViewById<View>(R.id.cast_call_layout).visibility == View.VISIBLE }
        assertEquals(sid, voice.callSid)
        // Hanging up only after two seconds of talk makes sure the server records a total_time
        // above zero.
        TestSupport.waitFor { voice.didTime >= 2 }
        val hangup = voice.findViewById<Button>(R.id.cast_call_reject_btn)
        TestSupport.waitFor { hangup.isEnabled }
        hangup.performClick()
        TestSupport.waitFor { text(voice, R.id.completed_coin_cast).isNotEmpty() }
        val seconds = get("/api/chat/latCallInfo?cid=$sid&cast_flg=1").getJSONObject("result").getInt("total_time")
        assertTrue(seconds > 0)
        assertEquals(mmss(seconds), text(voice, R.id.cast_completed_time))
        // The cast earns what the caller spent: 150 points, which leaves the caller 300 − 150 =
        // 150.
        assertEquals("獲得C: 0\n獲得pt: 150", text(voice, R.id.completed_coin_cast))
        assertEquals(150, get("/api/v2/coin/getCoinWithMin?id=$caller").getJSONObject("result").getInt("point"))

        // A second invite is rejected: the screen closes and the calling flag is cleared.
        val next = incoming("CA" + UUID.randomUUID().toString().replace("-", ""), caller)
        val reject = next.findViewById<Button>(R.id.cast_reject_btn)
        TestSupport.waitFor { reject.isEnabled }
        reject.performClick()
        // A rejected invite finishes the activity within the click, so no wait comes before this
        // check.
        assertTrue(next.isFinishing)
        assertFalse(UserDetailInfo.getIsTelCalling())
    }

    @Test
    fun callInCoinHistoryIsReviewedFromCoinHisActivity() {
        val me = newUser("履歴")
        val tel = phoneAuth(me)
        TestSupport.server.store.users[me]!!.ticket = 0
        loginAs(me, "1", "0", tel)
        // A call of about a second with さくら, made the way VoiceActivity reports it to the server.
        get("/api/profile/userlogStatus?id=$sakura")
        // Busy flag 5 and then flag 1 bracket the call the way VoiceActivity reports one, and the
        // latCallInfo request afterwards closes the record under a fresh sid.
        post("/api/v2/profile/updateLoginFlag", "user_id" to "$me", "login_flg" to "5")
        // More than a second passes between the two flags, so the recorded call has a length above
        // zero.
        Thread.sleep(1100)
        post("/api/v2/profile/updateLoginFlag", "user_id" to "$me", "login_flg" to "1")
        get("/api/chat/latCallInfo?cid=CA" + UUID.randomUUID().toString().replace("-", "") + "&cast_flg=0")

        // isGet is false, which lists the use history, the same rows that usedHistory asks for
        // with is_get=0.
        val his = Robolectric.buildActivity(CoinHisActivity::class.java, Intent().putExtra("isGet", false)).setup().get()
        val list = his.findViewById<ListView>(R.id.coin_his_list)
        TestSupport.waitFor { list.adapter.count > 0 }
        // A ListView has no child views until it has been measured and laid out, so without these
        // two calls getChildAt(0) would give null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val row = list.getChildAt(0)
        assertEquals("さくら", row.findViewById<TextView>(R.id.cast_name).text.toString())
        assertEquals("150ポイント使用しました。", row.findViewById<TextView>(R.id.tel_his_coin).text.toString())
        // no stars: the server refuses the review, and the history says so
        row.findViewById<Button>(R.id.reviewing).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val refused = his.supportFragmentManager.findFragmentByTag(ReviewDialogFragment::class.java.name) as DialogFragment
        // Rating set to zero stars, the case the server refuses.
        refused.requireView().findViewById<RatingBar>(R.id.rating_bar).rating = 0f
        refused.requireView().findViewById<EditText>(R.id.message).setText("また話したい")
        refused.requireView().findViewById<View>(R.id.button_positive).performClick()
        TestSupport.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message == his.getString(R.string.server_error) } == true }
        assertEquals("0", usedHistory(me).getString("is_reviewed"))

        row.findViewById<Button>(R.id.reviewing).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val dialog = his.supportFragmentManager.findFragmentByTag(ReviewDialogFragment::class.java.name) as DialogFragment
        // The blank comment is caught in the dialog, which shows required_text and sends nothing.
        dialog.requireView().findViewById<View>(R.id.button_positive).performClick() // blank comment is refused
        assertEquals(View.VISIBLE, dialog.requireView().findViewById<View>(R.id.required_text).visibility)
        dialog.requireView().findViewById<EditText>(R.id.message).setText("また話したい")
        dialog.requireView().findViewById<View>(R.id.button_positive).performClick()
        // The adapter's item is updated in place once the server accepts, so the list row needs no
        // reload.
        TestSupport.waitFor { (list.adapter.getItem(0) as jp.ne.telronor.voice.info.CoinHisInfo).isReviewed == "1" }
        assertEquals("1", usedHistory(me).getString("is_reviewed"))
    }

    // ---- helpers ----

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Formats seconds as zero-padded minutes and seconds; for example, 125 gives "02:05".
     */
    private fun mmss(seconds: Int) = "%02d:%02d".format(seconds / 60, seconds % 60)

    /** The newest row of the user's coin use history (COIN_USED_INFO). */
    private fun usedHistory(id: Int) = get("/api/v2/coin/getCoinUsedHistoryByUser?id=$id&is_get=0").getJSONArray("result").getJSONObject(0)

    /**
     * Grants the two audio permissions on the Robolectric application, so permission checks in the
     * call screens pass without a prompt.
     */
    private fun grantMic() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS)

    /** Registers through the REG endpoint, as the app's sign-up does, and returns the new id. */
    private fun newUser(name: String): Int {
        // TestSupport.server is read before the request is sent.
        TestSupport.server
        // A random UUID as "ui" makes every call register a separate account.
        return post("/api/profile/addNewUser", "ui" to UUID.randomUUID().toString(), "name" to name, "g" to "0", "f" to "1")
            .getJSONObject("result").getInt("new_id")
    }

    /** Phone authentication as FirebaseAuthActivity ends it: the server grants its points. */
    private fun phoneAuth(id: Int): String {
        // A random value per user, so no two accounts register the same number.
        val hash = "tel-" + UUID.randomUUID()
        post("/api/firebaseauth/registerPhoneNumber", "user_id" to "$id", "tel_number" to hash)
        return hash
    }

    /** Stores the account where the app keeps it after login. */
    private fun loginAs(id: Int, userType: String, castFlag: String, tel: String = "") {
        // TestSupport.server is read before the account is written.
        TestSupport.server
        UserDetailInfo.setUserId("$id")
        UserDetailInfo.setUserType(userType)
        UserDetailInfo.setCastFlag(castFlag)
        // The coin count, purchase flag and free time are reset, since UserDetailInfo keeps
        // whatever an earlier test left in it.
        UserDetailInfo.setCoinCount(0)
        UserDetailInfo.setIsPurchased("")
        UserDetailInfo.setFreeTime(0)
        UserDetailInfo.tutorial2 = true
        UserDetailInfo.tutorial3 = true
        UserDetailInfo.tutorial4 = "1" // all tutorials seen
        // Cleared so that a wait on a non-null token sees a token fetched in the current test.
        UserDetailInfo.twilioAccessToken = null
        UserDetailInfo.blockList = null
        UserDetailInfo.setTelNumber(tel)
        grantMic()
    }

    /** Opens a cast's profile the way the lists do: GoProfileTask, then the screen it starts. */
    private fun openCastProfile(castId: Int): CastProfileActivity {
        // A bare FragmentActivity hosts GoProfileTask, which needs an activity to start the
        // profile screen from.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        GoProfileTask(host, "2", "$castId").execute()
        var intent: Intent? = null
        // The same trick as in the first test: the intent is saved in the check, because reading
        // the queue empties it.
        TestSupport.waitFor { shadowOf(host).nextStartedActivity?.also { intent = it } != null }
        return Robolectric.buildActivity(CastProfileActivity::class.java, intent).setup().get()
    }

    /** Delivers an FCM data push to the app's messaging service; returns what it started, if anything. */
    private fun push(data: Map<String, String>): Intent? {
        // A new service is built and created for each push.
        val service = Robolectric.buildService(VoiceFirebaseMessagingService::class.java).create().get()
        // RemoteMessage reads its data from the bundle, so each map entry becomes a string extra
        // next to "from".
        val b = Bundle().apply { putString("from", "fcm-test"); data.forEach { (k, v) -> putString(k, v) } }
        service.onMessageReceived(RemoteMessage(b))
        // Gives null when the push started no activity; the call-progress push in the first test
        // is sent only for its effect.
        return shadowOf(service).nextStartedActivity
    }

    /** A Twilio call invite push; the started VoiceActivity is built from the service's intent. */
    private fun incoming(sid: String, from: Int): VoiceActivity {
        // The keys of a Twilio voice invite, addressed to the account that is logged in.
        val intent = push(mapOf("twi_message_type" to "twilio.voice.call", "twi_call_sid" to sid,
            "twi_from" to "$from", "twi_to" to UserDetailInfo.userId))!!
        assertEquals(VoiceActivity.ACTION_INCOMING_CALL, intent.action)
        return Robolectric.buildActivity(VoiceActivity::class.java, intent).setup().get()
    }

    private fun get(pathAndQuery: String): JSONObject = request(pathAndQuery, null)

    /**
     * Builds a form body with each name and value URL-encoded as UTF-8; for example, "user_id" to
     * "5" and "login_flg" to "1" give "user_id=5&login_flg=1".
     */
    private fun post(path: String, vararg p: Pair<String, String>): JSONObject =
        request(path, p.joinToString("&") { URLEncoder.encode(it.first, "UTF-8") + "=" + URLEncoder.encode(it.second, "UTF-8") })

    /**
     * A null body leaves HttpURLConnection on its default GET. Any body turns the request into a
     * form POST.
     */
    private fun request(path: String, body: String?): JSONObject {
        val c = URL(TestSupport.server.baseUrl + path).openConnection() as HttpURLConnection
        if (body != null) {
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        // Reads the whole body as one JSON object. An error status of 400 or more makes
        // inputStream throw, which fails the test.
        return JSONObject(c.inputStream.bufferedReader().readText()).also { c.disconnect() }
    }
}

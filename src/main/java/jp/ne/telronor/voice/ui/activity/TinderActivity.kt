/*
 * Shows a stack of other users' cards, fetched page by page from the server, and lets the user
 * swipe or tap to send a follow request (right) or skip (left). onCreate posts the FCM token,
 * wires the buttons, then calls setup, reload and BackgroundTask in that order. BackgroundTask
 * stores the downloaded JSON array in the shared companion field json_string, and onPostExecute
 * builds a new adapter from it through createUserAdapter and createUserInfos, then advances page.
 * The card listener installed in setup sends follows, opens TinderCardEmptyActivity when a short
 * page runs out, and starts a fresh fetch once ten cards are gone. The mute button zeroes the
 * music stream and restores its earlier volume.
 */
package jp.ne.telronor.voice.ui.activity

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.widget.Toolbar

import com.bigkoo.alertview.OnItemClickListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.yuyakaido.android.cardstackview.CardStackView
import com.yuyakaido.android.cardstackview.SwipeDirection

import java.io.BufferedInputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL
import java.util.LinkedList

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.TinderUserInfoAdapter
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.UserInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.FollowBackgroundTask
import jp.ne.telronor.voice.task.GetNewFollowFlgTask
import jp.ne.telronor.voice.ui.manager.MediaManager
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * カードをスワイプしてユーザーを選ぶ画面
 */
class TinderActivity : BaseActivity(), OnItemClickListener {
    /**
     * Assigned only in setup, so reload must not run before setup or this lateinit property
     * throws.
     */
    private lateinit var progressBar: ProgressBar
    private var cardStackView: CardStackView? = null
    private var adapter: TinderUserInfoAdapter? = null
    /**
     * Replaced with a new list on every createUserInfos call, so it only ever holds the most
     * recently parsed page.
     */
    private var userInfos = ArrayList<UserInfo>()
    /**
     * Number of entries in the last parsed JSON array, which onCardSwiped uses to detect a page
     * shorter than ten users.
     */
    private var preImgMax = 0

    // スキップボタン・お気に入りボタン
    private var skip: ImageView? = null
    private var hello: ImageView? = null

    // 効果音消音ボタン・オーディオマネージャ
    private var tinderSoundMute: ImageView? = null
    private lateinit var am: AudioManager

    // 効果音消音のための変数
    private var isMute = false
    /**
     * Music volume saved when muting and written back when unmuting; it is 0 until the first mute.
     */
    private var volume = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tinder)
        registerForCallInvites()
        am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        GetNewFollowFlgTask(this).execute()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_btn_close)

        toolbar.setNavigationOnClickListener {
            // Closing goes back to MainActivity with the extra from=0 and finishes this screen
            // rather than leaving it on the back stack.
            val intent = Intent(application, MainActivity::class.java)
            intent.putExtra("from", 0)
            startActivity(intent)
            finish()
        }
        // 効果音消音
        tinderSoundMute = findViewById(R.id.tinder_sound_mute)
        // Toggles the mute state; for example, at volume 7 muting saves 7 and sets 0, and unmuting
        // sets 7 again. Flag 0 means no system volume UI or sound is shown.
        tinderSoundMute!!.setOnClickListener {
            if (isMute) {
                isMute = false
                am.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    volume,
                    0
                )
            } else {
                isMute = true
                volume = am.getStreamVolume(AudioManager.STREAM_MUSIC)
                am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
            }
        }

        skip = findViewById(R.id.skip)
        skip!!.setOnClickListener { swipeLeft() }

        hello = findViewById(R.id.hello)
        hello!!.setOnClickListener { swipeRight() }

        // page lives in the companion object and outlasts this instance, so it is reset here to
        // start from the first page; setup must precede reload because reload uses progressBar.
        page = 0
        setup()
        reload()
        //リロード時に新しい人を取得
        BackgroundTask().execute()
    }

    /**
     * FcmTokenを取得してサーバーに送る
     */
    private fun registerForCallInvites() {
        // The topic subscription happens every time, but the token is only posted when FCM already
        // has one; a null token sends nothing.
        FirebaseMessaging.getInstance().subscribeToTopic("RingRing")
        val fcmToken = FirebaseInstanceId.getInstance().token
        if (fcmToken != null) {
            Log.i(TAG, "ユーザーID${UserDetailInfo.userId}")
            Log.i(TAG, "Registering with FCM")
            // TokenStoreTask turns this map into a JSON object and POSTs it as the request body.
            val map = HashMap<String, String>()
            map["id"] = UserDetailInfo.userId
            map["token"] = fcmToken
            TokenStoreTask(map).execute(ServerConfig.PUSH_TOKEN_ADD)
        }
    }

    /**
     * MediaManager is resumed, paused and released in step with this activity's lifecycle.
     */
    override fun onResume() {
        super.onResume()
        MediaManager.resume()
    }

    override fun onDestroy() {
        super.onDestroy()
        MediaManager.release()
    }

    override fun onPause() {
        super.onPause()
        MediaManager.pause()
    }



    override fun onItemClick(o: Any, position: Int) {}

    /**
     * Parses json_string as an array of user objects. id, name, oneline_text, intro_text and
     * img_file go through getString, so a missing key throws JSONException, which is caught and
     * leaves only the users parsed before it. voice goes through optString, so a missing value
     * gives an empty string and the URL is just CAST_SOUND_URL. A null json_string returns an
     * empty list and leaves preImgMax unchanged.
     */
    private fun createUserInfos(): ArrayList<UserInfo> {
        userInfos = ArrayList()
        try {
            if (json_string != null) {
                val jsonArray = JSONArray(json_string)
                Log.i("json", json_string)
                preImgMax = jsonArray.length()
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    //ID
                    TinderActivity.userId = jsonObject.getString("id")
                    //名前
                    val userName = jsonObject.getString("name")
                    //一言
                    val userSense = jsonObject.getString("oneline_text")
                    //自己紹介
                    val userIntro = jsonObject.getString("intro_text")
                    //画像
                    val userImg = ServerConfig.IMG_URL + jsonObject.getString("img_file")
                    Log.i("id", TinderActivity.userId)
                    Log.i("名前", userName)
                    Log.i("一言", userSense)
                    Log.i("自己紹介", userIntro)
                    Log.i("画像名", userImg)
                    userInfos.add(UserInfo(TinderActivity.userId, userName, userSense, userIntro, userImg,
                        ServerConfig.CAST_SOUND_URL + jsonObject.optString("voice")))
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return userInfos
    }

    /**
     * Builds a new adapter filled with the current page; the caller replaces the old adapter with
     * it.
     */
    private fun createUserAdapter(): TinderUserInfoAdapter {
        val adapter =
            applicationContext?.let { TinderUserInfoAdapter(it) }
        adapter!!.addAll(createUserInfos())
        return adapter
    }

    /**
     * Fetches one page of users on a background thread and shows it on the main thread.
     */
    private inner class BackgroundTask : AsyncTask<Void, Void?, String?>(),
        OnItemClickListener {
        internal var json_url: String = ""
        override fun onPreExecute() {

            // Built on the main thread from the current page value; page only advances in
            // onPostExecute, so the first run asks for p=0 and the next for p=1.
            json_url = ServerConfig.TIN_URL + "p=" + page + "&&id=" +
                    UserDetailInfo.userId
            Log.i("tinder取得URL", json_url)
        }

        /**
         * Returns the response body, or null when the URL is malformed or the connection or read
         * fails; that null sends onPostExecute to the empty screen.
         */
        override fun doInBackground(vararg voids: Void?): String? {
            try {
                val url = URL(json_url)
                //URLに接続する
                val httpURLConnection =
                    url.openConnection() as HttpURLConnection
                //JSONデータを受信
                val inputStream = httpURLConnection.inputStream
                val result = Utils.convertInputStreamToString(inputStream)
                //URLの接続を切断する
                httpURLConnection.disconnect()
                return result
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return null
        }

        override fun onProgressUpdate(vararg values: Void?) {
            super.onProgressUpdate(*values)
        }

        /**
         * A null result leaves for TinderCardEmptyActivity; otherwise a new adapter replaces the
         * old one and the stack is shown again. page is incremented on both paths.
         */
        override fun onPostExecute(result: String?) {
            json_string = result
            if (json_string == null) {
                val intent = Intent(application, TinderCardEmptyActivity::class
                    .java)
                startActivity(intent)
                finish()
            } else {
                Log.i("tinder取得JSON", json_string)
                adapter = createUserAdapter()
                cardStackView!!.setAdapter(adapter)
                cardStackView!!.setVisibility(View.VISIBLE)
                progressBar.visibility = View.GONE
            }

            page++
            Log.i(TAG, "page$page")
        }

        override fun onItemClick(o: Any, position: Int) {}
    }

    /**
     * セットアップ処理
     */
    private fun setup() {
        // Looks up the views, installs the swipe listener and attaches an empty adapter, so the
        // stack has an adapter before any data arrives.
        progressBar = findViewById<View>(R.id.progressbar) as ProgressBar
        cardStackView = findViewById<View>(R.id.tinder_stack_view) as CardStackView
        cardStackView!!.setCardEventListener(object : CardStackView.CardEventListener{
            /**
             * カードをドラッグしている時に呼ばれるイベント
             * @param percentX ドラッグしているカードの位置
             * @param percentY ドラッグしているカードの位置
             */
            override fun onCardDragging(percentX: Float, percentY: Float) {}

            /**
             * カードが元の位置まで戻った時に呼ばれるイベント
             */
            override fun onCardMovedToOrigin() {}

            /**
             * カードのドラッグ操作が完了して、次のスワイプ処理に移る時に呼ばれるイベント
             */
            override fun onCardSwiped(direction: SwipeDirection) {
                //右にスワイプした時の処理
                if (direction.toString() == "Right") {}

                //左にスワイプした時の処理
                if (direction.toString() == "Left") {}

                //あいさつする
                if (direction.toString() == "Right") {
                    // Follow request body: the signed-in user as follower and the swiped card's
                    // user as the one being followed.
                    val followData_tinder =
                        HashMap<String, String?>()
                    followData_tinder["followers"] = UserDetailInfo.userId
                    // topIndex - 1 is taken as the card just swiped, so this relies on topIndex
                    // already having moved past it; swiping the first card gives topIndex 1 and
                    // item 0.
                    followData_tinder["following"] = (adapter!!.getItem(
                        cardStackView!!.topIndex - 1
                    ) as UserInfo).userId

                    FollowBackgroundTask(followData_tinder).execute(ServerConfig.FOLLOW_URL)
                }

                //カードがなくなったら最初に戻す
                if (preImgMax < 10 && cardStackView!!.topIndex == preImgMax) {
                    val intent =
                        Intent(application, TinderCardEmptyActivity::class
                            .java)
                    startActivity(intent)
                    finish()
                } else if (cardStackView!!.topIndex == 10) {
                    setup()
                    reload()
                    //リロード時に新しい人を取得
                    BackgroundTask().execute()
                }

                //ページネーション
                if (cardStackView!!.topIndex == adapter!!.count - 10) {
                    paginate()
                }
            }

            override fun onCardReversed() {}

            /**
             * カードがクリックされた時に呼ばれるイベント
             * @param index クリックされたカードの位置
             */
            override fun onCardClicked(index: Int) {}
        })

        // Attaches an empty adapter so the stack already has one before BackgroundTask supplies
        // the real list.
        if (application != null) {
            adapter = TinderUserInfoAdapter(application)
            cardStackView!!.setAdapter(adapter)
        }
    }

    /**
     * Hides the stack behind the progress bar; onPostExecute shows the stack again and hides the
     * bar.
     */
    private fun reload() {
        cardStackView!!.visibility = View.GONE
        progressBar!!.visibility = View.VISIBLE
        // The cards are built in BackgroundTask.onPostExecute once the user list has arrived.
    }

    /**
     * 表示中のカード以降の残りのカードを取得
     * @return 残りのカード
     */
    private fun extractRemainingUsers(): LinkedList<UserInfo?> {
        // Collects every adapter item from the top card to the end; the list is empty once all
        // cards have been swiped.
        var index = cardStackView!!.topIndex
        val users: LinkedList<UserInfo?> =
            LinkedList()
        while (index < adapter!!.count) {
            users.add(adapter!!.getItem(index) as UserInfo)
            index++
        }
        return users
    }

    /**
     * ページネーション
     */
    private fun paginate() {
        // Marks the stack for pagination, then appends the parsed users and notifies the adapter
        // so the new cards become part of the stack.
        cardStackView!!.setPaginationReserved()
        adapter!!.addAll(createUserInfos())
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Button-driven left swipe: does nothing if no cards remain. Otherwise it rotates the top card
     * to -10 degrees over 200 ms and, after a 100 ms delay, moves it to x -2000 and y 500 over 500
     * ms, 600 ms in all. swipe then reports Left to onCardSwiped.
     */
    fun swipeLeft() {
        if (extractRemainingUsers().isEmpty()) {
            return
        }
        val target = cardStackView!!.topView
        val rotation = ObjectAnimator.ofPropertyValuesHolder(
            target,
            PropertyValuesHolder.ofFloat("rotation", -10f)
        )
        rotation.duration = 200
        val translateX = ObjectAnimator.ofPropertyValuesHolder(
            target,
            PropertyValuesHolder.ofFloat("translationX", 0f, -2000f)
        )
        val translateY = ObjectAnimator.ofPropertyValuesHolder(
            target,
            PropertyValuesHolder.ofFloat("translationY", 0f, 500f)
        )
        translateX.startDelay = 100
        translateY.startDelay = 100
        translateX.duration = 500
        translateY.duration = 500
        val set = AnimatorSet()
        set.playTogether(rotation, translateX, translateY)
        cardStackView!!.swipe(SwipeDirection.Left, set)
    }

    /**
     * Mirror of swipeLeft, rotating to +10 degrees and moving to x +2000. The Right swipe makes
     * onCardSwiped send a follow request.
     */
    fun swipeRight() {
        if (extractRemainingUsers().isEmpty()) {
            return
        }
        val target = cardStackView!!.topView
        val rotation = ObjectAnimator.ofPropertyValuesHolder(
            target,
            PropertyValuesHolder.ofFloat("rotation", 10f)
        )
        rotation.duration = 200
        val translateX = ObjectAnimator.ofPropertyValuesHolder(
            target,
            PropertyValuesHolder.ofFloat("translationX", 0f, 2000f)
        )
        val translateY = ObjectAnimator.ofPropertyValuesHolder(
            target,
            PropertyValuesHolder.ofFloat("translationY", 0f, 500f)
        )
        translateX.startDelay = 100
        translateY.startDelay = 100
        translateX.duration = 500
        translateY.duration = 500
        val set = AnimatorSet()
        set.playTogether(rotation, translateX, translateY)
        cardStackView!!.swipe(SwipeDirection.Right, set)
    }

    /**
     * FCMトークンを保存する
     */
    private inner class TokenStoreTask(postData: Map<String, String>?) : AsyncTask<String, Void, Void?>() {
        /**
         * Initialised to null first; the init block below runs after this initializer, in
         * declaration order, so its assignment is the one that stays.
         */
        internal var postData: JSONObject? = null

        /**
         * APIをコールしてtoken情報を保存する
         */
        override fun doInBackground(vararg urls: String): Void? {

            try {
                var url: URL? = null
                try {
                    url = URL(urls[0])
                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                }
                val connection = url!!.openConnection() as HttpURLConnection

                //send data
                connection.doInput = true
                connection.doOutput = true
                connection.requestMethod = "POST"

                // With a null map no body is written and the POST is sent empty.
                if (postData != null) {
                    val outputStreamWriter = OutputStreamWriter(connection.outputStream)
                    outputStreamWriter.write(postData!!.toString())
                    outputStreamWriter.flush()
                }

                //受信
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val inputStream = BufferedInputStream(connection.inputStream)
                    val response = Utils.convertInputStreamToString(inputStream)
                    Log.i("FCM登録", "登録Tokenレスポンス$response")
                }
            } catch (e: ProtocolException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return null
        }
        /**
         * Wraps the given map in a JSONObject; a null map leaves postData null.
         */
        init {
            if (postData != null) {
                this.postData = JSONObject(postData)
            }
        }
    }

    override fun onPointerCaptureChanged(hasCapture: Boolean) {}

    companion object {
        private val TAG = "TinderActivity"
        /**
         * Shared between BackgroundTask and createUserInfos; as a companion field it keeps the
         * last page across activity instances.
         */
        private var json_string: String? = null
        private val follow_json_string: String? = null
        private var userId: String? = null
        /**
         * Page index sent as p in the fetch URL; incremented after each completed BackgroundTask.
         */
        private var page = 0
        private val returnResult = 0
    }
}

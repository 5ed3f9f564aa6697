/*
 * Shows a help screen with two sample voice posts loaded from the server, each with a profile
 * image, a text and a play button. Unless it was opened from BuyCoinActivity, the screen closes
 * itself in onCreate and again in onResume when the user has purchased or still has free time.
 * GetDataTask fetches the JSON, and its callback runs createSampleDataBeans, then setInfo, which
 * fills the views bound in connectComponent and then calls setListener to wire the buttons. The
 * mediaPlayer and pos fields are shared by both play buttons, so only one sample plays at a time.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import java.io.IOException

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.SampleDataBean
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.GetDataTask
import jp.ne.telronor.voice.ui.view.CircleImageView
import jp.ne.telronor.voice.ui.view.DynamicHeightView
import jp.ne.telronor.voice.utils.ActionHistoryUtil
import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONException

class HowToUseCoinActivity : BaseActivity() {

    /**
     * One player serves both sample buttons; every click releases the current player before
     * anything else, and completion releases it too.
     */
    var mediaPlayer: MediaPlayer? = null

    private lateinit var profImg1: CircleImageView
    private lateinit var textView1: TextView
    private lateinit var voiceBtn1: DynamicHeightView

    private lateinit var profImg2: CircleImageView
    private lateinit var textView2: TextView
    private lateinit var voiceBtn2: DynamicHeightView

    private lateinit var toolbar: Toolbar

    /**
     * Index of the sample now playing, or -1 when none plays; a click compares it with the
     * button's index to choose between stop and play.
     */
    var pos: Int = -1
    private var from = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_how_to_use_coin)
        // A missing "from" extra becomes an empty string, so the checks below treat it like any
        // caller other than BuyCoinActivity.
        from = if (intent.getStringExtra("from") != null) intent.getStringExtra("from") else ""

        if (from != "BuyCoinActivity") {
            if (UserDetailInfo.purchased == "1" || UserDetailInfo.freeTime > 0) finish()
        }

        val sampleDataUrl = ServerConfig.GET_SAMPLE_DATA
        val task = GetDataTask(sampleDataUrl)
        task.setOnCallBack(object : GetDataTask.CallBackTask() {
            override fun CallBack(result: String) {
                super.CallBack(result)
                setInfo(createSampleDataBeans(result))
            }
        })
        task.execute()
        init()
    }

    override fun onResume() {
        super.onResume()
        if (from != "BuyCoinActivity") {
            if (UserDetailInfo.purchased == "1" || UserDetailInfo.freeTime > 0) finish()
        }
    }

    private fun init() {
        connectComponent()
        // Coming from BuyCoinActivity hides the purchase button.
        hidePurchaseBtn(from == "BuyCoinActivity")
    }

    //binding
    private fun connectComponent() {
        // Both sample blocks reuse the same child ids, so each child is looked up inside its own
        // container, sample_data1 or sample_data2.
        this.toolbar = this.findViewById(R.id.how_to_use_toolbar)
        val llSample1 = this.findViewById<LinearLayout>(R.id.sample_data1)
        this.profImg1 = llSample1.findViewById(R.id.prof_img)
        this.voiceBtn1 = llSample1.findViewById(R.id.sample_voice)
        this.textView1 = llSample1.findViewById(R.id.sample_text)

        val llSample2 = this.findViewById<LinearLayout>(R.id.sample_data2)
        this.profImg2 = llSample2.findViewById(R.id.prof_img)
        this.voiceBtn2 = llSample2.findViewById(R.id.sample_voice)
        this.textView2 = llSample2.findViewById(R.id.sample_text)
    }

    private fun hidePurchaseBtn(isHidden: Boolean) {
        if (isHidden) {
            val purchaseBtn = this.findViewById<View>(R.id.purchase_btn)
            purchaseBtn.visibility = View.GONE
        }
    }


    private fun setListener(beans: List<SampleDataBean>) {
        this.toolbar.apply {
            setNavigationIcon(R.drawable.ic_btn_arrow_w)
            setNavigationOnClickListener { finish() }
        }

        this.findViewById<View>(R.id.purchase_btn).setOnClickListener {
            val buyCoinIntent = Intent(application, BuyCoinActivity::class.java)
            startActivity(buyCoinIntent)
        }
        val btns = arrayOf(
                this.voiceBtn1,
                this.voiceBtn2
        )

        // Only buttons that have a bean get a listener: with one bean only voiceBtn1 is wired, and
        // with none neither is.
        for (i in 0 until minOf(btns.size, beans.size)) {
            val btn = btns[i]
            // Picks the other button: i = 0 gives btns[1] and i = 1 gives btns[0], so its playing
            // background can be reset.
            val anotherBtn = btns[Math.abs(i - 1)]
            btn.setOnClickListener {
                // Stops whatever is playing before the click is handled, whether this button or
                // the other one started it.
                if (mediaPlayer != null) {
                    mediaPlayer!!.release()
                    mediaPlayer = null
                }
                // Clicking the button that is playing only stops it, so a second click on the same
                // sample works as a stop toggle.
                if (pos == i) {
                    btn.setBackgroundResource(R.drawable.btn_upload_voice)
                    pos = -1
                } else {
                    ActionHistoryUtil.addAction(
                            ActionHistoryUtil.ACTION_NAME.lp_voice_play,
                            beans[i].sampleId!!)
                    pos = i
                    btn.setBackgroundResource(R.drawable.diary_voice_playing)
                    anotherBtn.setBackgroundResource(R.drawable.btn_upload_voice)
                    mediaPlayer = MediaPlayer()
                    try {
                        mediaPlayer!!.setDataSource(beans[i].voiceUrl!!)
                        // prepareAsync() returns at once, and playback starts when the source
                        // is ready to play.
                        mediaPlayer!!.setOnPreparedListener { it.start() }
                        mediaPlayer!!.prepareAsync()
                        // When the sample ends naturally, its button and pos go back to the idle
                        // state and the player is freed, so the next click starts fresh.
                        mediaPlayer!!.setOnCompletionListener {
                            btn.setBackgroundResource(R.drawable.btn_upload_voice)
                            pos = -1
                            if (mediaPlayer != null) {
                                mediaPlayer!!.release()
                                mediaPlayer = null
                            }
                        }
                    } catch (e: IOException) {
                    }

                }
            }
        }
    }

    //parsing
    private fun createSampleDataBeans(result: String): List<SampleDataBean> {
        val obj = Utils.getJsonObj(result, this)
        val beans = ArrayList<SampleDataBean>()
        try {
            // Only status 100 is read; any other status yields an empty list and leaves the sample
            // views unfilled.
            if (obj.getInt("status") == 100) {
                val array = obj.getJSONArray("result")
                for (i in 0 until array.length()) {
                    val result1 = array.getJSONObject(i)
                    var profUrl = result1.getString("prof_img")
                    val iconType = result1.getString("icon_type")
                    val voiceUrl = ServerConfig.SAMPLE_VOICE_URL + result1.getString("voice_name")
                    val strContent = result1.getString("content")
                    val sampleId = result1.getString("sample_id")
                    // The icon type picks the URL prefix; a type that matches neither value keeps
                    // the raw prof_img string.
                    if (iconType == Flags.ImgType.Default.value) {
                        profUrl = ServerConfig.DEF_IMG_URL + profUrl
                    } else if (iconType == Flags.ImgType.Upload.value) {
                        profUrl = ServerConfig.UPLOAD_IMG_LINK + profUrl
                    }
                    val data = SampleDataBean()
                    data.profImgUrl = profUrl
                    data.iconType = iconType
                    data.voiceUrl = voiceUrl
                    data.content = strContent
                    data.sampleId = sampleId

                    beans.add(data)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } finally {
            // Returning in finally hands back whatever was collected before a JSONException, e.g.
            // if the second entry lacks "content", a list holding only the first sample.
            return beans
        }
    }

    private fun setInfo(beans: List<SampleDataBean>) {
        val textViews = arrayOf(
                this.textView1,
                this.textView2
        )
        val profImgs = arrayOf(
                this.profImg1,
                this.profImg2
        )
        val size = beans.size
        val options = RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.def_user_thumb)
                .error(R.drawable.def_user_thumb)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)
        for (i in 0 until size) {
            val bean = beans[i]
            textViews[i].text = bean.content
            // The callback can arrive after the activity has started closing, and Glide is only
            // asked to load while the activity is still alive; the text is set either way.
            if (!this.isFinishing && !this.isDestroyed) {
                Glide.with(this).load(bean.profImgUrl).apply(options).into(profImgs[i])
            }
        }
        // Listeners are attached only after the data arrives, so the toolbar back arrow, the
        // purchase button and the play buttons do nothing until then.
        setListener(beans)
    }
}

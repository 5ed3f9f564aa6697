/*
 * Shows a fixed number of saved-voice slots in a RecyclerView, filling the first slots from the
 * list and drawing the rest as empty frames with a random stamp. Binding loads each entry's
 * profile image with Glide and wires clicks on the icon, delete and play buttons to a PosListener.
 * Playback state lives in the adapter: one MediaPlayer and `pos`, the index of the entry playing
 * or -1. A tap releases any current player before starting another or stopping, so at most one
 * player exists at a time. setListener(PosListener) must be called before any tap, since each
 * handler dereferences the listener with !!.
 */
package jp.ne.telronor.voice.adapter

import android.content.Context
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import java.io.IOException
import java.util.Random

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.FavoVoiceBean
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.ui.manager.MediaManager
import jp.ne.telronor.voice.ui.view.DynamicHeightCircleView
import jp.ne.telronor.voice.ui.view.DynamicHeightView
import jp.ne.telronor.voice.ui.view.DynamicWidthView
import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.utils.Utils

class FavoVoiceAdapter(private val list: List<FavoVoiceBean>) : RecyclerView.Adapter<FavoVoiceAdapter.FavoVoiceViewHolder>() {
    /**
     * Set in onCreateViewHolder; onBindViewHolder uses it with !!, so binding relies on a holder
     * having been created first.
     */
    private var context: Context? = null
    private var parent: ViewGroup? = null
    private var castImg: ImageView? = null
    private var listener: PosListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoVoiceViewHolder {
        this.context = parent.context
        this.parent = parent
        val view = LayoutInflater.from(parent.context).inflate(R.layout.favo_voice_item, parent, false)
        return FavoVoiceViewHolder(view)
    }

    /**
     * Positions at or past list.size become empty slots. With 3 entries and limitVoiceCnt 5,
     * positions 3 and 4 are empty.
     */
    override fun onBindViewHolder(holder: FavoVoiceViewHolder, position: Int) {
        if(position > this.list.size - 1) {
            // 空のホルダーを表示
            holder.voiceView.visibility = View.GONE
            holder.emptyView.visibility = View.VISIBLE

            // Slot labels are 1-based: position 3 shows "保存枠4".
            holder.keepText.text = "保存枠" + (position + 1).toString()

            //スタンプをランダムで表示
            val random = Random()
            // nextInt(50) + 1 yields 1 to 50. The loop below re-rolls 15, so a name such as
            // "stamp_7" results.
            var num = random.nextInt(50) + 1

            // 15 は使わない
            while(num == 15) {
                num = random.nextInt(50) + 1
            }

            val str = "stamp_" + num.toString()

            Utils.setBackgroundResourceByString(context!!, str, holder.stampImg)
        } else {
            holder.voiceView.visibility = View.VISIBLE
            holder.emptyView.visibility = View.GONE

            val bean = list[position]

            // イベントをセット
            setListener(holder, position)

            // 名前
            holder.castName.text = bean.profName

            // Holds the image view of the most recently bound filled slot.
            castImg = holder.castImg
            var url: String? = bean.profImg
            val iconType = bean.iconType

            // Default icons get DEF_IMG_URL prefixed and uploads get UPLOAD_IMG_LINK. Any other
            // type loads profImg as it is.
            if (iconType == Flags.ImgType.Default.value) {
                url = ServerConfig.DEF_IMG_URL + bean.profImg!!
            } else if (iconType == Flags.ImgType.Upload.value) {
                url = ServerConfig.UPLOAD_IMG_LINK + bean.profImg!!
            }

            val options = RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.def_user_thumb)
                    .error(R.drawable.def_user_thumb)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH)

            try {
                Glide.with(context!!)
                        .load(url)
                        .apply(options)
                        .into(castImg!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            holder.postedDate.text = bean.date
        }

        // Only the last slot (limitVoiceCnt - 1) shows the extension prompt in place of the
        // footer. This check runs for both filled and empty slots.
        if(position == UserDetailInfo.limitVoiceCnt - 1) {
            // 拡張
            holder.increaseKeepText.visibility = View.VISIBLE
            holder.footerView.visibility = View.GONE
        } else {
            holder.increaseKeepText.visibility = View.GONE
            holder.footerView.visibility = View.VISIBLE
        }

    }



    /**
     * The row count follows the slot limit, not list.size, which is why binding must handle
     * positions past the list.
     */
    override fun getItemCount(): Int {
        return UserDetailInfo.limitVoiceCnt
    }

    class FavoVoiceViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var castName: TextView = view.findViewById(R.id.cast_name)
        var castImg: DynamicHeightCircleView = view.findViewById(R.id.prof_img)
        var deleteBtn: Button = view.findViewById(R.id.delete_btn)
        var voiceBtn: DynamicHeightView = view.findViewById(R.id.voice)
        var postedDate: TextView = view.findViewById(R.id.posted_date)
        var voiceView: LinearLayout = view.findViewById(R.id.voice_cell)
        var emptyView: LinearLayout = view.findViewById(R.id.empty_cell)

        var footerView: View = view.findViewById(R.id.footer_view)
        var increaseKeepText: LinearLayout = view.findViewById(R.id.increase_keep)

        var keepText: TextView = view.findViewById(R.id.keep_text)
        var stampImg: DynamicWidthView = view.findViewById(R.id.stamp_img)
        // 再生ボタンの初期化
        fun initVoiceBtn() {
            voiceBtn.setBackgroundResource(R.drawable.btn_voicemessage_l)
        }
    }

    /**
     * The single player shared by all rows. It is released and set to null before a new one is
     * made.
     */
    internal var mediaPlayer: MediaPlayer? = null
    /**
     * Index of the entry whose playback was started, or -1 when nothing is playing.
     */
    internal var pos = -1

    /**
     * Captures bean and position at bind time. The handlers report the position the row had when
     * it was bound.
     */
    private fun setListener(holder: FavoVoiceViewHolder, position: Int) {
        val bean = list[position]

        // アイコンをクリック
        holder.castImg.setOnClickListener {
            listener!!.toProf(bean.castId)
        }

        // お気に入りから消す
        holder.deleteBtn.setOnClickListener {
            listener!!.delVoice(bean.id, position)
        }

        // Tapping entry 2 with pos -1 starts it and sets pos to 2. Tapping 2 again goes to the
        // else branch and sets pos back to -1. Tapping 4 while pos is 2 clears list[2].isPlaying
        // and starts entry 4.
        holder.voiceBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                // クリックを通知
                listener!!.clickVoice(position)

                // Runs on every tap, so by the else branch below the adapter's player has already
                // been released.
                if (mediaPlayer != null) {
                    mediaPlayer!!.release()
                    mediaPlayer = null
                }

                if (pos != -1) {
                    list[pos].isPlaying = false
                    holder.initVoiceBtn()
                }

                if (pos != position) {
                    pos = position
                    bean.isPlaying = true
                    holder.voiceBtn.setBackgroundResource(R.drawable.diary_voice_playing)
                    mediaPlayer = MediaPlayer()
                    try {
                        // The URL is CHAT_SOUND_URL followed by the entry's voiceName.
                        mediaPlayer!!.setDataSource(ServerConfig.CHAT_SOUND_URL + bean.voiceName!!)
                        // prepareAsync() loads the source off the calling thread, and start() is
                        // only called once it is prepared.
                        mediaPlayer!!.setOnPreparedListener { player -> player.start() }
                        mediaPlayer!!.prepareAsync()
                        // A load error also ends here. Resetting pos makes the next tap on this
                        // entry start playback again.
                        mediaPlayer!!.setOnCompletionListener { stopPlayback(bean, holder) }
                    } catch (e: IOException) {
                        // An IOException from setDataSource clears the playing state and releases
                        // the new player.
                        stopPlayback(bean, holder)
                    }

                } else {
                    bean.isPlaying = false
                    MediaManager.release()
                    holder.initVoiceBtn()
                    pos = -1
                }
            }
        })

    }

    /**
     * Resets the entry and button to idle and clears pos. It also releases and nulls the player,
     * so it is safe to run more than once.
     */
    private fun stopPlayback(bean: FavoVoiceBean, holder: FavoVoiceViewHolder) {
        bean.isPlaying = false
        holder.initVoiceBtn()
        pos = -1
        if (mediaPlayer != null) {
            mediaPlayer!!.release()
            mediaPlayer = null
        }
    }

    /**
     * Implemented by the host to delete an entry by id and slot, to learn of play taps, and to
     * open a profile by castId.
     */
    interface PosListener {
        fun delVoice(voiceId: String?, pos: Int)

        fun clickVoice(pos: Int)

        fun toProf(id: String?)
    }

    /**
     * Stores the callback used by every click handler. It must be called before the first tap.
     */
    fun setListener(listener: PosListener) {
        this.listener = listener
    }
}

/*
 * Shows a paged diary list, appending one fetched page at a time as the user scrolls. Each resume
 * resets paging, builds a new adapter over diaryInfos and loads page 1. The request callback
 * stores the response in json_string, which createDiaryInfos parses and appends, and the adapter
 * reports scrolling and clicks back through the PosListener methods.
 */
package jp.ne.telronor.voice.ui.fragment

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.DiaryAdapter
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.DiaryInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.GetDiaryTask
import jp.ne.telronor.voice.task.GoProfileTask
import jp.ne.telronor.voice.ui.activity.MainActivity
import jp.ne.telronor.voice.utils.DiaryUtil
import jp.ne.telronor.voice.utils.Flags

/**
 * 日記のフラグメント
 */
class DiaryFragment : Fragment(), DiaryAdapter.PosListener {


    private var diaryList: RecyclerView? = null
    private var pb: ProgressBar? = null

    /**
     * Backing list for the adapter; it is cleared on every resume and appended to only by
     * createDiaryInfos.
     */
    private val diaryInfos = ArrayList<DiaryInfo>()

    private var diaryAdapter: DiaryAdapter? = null

    // isEndは Footerに変化するか（レスポンスに10件くるかで変更する。)
    private var isEnd = false
    /**
     * One-based page sent in the URL; it is reset by initView and raised only by incPage.
     */
    private var page = 1

    private var isSet = false
    private var isStop = false

    /**
     * Index of the footer entry, or -1 until the last page arrives.
     */
    private var lastDiaryIdx = -1

    /**
     * Bumped on each reset; reload captures it so that responses from before a reset are dropped.
     */
    private var loadGen = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_diary, container, false)
    }

    /**
     * Both views are looked up in the activity's hierarchy, not in this fragment's view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        pb = activity!!.findViewById(R.id.progress_bar)
        diaryList = activity!!.findViewById(R.id.diary_list_view)
    }

    /**
     * initView must run before reload so that the list and page are reset before the first
     * response lands.
     */
    override fun onResume() {
        super.onResume()
        initView()
        reload()
    }

    override fun onPause() {
        super.onPause()
        if (diaryAdapter != null) {
            diaryAdapter!!.closeVoice()
        }
    }

    private fun initView() {
        page = 1
        isEnd = false
        lastDiaryIdx = -1
        loadGen++

        //apiで引っ張る用の目次の初期化
        diaryInfos.clear()

        if (activity != null) {
            initRecyclerView()
        }

        val manager = LinearLayoutManager(context)

        diaryList!!.setHasFixedSize(false)
        diaryList!!.layoutManager = manager
    }

    private fun reload() {
        pb!!.visibility = View.VISIBLE

        val url: String
        // Cast users (castFlag "1") use a different endpoint, and both endpoints take the user id
        // and the page.
        url = if (UserDetailInfo.castFlag == "1") {
            ServerConfig.GET_FOOTER_DIARY_FOR_CAST + "id=" + UserDetailInfo.userId + "&page=" + page.toString()
        } else {
            ServerConfig.GET_FOOTER_DIARY + "id=" + UserDetailInfo.userId + "&page=" + page.toString()
        }

        val gen = loadGen
        val task = GetDiaryTask(url)
        task.setOnCallBack(object : GetDiaryTask.CallBackTask() {
            override fun CallBack(result: String) {
                super.CallBack(result)
                if (gen != loadGen) {
                    return
                }
                // This must be set before createDiaryInfos runs, because that method reads the
                // response from this shared field.
                json_string = result
                createDiaryInfos()
                pb!!.visibility = View.INVISIBLE
                if (!isSet) {
                    isSet = true
                }
                MainActivity.shared.setFooterEnable(true)
            }
        })
        task.execute()

    }

    /**
     * Notifies one insert per entry and ends paging when a page brings fewer than 10 entries. For
     * example, pages of 10, 10 and 3 give 23 entries, so entry 22 becomes the footer. An empty
     * later page marks the existing last entry instead.
     */
    private fun createDiaryInfos(): ArrayList<DiaryInfo> {
        val infos = DiaryUtil.createDiaryInfos(json_string)
        for (i in infos.indices) {
            diaryInfos.add(infos[i])
            diaryAdapter!!.notifyItemInserted(diaryInfos.size - 1)
        }

        if (diaryInfos.size == 0) {
            setNoCastView(true)
        } else {
            setNoCastView(false)
        }

        if (diaryInfos.size != 0 && infos.size < 10) {
            lastDiaryIdx = diaryInfos.size - 1
            diaryInfos[lastDiaryIdx].diaryType = "footer"
            isEnd = true
        }

        return diaryInfos
    }


    /**
     * Once isEnd is set this does nothing; otherwise the next page is appended after the current
     * entries.
     */
    fun incPage() {
        if (isEnd) {
            //終わり
            return
        }
        page = page + 1
        reload()
    }

    /**
     * Only the last index, for example 9 of 10 entries, loads the next page.
     */
    override fun sendPos(pos: Int) {
        if (pos == diaryInfos.size - 1) {
            incPage()
        }
    }

    override fun callbackClickImg(id: String?) {
        val activity = activity as Activity

        GoProfileTask(activity, Flags.UserType.Cast.value, id!!).execute()
    }

    override fun sendVoiceClick(stop: Boolean) {
        isStop = stop
    }

    /**
     * The footer index drops by one when the removed row was at or before it, so deleting row 3
     * with the footer at 22 gives 21. Deleting the footer row itself passes the mark to the
     * previous entry.
     */
    override fun sendDeleteClick(pos: Int) {
        diaryAdapter!!.notifyItemRemoved(pos)

        if (pos <= lastDiaryIdx) {
            lastDiaryIdx--
        }

        if (lastDiaryIdx >= 0) {
            diaryInfos[lastDiaryIdx].diaryType = "footer"
            diaryAdapter!!.notifyItemChanged(lastDiaryIdx)
        }
    }


    // 日記が無い時の表示を切り替える
    private fun setNoCastView(isShow: Boolean) {

        // Returns early when detached or without a view, because the view lookups below need both.
        if (activity == null || view == null) {
            return
        }


        val no_text1: TextView
        val no_text2: TextView

        if (isShow) {
            val linearLayout = view!!.findViewById<LinearLayout>(R.id.no_diary)
            linearLayout.visibility = View.VISIBLE
        } else {
            val linearLayout = view!!.findViewById<LinearLayout>(R.id.no_diary)
            linearLayout.visibility = View.GONE
        }

        if (UserDetailInfo.castFlag == "1") {
            no_text1 = view!!.findViewById(R.id.no_diary_text1)
            no_text1.text = "まだ日記がありません。"
            no_text2 = view!!.findViewById(R.id.no_diary_text2)
            no_text2.text = "日記を書いて、あなたのことを知ってもらおう！"
        } else {
            no_text1 = view!!.findViewById(R.id.no_diary_text1)
            no_text1.text = "フォローしたキャラクタの日記が見れるよ！"
            no_text2 = view!!.findViewById(R.id.no_diary_text2)
            no_text2.text = "早速キャラクタをフォローしよう"
        }

    }


    /**
     * Each call replaces the adapter with a new one over diaryInfos, which reports back through
     * this fragment.
     */
    private fun initRecyclerView() {
        diaryInfos.clear()
        diaryAdapter = DiaryAdapter(diaryInfos)
        diaryAdapter!!.setListener(this)
        diaryList!!.adapter = diaryAdapter
        diaryList!!.isFocusable = false
    }

    companion object {

        var TAG = "DiaryFragment"

        /**
         * Shared across instances; holds the latest response until it is parsed.
         */
        var json_string: String? = null
    }
}

/*
 * Shows a paged list of diaries in a RecyclerView, fetched from one of two server endpoints chosen
 * by the "from" extra. reload builds the URL for the current page and runs a GetDiaryTask. Its
 * callback stores the response in the companion json_string, and createDiaryInfos parses that text
 * through DiaryUtil and appends each entry to diaryInfos. The adapter reports bound positions
 * through sendPos, and reaching the last item calls incPage, which advances page and reloads
 * unless isEnd is set. Tapping an image runs GoProfileTask for the tapped cast id.
 */
package jp.ne.telronor.voice.ui.activity

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ProgressBar

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.DiaryAdapter
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.DiaryInfo
import jp.ne.telronor.voice.task.GetDiaryTask
import jp.ne.telronor.voice.task.GoProfileTask
import jp.ne.telronor.voice.utils.DiaryUtil
import jp.ne.telronor.voice.utils.Flags

class DiaryMoreActivity : BaseActivity(), DiaryAdapter.PosListener {

    private var from: String? = null
    private var castId: String? = null
    private lateinit var diaryAdapter: DiaryAdapter
    private val diaryInfos: ArrayList<DiaryInfo> = ArrayList()
    private lateinit var diaryList: RecyclerView
    private var page = 1
    private var isEnd = false
    private var isSet = false
    private var isStop = false
    private lateinit var pb: ProgressBar

    companion object {

        var  TAG = "DiaryFragment"
        var json_string = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diary_more)

        val intent = intent
        from = intent.getStringExtra("from")
        castId = intent.getStringExtra("castId")

        pb = findViewById(R.id.progress_bar)

        setDiaryList()
        setBackBtnListener()

        reload()
    }

    private fun setDiaryList() {

        diaryList = findViewById(R.id.diary_list_view)
        diaryAdapter = DiaryAdapter(diaryInfos)
        diaryAdapter.setListener(this)
        diaryList.adapter = diaryAdapter
        val manager = LinearLayoutManager(this)
        diaryList.setHasFixedSize(false)
        diaryList.layoutManager = manager
    }

    private fun setBackBtnListener() {

        val backBtn: View = findViewById(R.id.back_btn)
        backBtn.setOnClickListener { finish() }
    }

    private fun reload() {

        pb.visibility = View.VISIBLE

        // If from equals "profileMore", page and castId go to the cast footer endpoint as "page"
        // and "id". Any other value uses the top-diary endpoint with from appended as it is, and a
        // null from or castId becomes the text "null" through string concatenation.
        val url = if (from == "profileMore") {
            ServerConfig.GET_FOOTER_DIARY_FOR_CAST + "page=" + page.toString() + "&id=" + castId
        } else {
            ServerConfig.GET_TOP_DIARY + "from=" + from +"&page=" + page.toString() +"&cast_id=" + castId
        }

        val getDiaryTask = GetDiaryTask(url)
        getDiaryTask.setOnCallBack(object : GetDiaryTask.CallBackTask() {

            override fun CallBack(result: String) {

                super.CallBack(result)
                // The response is stored in a companion field that every instance shares, and
                // createDiaryInfos reads it from there.
                json_string = result
                createDiaryInfos()
                pb.visibility = View.INVISIBLE
                if (!isSet) {
                    isSet = true
                }
            }
        })
        getDiaryTask.execute()
    }

    private fun createDiaryInfos(): ArrayList<DiaryInfo> {

        val ds = DiaryUtil.createDiaryInfos(json_string)
        val dsSize = ds.size

        for (i in 0 until dsSize) {

            diaryInfos.add(ds[i])
            // Each insertion is reported at its new last index, so the RecyclerView adds rows one
            // at a time instead of rebinding the whole list.
            diaryAdapter.notifyItemInserted(diaryInfos.size - 1)
        }

        // Fewer than ten diaries in total: no further pages are requested
        if (diaryInfos.size < 10) {
            // The check uses the running total, so a second page that adds 2 items to 10 gives a
            // size of 12 and leaves isEnd false.
            isEnd = true
        }
        return diaryInfos
    }

    private fun setLayout() {

        Handler().postDelayed({ diaryAdapter.notifyDataSetChanged() }, 500)
    }

    fun incPage() {

        if (!isEnd) {
            ++page
            reload()
        }
    }

    override fun sendPos(pos: Int) {
        // A page is requested only when the last loaded row is bound. For example, with 10 items,
        // position 9 raises page from 1 to 2.
        if (pos == diaryInfos.size -1) {
            incPage()
        }
    }

    override fun callbackClickImg(id: String?) {

        // The id is force-unwrapped, so a null id throws here before any task is created.
        val goProfileTask = GoProfileTask(this, Flags.UserType.Cast.value, id!!)
        goProfileTask.execute()
    }

    override fun sendVoiceClick(stop: Boolean) {
        isStop = stop
    }

    override fun sendDeleteClick(pos: Int) {}
}

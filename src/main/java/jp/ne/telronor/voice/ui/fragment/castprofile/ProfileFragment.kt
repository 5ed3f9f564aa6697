/*
 * Shows a diary list: after the view is inflated from fragment_profile, onActivityCreated looks up
 * the diary_list RecyclerView in the hosting activity and attaches a DiaryAdapter backed by
 * diaryInfos.
 */
package jp.ne.telronor.voice.ui.fragment.castprofile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.DiaryAdapter
import jp.ne.telronor.voice.info.DiaryInfo

class ProfileFragment : Fragment() {

    /**
     * Handed by reference to DiaryAdapter in initView; createDiaryInfos returns this same list.
     */
    private val diaryInfos = ArrayList<DiaryInfo>()
    private var diaryAdapter: DiaryAdapter? = null
    private var diaryList: RecyclerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initView()
    }

    private fun initView() {
        // The lookup goes through the activity, not the fragment's own view, so diary_list must be
        // in the activity's hierarchy by the time onActivityCreated runs.
        diaryList = activity!!.findViewById<View>(R.id.diary_list) as RecyclerView

        if (activity != null) {

            diaryAdapter = DiaryAdapter(diaryInfos)

            diaryList!!.adapter = diaryAdapter
        }
    }

    /**
     * 生成日记列表的数据
     */
    private fun createDiaryInfos(): List<DiaryInfo> {
        // Returns the existing field as is rather than building a new list.
        return diaryInfos
    }
}

/*
 * Hosts a follow screen with two radio tabs over one nested FollowTagFragment. initView wires both
 * tabs to onClick and either adds a new child or, after a restore, reuses the existing one.
 * onClick maps the pressed tab to an index, passes it to the child and re-enables the main footer.
 */
package jp.ne.telronor.voice.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton

import androidx.fragment.app.Fragment

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.ui.activity.MainActivity
import jp.ne.telronor.voice.ui.fragment.follow.FollowTagFragment

/**
 * フォローのトップを表すフラグメント。
 * FollowTagFragmentを入れ子にする
 */
class FollowFragment : Fragment(), View.OnClickListener {

    /**
     * Last chosen tab index; it starts at 0 (follow).
     */
    var idx : Int = 0

    private var followTF: FollowTagFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_follow, container, false)
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * initView needs the fragment's view, which exists by the time this callback runs.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initView(savedInstanceState)
    }

    // 画面の初期設定
    private fun initView(savedInstanceState: Bundle?) {

        //タブが押されたらタブ切り替え
        view!!.findViewById<RadioButton>(R.id.follow).setOnClickListener(this)
        view!!.findViewById<RadioButton>(R.id.follower).setOnClickListener(this)

        //子フラグメントの作成・設定
        if (savedInstanceState == null) {
            followTF = FollowTagFragment()
            val transaction = childFragmentManager.beginTransaction()
            transaction.add(R.id.fragment_container,
                    followTF as Fragment).commit()

        } else {
            // After a restore the child manager may already hold the child, so the first fragment
            // is reused instead of adding a duplicate. It is cast as FollowTagFragment.
            var f =
                childFragmentManager.fragments
            if (f.size != 0) {
                followTF = childFragmentManager.fragments[0] as FollowTagFragment
                MainActivity.shared.setFooterEnable(true)
                return
            } else {
                followTF = FollowTagFragment()
                val transaction = childFragmentManager.beginTransaction()
                transaction.add(R.id.fragment_container,
                        followTF as Fragment).commit()
                return
            }
        }
    }


    /**
     * フォロータブリスナー
     *
     * @param v
     */
    override fun onClick(v: View) {
        MainActivity.shared.setFooterEnable(true)
        // Only the follow button maps to 0; the follower button and any other view give 1.
        idx = if (v.id == R.id.follow) 0 else 1
        followTF!!.changeTab(idx)

    }


}

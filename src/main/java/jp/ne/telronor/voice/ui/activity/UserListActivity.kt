/*
 * Hosts a UserListFragment under a toolbar whose back arrow closes the screen. onCreate inflates
 * the layout, adds the fragment only on a fresh start, and then calls init, which needs the
 * toolbar to have been looked up first.
 */
package jp.ne.telronor.voice.ui.activity

import android.os.Bundle

import androidx.appcompat.widget.Toolbar

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.ui.fragment.UserListFragment

/**
 * ユーザーリストです。
 */
class UserListActivity : BaseActivity() {

    private var toolbar: Toolbar? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_list)

        // ツールバー
        toolbar = findViewById(R.id.user_list_toolbar)

        // ユーザーリストフラグメント
        if (savedInstanceState == null) {
            val userListFragment = UserListFragment()
            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.add(R.id.frame_for_user_list, userListFragment, "ユーザーリスト")
            fragmentTransaction.commit()
        }

        // 初期化
        init()
    }

    // リスナー群
    private fun init() {

        // ナビゲーションアイコン
        toolbar!!.setNavigationIcon(R.drawable.ic_btn_arrow_w)
        // ナビゲーションボタン
        toolbar!!.setNavigationOnClickListener { finish() }
    }
}

/*
 * Hosts LikeUserFragment and hands it the "diaryId" string extra from the launching intent as its
 * argument. The toolbar's back arrow closes the activity.
 */
package jp.ne.telronor.voice.ui.activity

import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.Toolbar

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.ui.fragment.LikeUserFragment

class LikeUserActivity : BaseActivity() {
    private var toolbar: Toolbar? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_like_user)
        toolbar = findViewById(R.id.user_list_toolbar) as Toolbar

        // Fragmentのbundleにセット
        val stringExtra = getIntent().getStringExtra("diaryId")
        val bundle = Bundle()
        bundle.putString("diaryId", stringExtra)

        val ListFragment = LikeUserFragment()
        ListFragment.setArguments(bundle)
        val fragmentManager = getSupportFragmentManager()
        val transaction = fragmentManager.beginTransaction()
        // On recreation the fragment manager restores the existing fragment, so adding again would
        // stack a second copy. In that case the new fragment and its bundle are built but never
        // attached.
        if (savedInstanceState == null) {
            transaction.add(R.id.frame_for_like_user, ListFragment, "いいね一覧")
            transaction.commit()
        }



        init()
    }

    private fun init(){

        toolbar!!.setNavigationIcon(R.drawable.ic_btn_arrow_w)
        toolbar!!.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })


    }
}

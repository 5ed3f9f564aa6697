/*
 * Shows the guide screen; its skip button opens DescripActivity and finishes this screen so that
 * Back does not return to it.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import jp.ne.telronor.voice.R

class GuideActivity : BaseActivity() {
    private var skipButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)

        initView()
        initListen()
    }

    private fun initView() {
        skipButton = findViewById(R.id.skip_button) as Button
    }

    private fun initListen() {
        // The !! holds because initView assigns the button before this runs in onCreate.
        skipButton!!.setOnClickListener {
            val intent = Intent(application, DescripActivity::class.java)
            startActivity(intent)
            finish()
        }
    }
}

/*
 * Shows the open-source license layout, and its close button finishes the activity.
 */
package jp.ne.telronor.voice.ui.activity

import android.os.Bundle
import android.widget.ImageView
import jp.ne.telronor.voice.R

class OpensourceLicenseActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_opensource_license)

        val closeBtn = findViewById<ImageView>(R.id.btn_close)
        closeBtn.setOnClickListener { finish() }
    }
}

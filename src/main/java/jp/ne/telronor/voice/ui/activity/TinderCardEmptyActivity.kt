/*
 * Shows the empty-card screen. When the toTop button is tapped, it opens MainActivity and finishes
 * itself, so this screen does not stay on the back stack.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import jp.ne.telronor.voice.R

/**
 * カード空画面です。
 */
class TinderCardEmptyActivity: BaseActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tinder_card_empty)

        // トップ画面
        findViewById<Button>(R.id.toTop).setOnClickListener {
            val intent = Intent(application, MainActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

}

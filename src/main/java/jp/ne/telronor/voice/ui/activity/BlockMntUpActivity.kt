/*
 * Shows a full-screen message whose title and text are chosen by the mode extra, matched against
 * the Block, Maintain and Update values of Flags.BlockMode, and gives no way back. A missing or
 * unmatched mode leaves both views empty. It extends AppCompatActivity directly, so BaseActivity's
 * push receiver and foreground tracking do not apply here.
 */
package jp.ne.telronor.voice.ui.activity

import android.os.Bundle
import android.view.KeyEvent
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.utils.Flags

public class BlockMntUpActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_block_mnt_up)
        val mode: String? = getIntent().getStringExtra("mode")
        var title: String? = ""
        var text: String? = ""
        if (mode == Flags.BlockMode.Block.value) {
            title = getString(R.string.AlertTitleBlanklist)
            text = getString(R.string.AlertMsgBlanklist)
        }
        if (mode == Flags.BlockMode.Maintain.value) {
            title = getString(R.string.AlertTitleMaintain)
            text = getString(R.string.AlertMsgMaintain)
        }
        if (mode == Flags.BlockMode.Update.value) {
            title = getString(R.string.AlertTitleUpdate)
            text = getString(R.string.AlertMsgUpdate)
        }
        val tvTitle: TextView = findViewById<TextView>(R.id.bl_mnt_up_title)
        val tvText: TextView = findViewById<TextView>(R.id.bl_mnt_up_text)
        tvTitle.setText(title)
        tvText.setText(text)
    }

    /**
     * Only the down event of the back key is consumed. Other keys, and the up event of back, reach
     * the normal handling.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        //屏蔽返回键
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }
}

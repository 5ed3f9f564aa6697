/*
 * Shows no UI of its own: onCreate starts NotificationActivity as the root of a new, cleared task
 * and finishes at once, so Back cannot return to an earlier screen.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * Logs in again from scratch: clears the task and opens the start screen, which logs in with the
 * stored UUID (or starts sign-up when there is none).
 */
class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = Intent(this, NotificationActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }
}

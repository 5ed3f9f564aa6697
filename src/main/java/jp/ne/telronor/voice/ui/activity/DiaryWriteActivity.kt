/*
 * Shows a screen for picking how to write a diary entry and sends the user on to the matching
 * screen. onCreate binds the views first and attaches the listeners after, since the listeners use
 * the lateinit fields that initView fills. The toolbar's navigation button closes the screen. The
 * text view opens SaveDiaryTextActivity and the voice button opens VoiceRecordCastActivity;
 * neither waits for a result.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import jp.ne.telronor.voice.R

class DiaryWriteActivity : BaseActivity() {

    private lateinit var toolbar:Toolbar
    private lateinit var diaryVoice:Button
    private lateinit var diaryText:TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diary_write)
        initView()
        initListen()
    }

    private fun initView() {
        toolbar = findViewById(R.id.diary_post_toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_btn_arrow_w)
        diaryVoice = findViewById(R.id.voice_upload)
        diaryText = findViewById(R.id.hit)
    }

    private fun initListen() {
        toolbar.setNavigationOnClickListener {
            finish()
        }
        diaryText.setOnClickListener {
            val intent = Intent(application,SaveDiaryTextActivity::class.java)
            startActivity(intent)
        }
        diaryVoice.setOnClickListener{
            val intent = Intent(application,VoiceRecordCastActivity::class.java)
            startActivity(intent)
        }
    }
}

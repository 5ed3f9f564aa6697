/*
 * Inflates activity_intro_editor and adds no behaviour beyond what AppCompatActivity itself
 * provides.
 */
package jp.ne.telronor.voice.ui.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import jp.ne.telronor.voice.R

class IntroEditorActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro_editor)
    }
}

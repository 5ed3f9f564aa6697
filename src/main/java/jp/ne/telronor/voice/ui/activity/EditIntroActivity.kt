/*
 * Lets the user edit their profile introduction, send it to the server, and hand the new text back
 * to the calling screen. The current text arrives in the "userintro" extra, is placed in the
 * field, and a watcher shows the save button only while the length is acceptable. Saving trims the
 * text, starts IntroEditorTask with the user id and text, returns the text under "userintroedited"
 * with result code 999, and closes the screen without waiting for the task.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.IntroEditorTask

class EditIntroActivity: BaseActivity() {

    private lateinit var save:TextView
    private lateinit var cancle:ImageView
    private lateinit var introText: EditText
    private var intro: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_intro_text)
        initData()
        initView()
        initListen()
    }

    /**
     * Requires the launching intent to carry extras; with no bundle the !! throws, but a missing
     * "userintro" key only leaves intro null.
     */
    private fun initData() {
        val intent = intent
        val bundle = intent.extras
        intro = bundle!!.getString("userintro")
    }

    private fun initView() {
        save= findViewById(R.id.user_intro_edit_save)
        cancle = findViewById(R.id.user_intro_edit_close)
        introText = findViewById(R.id.intro_text)
        // A null intro leaves the field empty instead of showing the text "null".
        if (intro!= null){
            introText.setText(intro)
        }
    }

    private fun initListen() {

        introText.addTextChangedListener(object : TextWatcher{

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun afterTextChanged(s: Editable) {
            // The check uses the raw length, whitespace included, so for example 9 characters hide
            // the button and 10 to 200 show it.
            if (s.length < 10 || s.length > 200){
                save.visibility = View.INVISIBLE
            }
            else {
                save.visibility = View.VISIBLE
            }
        }
    })

        save.setOnClickListener {

            // Scans inward from both ends, where c <= ' ' counts spaces and control characters as
            // blank. For "  hi " st stops at 2 and len drops to 3, giving "hi". An empty field
            // gives len = -1, so the loop is skipped and the result is "".
            var len = introText.text!!.toString().length - 1
            var st = 0
            val enteredText = introText.text!!.toString()
            var mark = false

            // Trim leading and trailing whitespace/control characters
            while (st <= len ){
                val c = enteredText[if (mark) len else st]
                if (!mark){
                    if (c <= ' '){
                        st++
                    }else{mark = true}
                }
                else {
                    if (c<= ' '){
                        len--
                    }else{break}
                }
            }
            intro = enteredText.subSequence(st,len+1).toString()

            val map = HashMap<String,String>()
            map["id"] = UserDetailInfo.userId!!
            map["tx"] = intro.toString()
            val task = IntroEditorTask(map)
            task.execute(ServerConfig.INTRO_EDIT)
            val intent = Intent()
            intent.putExtra("userintroedited",intro)
            Log.i("変更した自己紹介",intro)
            // 999 is the result code the caller receives along with the edited text.
            setResult(999,intent)
            finish()
        }

        cancle.setOnClickListener {
            finish()
        }
    }
}

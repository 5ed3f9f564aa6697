/*
 * Lets the user type diary text; confirming stores it, opens DiaryWriteActivity with it and closes
 * this screen, while cancelling only closes the screen.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.info.savedate.DairyDetailInfo

class SaveDiaryTextActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_save_diary_text)
        initView()
        initListen()
    }

    private var dairyText: EditText? = null
    private var deal: TextView? = null
    private var cancle: TextView? = null
    private var dairyContents: CharSequence? = null
    private var dairyDetailInfo: DairyDetailInfo? = null

    private fun initView() {
        dairyDetailInfo = DairyDetailInfo()
        deal = findViewById(R.id.dairy_text_deal)
        cancle = findViewById(R.id.dairy_text_cancle)
        dairyText = findViewById(R.id.diary_text)
        // getText returns the EditText's live Editable, so reading dairyContents in the click
        // handler gives the text as typed at that moment.
        dairyContents = dairyText!!.text
    }

    private fun initListen() {
        deal!!.setOnClickListener {
            // The text is kept both on the DairyDetailInfo made in initView and in the dairyText
            // extra; finish after startActivity takes this screen off the back stack.
            dairyDetailInfo!!.setDairyText(dairyContents.toString())
            val intent = Intent(application, DiaryWriteActivity::class.java)
            intent.putExtra("dairyText", dairyContents.toString())
            startActivity(intent)
            finish()
        }
        cancle!!.setOnClickListener { finish() }
    }
}

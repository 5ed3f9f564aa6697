/*
 * Lets the user edit one of three profile texts, chosen by which string extra the launching intent
 * carries. The matching text is loaded into the editor, and the save button appears only while the
 * length is acceptable. Saving trims the text and sends it with the user id through
 * CastInfoEditTask to that field's ServerConfig endpoint. It then returns the text under a
 * field-specific key with result code 999 and finishes. The screen also builds a copyable colored
 * font tag from two spinners and renders the typed text as HTML in a preview.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.text.HtmlCompat

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.CastInfoEditTask
import jp.ne.telronor.voice.utils.LogUtils

class CastInfoEditActivity : BaseActivity(), AdapterView.OnItemSelectedListener {
    private var title: TextView? = null
    private var close: ImageView? = null
    private var save: TextView? = null
    private var editText: EditText? = null
    private var notify: TextView? = null
    private var castsituation: String? = null
    private var castvoicefeature: String? = null
    private var castintro: String? = null
    private var castintroNotify: String? = null
    private var castsituationNotify: String? = null
    private var castvoicefeatureNotify: String? = null
    private var hint: String? = null

    /**
     * Holds one of the companion codes. It stays 0 if no extra matched, in which case save only
     * finishes.
     */
    private var disPlayType: Int = 0

    private var toolbarTitle: String? = null

    private var outputTag: TextView? = null
    private var spinner_color : Spinner? = null
    private var spinner_size : Spinner? = null
    private var btnPreview: ImageButton? = null
    private var txtPreview: TextView? = null

    /**
     * Order matches the color spinner entries built in initTag, so a spinner position indexes
     * straight into this list.
     */
    val colors = listOf("#ec66c8", "#ecbd66", "#89b92e", "#2eb940", "#3abdd3", "#3a45d3", "#a03ad3", "#d33a3a")
    private var tagColorIdx: Int = 0
    /**
     * Size spinner position, 0 to 2. generateTag uses it and it plus 3 as paired indexes.
     */
    private var tagSizeIdx: Int = 0

    /**
     * initView must run first because initData writes to the views. initLisen must follow initData
     * because it reads toolbarTitle with a non-null assertion, so the intent must carry one of the
     * three extras.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cast_info_edit)
        initView()
        initData()
        initLisen()
    }

    /**
     * The spinners get fresh adapters on every resume, and the size selection is reset to the
     * middle entry. The tag and preview are then rebuilt from the current editor text.
     */
    override fun onResume() {
        super.onResume()
        initTag()
        generateTag()
        generatePreview()
    }

    /**
     * The checks run in a fixed order: voice feature first, then situation, then intro. If several
     * extras are present, only the first non-null one sets the mode. The extras bundle itself must
     * exist.
     */
    private fun initData() {
        val intent = this.intent
        castsituation = intent.extras!!.getString("castsituation")
        castvoicefeature = intent.extras!!.getString("castvoicefeature")
        castintro = intent.extras!!.getString("castintro")
        if (castvoicefeature != null) {
            disPlayType = VOICE_FEATURE_CODE
            toolbarTitle = "ログイン時間"
            editText!!.setText(castvoicefeature)
            LogUtils.d("ログイン時間")
        } else if (castsituation != null) {
            disPlayType = SITUATION_CODE
            toolbarTitle = "得意なトーク"
            editText!!.setText(castsituation)
            LogUtils.d("得意なトーク")
        } else if (castintro != null) {
            disPlayType = INTRO_CODE
            toolbarTitle = "メッセージ"
            editText!!.setText(castintro)
            LogUtils.d("自己紹介")
        }

        title!!.text = toolbarTitle

    }

    private fun initView() {
        title = findViewById(R.id.tool_bar_title)
        close = findViewById(R.id.cast_info_edit_close)
        save = findViewById(R.id.cast_info_edit_save)
        editText = findViewById(R.id.cast_info_text)
        notify = findViewById(R.id.cast_info_text_notify)
        outputTag = findViewById(R.id.txt_output_tag)
        spinner_color = findViewById(R.id.spinner_font_color)
        spinner_size = findViewById(R.id.spinner_font_size)
        btnPreview = findViewById(R.id.btn_preview)
        txtPreview = findViewById(R.id.cast_info_preview)
    }

    private fun initTag() {
        // Each entry is a Spanned string, so every color name shows in its own color inside the
        // spinner.
        val tagColor = listOf(
            HtmlCompat.fromHtml("<font color=${colors[0]}>ピンク</font>", HtmlCompat.FROM_HTML_MODE_COMPACT),
            HtmlCompat.fromHtml("<font color=${colors[1]}>オレンジ</font>", HtmlCompat.FROM_HTML_MODE_COMPACT),
            HtmlCompat.fromHtml("<font color=${colors[2]}>黄緑</font>", HtmlCompat.FROM_HTML_MODE_COMPACT),
            HtmlCompat.fromHtml("<font color=${colors[3]}>緑</font>", HtmlCompat.FROM_HTML_MODE_COMPACT),
            HtmlCompat.fromHtml("<font color=${colors[4]}>水色</font>", HtmlCompat.FROM_HTML_MODE_COMPACT),
            HtmlCompat.fromHtml("<font color=${colors[5]}>青</font>", HtmlCompat.FROM_HTML_MODE_COMPACT),
            HtmlCompat.fromHtml("<font color=${colors[6]}>紫</font>", HtmlCompat.FROM_HTML_MODE_COMPACT),
            HtmlCompat.fromHtml("<font color=${colors[7]}>赤</font>", HtmlCompat.FROM_HTML_MODE_COMPACT)
        )
        val tagSize = listOf("大", "中", "小")
        val adapter_color = ArrayAdapter(this, R.layout.cast_info_spinner_item, tagColor)
        val adapter_size = ArrayAdapter(this, android.R.layout.simple_spinner_item, tagSize)
        adapter_color.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        adapter_size.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner_color!!.adapter = adapter_color
        spinner_size!!.adapter = adapter_size
        // Position 1 is the size with no size tag.
        spinner_size!!.setSelection(1)
        spinner_color!!.onItemSelectedListener = this
        spinner_size!!.onItemSelectedListener = this
        // Tapping the generated tag copies its plain text, markup included, so it can be pasted
        // into the editor.
        outputTag!!.setOnClickListener {
            // クリップボードにテキストを設定
            val clipboard = applicationContext.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("label", outputTag!!.text)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(applicationContext, "タグをコピーしました", Toast.LENGTH_SHORT ).show()
        }
        btnPreview!!.setOnClickListener {
            generatePreview()
        }
    }

    private fun generateTag() {
        // Opening tags sit at 0 to 2 and closing tags at 3 to 5. For example, color 1 with size 2
        // gives `<font color="#ecbd66"><small>ここに文字を記入</small></font>`. Size 1 adds no size tag at
        // all.
        val tagColor = listOf("<big>", "", "<small>", "</big>", "", "</small>")
        outputTag!!.text = String.format("<font color=\"%s\">%sここに文字を記入%s</font>", colors[tagColorIdx], tagColor[tagSizeIdx], tagColor[tagSizeIdx + 3])
    }

    private fun generatePreview() {
        // Raw newlines are ignored when HTML is parsed, so they become br tags to keep the line
        // breaks in the preview.
        val str = editText!!.text.toString().replace("\n", "<br>")
        txtPreview!!.text = HtmlCompat.fromHtml(str, HtmlCompat.FROM_HTML_MODE_COMPACT)
    }

    private fun initLisen() {
        // The message is prefixed with the field name chosen in initData.
        notify!!.text = this.toolbarTitle!! + "を10文字以上2000文字以内で記入してください。"
        editText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // The length check counts untrimmed text, while save trims it. Text padded with
                // spaces can therefore pass here yet be sent shorter than 10 characters.
                if (s.length in 10..2000) {
                    save!!.visibility = View.VISIBLE
                } else {
                    save!!.visibility = View.INVISIBLE
                }
            }
        })

        close!!.setOnClickListener { finish() }

        // Each branch trims characters at or below a space, posts the id and text to its own
        // endpoint, and sets the result intent before the single finish call. When disPlayType
        // matched nothing, no result is set.
        save!!.setOnClickListener {
            if (disPlayType == SITUATION_CODE) {
                // The trimmed text is stored in the field-specific notify variable, which is then
                // used for the request, the result extra and the log.
                castsituationNotify = editText!!.text.toString().trim { it <= ' ' }
                val params = HashMap<String, String>()
                params["id"] = UserDetailInfo.userId
                params["tx"] = castsituationNotify as String
                val task = CastInfoEditTask(params)
                task.execute(ServerConfig.SITUATION_EDIT)


                val intent = Intent()
                // The caller reads the edited text from this key; each mode uses a different key.
                intent.putExtra("castsituationedited", castsituationNotify)
                // Result code 999 is shared by all three modes, so the caller tells them apart by
                // the extra key.
                setResult(999, intent)
                Log.i("変更したシチュー", castsituationNotify!!)
            }else if (disPlayType == VOICE_FEATURE_CODE) {
                castvoicefeatureNotify = editText!!.text.toString().trim { it <= ' ' }
                val params = HashMap<String, String>()
                params["id"] = UserDetailInfo.userId
                params["tx"] = castvoicefeatureNotify as String
                val task = CastInfoEditTask(params)
                task.execute(ServerConfig.VOICE_FEATURE_EDIT)


                val intent = Intent()
                intent.putExtra("castvoicefeatureedited", castvoicefeatureNotify)
                setResult(999, intent)
                Log.i("変更したログイン時間", castvoicefeatureNotify!!)
            }else if (disPlayType == INTRO_CODE) {
                castintroNotify = editText!!.text.toString().trim { it <= ' ' }
                val params = HashMap<String, String>()
                params["id"] = UserDetailInfo.userId
                params["tx"] = castintroNotify as String
                val task = CastInfoEditTask(params)
                task.execute(ServerConfig.INTRO_EDIT)

                val intent = Intent()
                intent.putExtra("castintroedited", castintroNotify)
                setResult(999, intent)
                Log.i("変更した自己紹介", castintroNotify!!)
            }
            finish()
        }
    }

    override fun onItemSelected(parent: AdapterView<*>, view: View, pos: Int, id: Long) {
        // Parents are compared by identity. Any spinner other than the color one is treated as the
        // size spinner.
        if (parent == spinner_color) {
            tagColorIdx = pos
        } else {
            tagSizeIdx = pos
        }
        // The tag text is refreshed on every selection, including the initial one the spinner
        // reports after its adapter is set.
        generateTag()
    }

    override fun onNothingSelected(parent: AdapterView<*>) {}

    companion object {

        /**
         * The three codes only need to be distinct; they select the endpoint and result key in the
         * save listener.
         */
        private var SITUATION_CODE = 1
        private var VOICE_FEATURE_CODE = 2
        private var INTRO_CODE = 3
    }

}

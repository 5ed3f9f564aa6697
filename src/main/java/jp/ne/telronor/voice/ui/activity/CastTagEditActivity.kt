/*
 * Lets the user edit up to three short tags and send them to the server. The launching intent
 * supplies the current tags, which fill three fields. A watcher on each field shows or hides the
 * save button by checking that the fields hold 1 to 4 characters. Pressing save trims the tags and
 * sends them with the user id through TagUpdataTask. When the request finishes, the screen reads
 * the task's shared status: on success it returns the edited tags to the caller, and on known
 * error codes it shows a dialog.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.ligl.android.widget.iosdialog.IOSDialog

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.TagUpdataTask
import jp.ne.telronor.voice.utils.LogUtils
import jp.ne.telronor.voice.utils.afterFinished

class CastTagEditActivity : BaseActivity() {

    //コントロール
    private var close: ImageView? = null
    private var save: TextView? = null
    var tagOneEdit: EditText? = null
    var tagTwoEdit:EditText? = null
    var tagThreeEdit:EditText? = null

    //データ用
    private var tagOne: String? = null
    private var tagTwo:String?=null
    private var tagThree:String?=null
    private var isTagOne: Boolean = false
    private var isTagTwo: Boolean = false
    private var isTagThree: Boolean = false


    //変更用タグ
    var editedTagOne: String?=null
    var editedTagTwo: String?=null
    var editedTagThree:String?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cast_tag_edit)

        initData()
        initView()
        initListen()

    }

    // 各種初期化
    private fun initData() {
        val intent = intent
        // The launching intent must carry extras or this throws. A missing key only yields null.
        tagOne = intent.extras!!.getString("casttagone")
        tagTwo = intent.extras!!.getString("casttagtwo")
        tagThree = intent.extras!!.getString("casttagthree")


    }

    // 画像や文字の初期化
    private fun initView() {

        //各種コントロール初期化
        close = findViewById(R.id.cast_tag_edit_close)
        save = findViewById(R.id.cast_tag_edit_save)
        tagOneEdit = findViewById(R.id.tag_one_edit)
        tagTwoEdit=findViewById(R.id.tag_two_edit)
        tagThreeEdit=findViewById(R.id.tag_three_edit)
        // The fields are filled before initListen attaches the watchers, so this starting text
        // never changes the save button.
        tagOneEdit!!.setText(tagOne)
        tagTwoEdit!!.setText(tagTwo)
        tagThreeEdit!!.setText(tagThree)

    }

    private fun initListen() {

        close!!.setOnClickListener {

            this@CastTagEditActivity.finish()

        }

        // Each field gets a watcher that checks the field being typed in against the other two.
        val tagNum = arrayOf(tagOneEdit!!, tagTwoEdit!!, tagThreeEdit!!)

        var ii = 0
        while (ii < tagNum.size){
            // A new variable is declared on each pass so every watcher keeps its own index.
            // Capturing ii would read 3 once the loop ends, so every watcher would check the wrong
            // fields.
            var i = ii
            tagNum[i].addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable) {
                    // This tests the raw length of the edited field, spaces included. The other
                    // two fields are trimmed before they are tested.
                    if (s.length >= 1 && s.length <= 4) {

                        // (i + 1) % 3 and (i + 2) % 3 pick the other two fields. For i = 2 they
                        // are fields 0 and 1.
                        var tag1Str = tagNum[(i + 1) % 3].text.toString()

                        var tag1StrLen = 0

                        //前後の空白文字排除
                        var ts = 0
                        var te = tag1Str.length - 1
                        var is_start = true

                        // Moves ts past leading characters at or below ' ', then moves te back
                        // past trailing ones. For "  ab " it ends with ts = 2 and te = 3, giving a
                        // length of 2. For an all-blank string, ts passes te and the length is 0.
                        while (ts <= te) {
                            var ch = if (is_start) tag1Str[ts] else tag1Str[te]     //ch は 現在チェックしてる文字

                            if ((ch <= ' ')) {
                                if (is_start) {
                                    ts++
                                } else {
                                    te--
                                }
                            } else {
                                if (is_start) {
                                    is_start = false
                                } else {
                                    break
                                }
                            }
                        }
                        tag1StrLen = tag1Str.subSequence(ts, te + 1).toString().length

                        var tag2Str = tagNum[(i + 2) % 3].text.toString()

                        var tag2StrLen = 0
                        ts = 0
                        te = tag2Str.length - 1
                        is_start = true

                        while (ts <= te) {
                            var ch = if (is_start) tag2Str[ts] else tag2Str[te]     //ch は 現在チェックしてる文字

                            if ((ch <= ' ')) {
                                if (is_start) {
                                    ts++
                                } else {
                                    te--
                                }
                            } else {
                                if (is_start) {
                                    is_start = false
                                } else {
                                    break
                                }
                            }
                        }
                        tag2StrLen = tag2Str.subSequence(ts, te + 1).toString().length

                        // Save appears only when both other fields, after trimming, hold 1 to 4
                        // characters. Otherwise the current visibility is left as it is.
                        if (tag1StrLen > 0 && tag1StrLen < 5) {

                            if (tag2StrLen > 0 && tag2StrLen < 5) {
                                save!!.visibility = View.VISIBLE

                            }
                        }

                    } else {
                        // An empty edited field, or one longer than 4 characters, always hides
                        // save, whatever the other fields hold.
                        save!!.visibility = View.INVISIBLE
                    }


                }
            })
            ii++
        }


        // Fields two and three get a second watcher that can only hide save. It runs alongside the
        // watcher added in the loop.
        tagTwoEdit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {

                if (s.length >= 1 && s.length <= 4) {

                } else {
                    save!!.visibility = View.INVISIBLE

                }

            }
        })

        tagThreeEdit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {

                if (s.length >= 1 && s.length <= 4) {

                } else {
                    save!!.visibility = View.INVISIBLE

                }

            }
        })

        save!!.setOnClickListener {
            //editedTagは変更後のタグ、tagXは変更前のタグ
            //前後の空白文字排除
            editedTagOne = tagOneEdit!!.text.toString().trim { it <= ' ' }

            editedTagTwo = tagTwoEdit!!.text.toString().trim { it <= ' ' }

            editedTagThree = tagThreeEdit!!.text.toString().trim { it <= ' ' }

            val requestParam = HashMap<String, String?>()
            requestParam["id"] = UserDetailInfo.userId
            requestParam["tag1"] = editedTagOne
            requestParam["tag2"] = editedTagTwo
            requestParam["tag3"] = editedTagThree
            // The map carries the user id and the three trimmed tags. It is sent to the tag edit
            // endpoint from ServerConfig.
            val task = TagUpdataTask(requestParam as Map<String, String>)
            task.execute(ServerConfig.TAG_EDIT)


            // The status is read once the request has finished. A code not listed below shows
            // nothing and leaves the screen open.
            task.afterFinished {
                // TagUpdataTask.status is shared across the class, not kept per task, so it holds
                // whatever the latest finished request stored.
                if (TagUpdataTask.status == 100) {
                    LogUtils.d("実行")

                    //タグ編集の値を変更する
                    val intent = Intent()
                    intent.putExtra("casttagoneedited", editedTagOne)
                    intent.putExtra("casttagtwoedited", editedTagTwo)
                    intent.putExtra("casttagthreeedited", editedTagThree)

                    // Result code 999 tells the caller to read the three edited tags from the
                    // intent.
                    setResult(999, intent)

                    finish()
                } else if (TagUpdataTask.status == 85) {
                    IOSDialog.Builder(this@CastTagEditActivity)
                            .setTitle(R.string.alert_title)
                            .setMessage(R.string.not_exist)
                            .setPositiveButton(R.string.server_alert_confirm, { dialog, which -> }
                            )
                            .show()
                } else if (TagUpdataTask.status == 500) {
                    IOSDialog.Builder(this@CastTagEditActivity)
                            .setTitle(R.string.alert_title)
                            .setMessage(R.string.server_alert_e52)
                            .setPositiveButton(R.string.server_alert_confirm, { dialog, which -> }
                            )
                            .show()
                } else if (TagUpdataTask.status == 502) {
                    IOSDialog.Builder(this@CastTagEditActivity)
                            .setTitle(R.string.alert_title)
                            .setMessage(R.string.server_alert_e51)
                            .setPositiveButton(R.string.server_alert_confirm, { dialog, which -> }
                            )
                            .show()
                } else if (TagUpdataTask.status == 503) {
                    IOSDialog.Builder(this@CastTagEditActivity)
                            .setTitle(R.string.alert_title)
                            .setMessage(R.string.server_alert_e50)
                            .setPositiveButton(R.string.server_alert_confirm, { dialog, which -> }
                            )
                            .show()
                } else if (TagUpdataTask.status == 81) {
                    IOSDialog.Builder(this@CastTagEditActivity)
                            .setTitle(R.string.alert_title)
                            .setMessage(R.string.tag_error)
                            .setPositiveButton(R.string.server_alert_confirm, { dialog, which -> }
                            )
                            .show()
                }


            }


        }
    }


}

/*
 * Lets a cast edit nine short profile answers and a debut date, posts them to the server, and
 * hands the saved profile back to the calling screen. onCreate gathers the nine EditText views and
 * the nine question label ids in the order given by Question.idx, wires the close, save and date
 * buttons, and fills the fields from the "DetailProfile" extra through setCurrentProfile. Text
 * watchers are attached only after that fill, so loading the profile does not count as an edit.
 * Saving checks answer lengths, then runs SaveProfileDetail to post JSON off the main thread; its
 * onPostExecute either alerts on failure or returns the edited values with RESULT_OK and finishes.
 * The save button starts invisible and afterTextChanged reveals it, and the close button reads
 * that visibility to decide whether to confirm leaving.
 */
package jp.ne.telronor.voice.ui.activity

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.utils.DiaryUtil
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

// キャスト詳細プロフィール編集画面
class CastDetailProfileEditActivity : BaseActivity(), TextWatcher {
  private val TAG: String = "CastDetailProfileEdit"
  /**
   * Position i holds the field for Question with idx i, so edit_q1 must stay first.
   */
  val editViewList: MutableList<EditText> = mutableListOf()
  var jobStartBtn: TextView? = null
  var saveBtn: TextView? = null
  /**
   * Stays null until setCurrentProfile runs; afterTextChanged compares against it by the same
   * index to decide whether anything changed.
   */
  var answerList: MutableList<String>? = null
  /**
   * An empty value means no date. A picked date is stored as year-month-day without zero padding
   * and is sent as "debut".
   */
  var jobStartDate: String? = ""
  /**
   * Label view ids in the same order as editViewList, used to build the over-length alert.
   */
  val questionList: MutableList<Int> = mutableListOf()

  /**
   * idx indexes both lists, and param is the key used in the incoming JSON, the POST body and the
   * returned JSON alike.
   */
  enum class Question(val idx: Int, val param: String) {
    Birthday(0, "birthday"),
    Talk(1, "talk"),
    Personality(2, "personality"),
    Boom(3, "boom"),
    Anime(4, "anime"),
    Happy_word(5, "happy_word"),
    Weak_point(6, "weak_point"),
    Charming_point(7, "charming_point"),
    Abstract_me(8, "abstract_me")
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_cast_detail_profile_edit)

    // 各editViewリスト表示
    editViewList.add(findViewById<EditText>(R.id.edit_q1))
    editViewList.add(findViewById<EditText>(R.id.edit_q2))
    editViewList.add(findViewById<EditText>(R.id.edit_q3))
    editViewList.add(findViewById<EditText>(R.id.edit_q4))
    editViewList.add(findViewById<EditText>(R.id.edit_q5))
    editViewList.add(findViewById<EditText>(R.id.edit_q6))
    editViewList.add(findViewById<EditText>(R.id.edit_q7))
    editViewList.add(findViewById<EditText>(R.id.edit_q8))
    editViewList.add(findViewById<EditText>(R.id.edit_q9))

    // 開始日ボタン
    jobStartBtn = findViewById<TextView>(R.id.edit_job_start)

    questionList.add(R.id.q1)
    questionList.add(R.id.q2)
    questionList.add(R.id.q3)
    questionList.add(R.id.q4)
    questionList.add(R.id.q5)
    questionList.add(R.id.q6)
    questionList.add(R.id.q7)
    questionList.add(R.id.q8)
    questionList.add(R.id.q9)


    //xボタンを押下した時
      val xBtn = findViewById<ImageView>(R.id.cast_detail_profile_edit_close)
      xBtn.setOnClickListener(object : View.OnClickListener {
          override fun onClick(v: View) {
            // The save button's visibility doubles as the unsaved-changes flag: invisible closes
            // at once, visible asks first.
            if (saveBtn!!.visibility == View.INVISIBLE) {
              finish()
            } else {
              DiaryUtil.showBackAlertDialog(this@CastDetailProfileEditActivity)
            }
          }
      })

    // 保存ボタン
    saveBtn = findViewById<TextView>(R.id.cast_detail_profile_edit_save)
    saveBtn!!.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        // 回答が13文字を超えている場合アラートを表示
        for (question in Question.values()) {
          // The first answer longer than 13 characters stops the save, and the alert names it by
          // number, so idx 0 is reported as question 1.
          if (editViewList[question.idx].text.length > 13) {
            AlertDialog.Builder(this@CastDetailProfileEditActivity)
              .setTitle("")
              .setMessage(
                String.format(
                  "質問%s\nの回答を13文字以下にしてください。",
                  question.idx + 1,
                  findViewById<TextView>(questionList[question.idx]).text
                )
              )
              .setPositiveButton("OK", null)
              .show()
            // Leaves the click handler without sending anything.
            return
          }
        }
        var postData = mutableMapOf<String, Any?>()
        postData["cast_id"] = UserDetailInfo.userId

        for (question in Question.values()) {
          postData[question.param] = editViewList[question.idx].text.toString()
        }
        // Stays "" when no date was chosen or loaded.
        postData["debut"] = jobStartDate as Any

        // The URL becomes params[0] in doInBackground.
        SaveProfileDetail(postData).execute(ServerConfig.DETAIL_PROFILE_URL)
      }
    })

    // 保存ボタンを非表示にする
    saveBtn!!.setVisibility(View.INVISIBLE)

    // 開始日ボタン
    jobStartBtn!!.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        // Opens the picker on today's date in Japan time.
        val calendar: Calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPANESE)
        val year = calendar[Calendar.YEAR]
        val month = calendar[Calendar.MONTH]
        val day = calendar[Calendar.DAY_OF_MONTH]
        
        // The picker's month is zero-based, so month 2 is shown as 3月.
        val listener = DatePickerDialog.OnDateSetListener { view, year, month, day ->
          jobStartBtn!!.text = String.format("%d年%d月%d日", year, month + 1, day)
          jobStartDate = String.format("%d-%d-%d", year, month + 1, day)
        }

        val datePickerDialog = DatePickerDialog(this@CastDetailProfileEditActivity, listener, year, month, day)
        datePickerDialog.show()
      }
    })

    // 現在のプロフィールを読み込み表示する
    setCurrentProfile()

    // 各EditViewへの変更チェック
    for (text in editViewList) {
      text.addTextChangedListener(this)
    }
    // 開始日ボタンへの変更チェック
    jobStartBtn!!.addTextChangedListener(this)

  }

  override fun onResume() {
    super.onResume()
  }

  // 現在のプロフィールを読み込み表示
  private fun setCurrentProfile() {
    // setCurrentProfile expects the caller to pass the profile JSON under this key.
    var profile = JSONObject(intent.getStringExtra("DetailProfile"))
    answerList = mutableListOf()
    try {
      // getBoolean throws JSONException when "result" holds an object, and that catch is the path
      // that loads saved answers. A false result clears every field instead.
      if (!profile.getBoolean("result")) {
        for (question in Question.values()) {
          editViewList[question.idx].text = SpannableStringBuilder("")
          answerList!!.add("")
        }
        jobStartBtn!!.text = ""
      }
    } catch (e: JSONException) {
      var jsonResult: JSONObject = profile.getJSONObject("result")
      for (question in Question.values()) {
        var param: String = jsonResult.getString(question.param)
        // A JSON null read through getString comes back as the text "null", which is shown as an
        // empty field.
        if (param == "null") {
          param = ""
        }
        editViewList[question.idx].text = SpannableStringBuilder(param)
        answerList!!.add(param)
      }
      jobStartBtn!!.text = jsonResult.getString("debut")

      // "0000-00-00" is the marker for no debut date.
      if (jobStartBtn!!.text == "0000-00-00") {
        jobStartBtn!!.text = ""
      } else {
        try {
          // 開始日を xx-xx-xx から分解する
          val delimited: List<String> = jobStartBtn!!.text?.split("-")?.map { it.trim() } ?: listOf()
          jobStartBtn!!.text = String.format("%s年%s月%s日", delimited[0], delimited[1], delimited[2])
          // Keeps the loaded date, so saving without opening the picker sends the same debut
          // again.
          jobStartDate = String.format("%s-%s-%s", delimited[0], delimited[1], delimited[2])
        } catch (e: Exception) {
          jobStartBtn!!.text = ""
        }
      }
    }
  }

  // プロフィール編集のPOST処理
  private inner class SaveProfileDetail(private var postData: JSONObject? = null) : AsyncTask<String, Void, Void?>() {

    /**
     * Written on the background thread and read in onPostExecute; 1 means the server answered HTTP
     * 200.
     */
    private var state = 0

    /**
     * Converts the map into JSON. A null map leaves postData null, and then no request body is
     * written.
     */
    constructor(postData: Map<String, Any?>?) : this() {
      if (postData != null) {
        this@SaveProfileDetail.postData = JSONObject(postData)
      }
    }

    override fun doInBackground(vararg params: String?): Void? {
      try {
        var url: URL? = null
        try {
          url = URL(params[0])
        } catch (e: MalformedURLException) {
          e.printStackTrace()
        }
        val con: HttpURLConnection = url!!.openConnection() as HttpURLConnection
        con.setDoInput(true)
        con.setDoOutput(true)
        con.setRequestMethod("POST")
        if (postData != null) {
          // The body is the JSON text of postData.
          val os = OutputStreamWriter(con.getOutputStream())
          os.write(postData.toString())
          os.flush()
        }

        // Sends the request and waits for the server's status.
        val status: Int = con.getResponseCode()

        if ( status != HttpURLConnection.HTTP_OK ) {
          Log.i(TAG, "status登録レスポンス" + status)
        } else {
          state = 1
        }
      } catch (e: ProtocolException) {
        e.printStackTrace()
      } catch (e: IOException) {
        e.printStackTrace()
      } catch (e: JSONException) {
        e.printStackTrace()
      }
      return null
    }

    /**
     * Runs on the main thread, so it can read the fields and show dialogs.
     */
    override fun onPostExecute(unused: Void?) {
      if (state != 1) {
        AlertDialog.Builder(this@CastDetailProfileEditActivity)
          .setTitle("")
          .setMessage("保存に失敗しました。")
          .setPositiveButton("OK", null)
          .show()
        return
      }
      var jsonResult: JSONObject = JSONObject()
      // Rebuilds the profile from the fields' current text rather than from the server's reply.
      for (question in Question.values()) {
        jsonResult.put(question.param, editViewList[question.idx].text.toString())
      }
      // An empty date becomes "0000-00-00", the same marker setCurrentProfile turns back into a
      // blank button.
      jsonResult.put("debut", if (jobStartDate == "") "0000-00-00" else jobStartDate)

      var jsonProfile: JSONObject = JSONObject()
      // Nests the values under "result", the shape setCurrentProfile reads through its
      // JSONException branch.
      jsonProfile.put("result", jsonResult)

      val intent = Intent()
      intent.putExtra("DetailProfile", jsonProfile.toString())

      setResult(Activity.RESULT_OK, intent)
      finish()
    }
  }

  // editViewが変更された場合保存ボタン表示
  override fun afterTextChanged(s: Editable?) {
    // editViewの内容が変更された場合処理
    for (question in Question.values()) {
      val qa = editViewList[question.idx].text
      if (!qa.equals(answerList!![question.idx])) {
        saveBtn!!.visibility = View.VISIBLE
        return
      }
    }
    // 日付(開始日)が変更された場合処理
    if (jobStartBtn!!.text != answerList!![9]) {
      saveBtn!!.visibility = View.VISIBLE
    }
  }

  /**
   * Required by TextWatcher; only afterTextChanged does any work.
   */
  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

  }
  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

  }
}

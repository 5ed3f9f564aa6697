/*
 * Lets the user edit a cast name, checks its length as it is typed, sends it to the server and
 * hands the accepted name back to the calling screen. onCreate runs initData, initView and
 * initListen in that order, because initView fills the field from the castName that initData
 * reads, and initListen needs the views that initView finds. Saving trims the text, starts a
 * NameEditorTask with the user id and the name, shows a progress dialog, and then acts on the
 * task's static status once it finishes. The close button finishes the screen without a result.
 */
package jp.ne.telronor.voice.ui.activity

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.ligl.android.widget.iosdialog.IOSDialog

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.NameEditorTask
import jp.ne.telronor.voice.utils.LogUtils
import jp.ne.telronor.voice.utils.AlertUtil
import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.utils.afterFinished

import java.util.HashMap

class CastNameEditorActivity:BaseActivity() {
    private var castNameEdit:EditText? = null
    private var saveCastName: TextView? = null
    private var editorClose: ImageView? = null
    private var checkResult: TextView? = null
    /**
     * Name passed in under the "castname" extra; when it is null the field starts empty.
     */
    private var castName: String? = null
    /**
     * Trimmed text sent to the server and later returned to the caller.
     */
    private var editedName: String? = null


    override fun onCreate(savedInstanceState :Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cast_name_editor)
        initData()
        initView()
        initListen()

    }

    private fun initListen(){
        // Tapping the field shows the save button even before any length check has run.
        castNameEdit!!.setOnClickListener {
            saveCastName!!.visibility = View.VISIBLE
        }

        castNameEdit!!.addTextChangedListener(object : TextWatcher //TextChanged listener
        {
            override fun beforeTextChanged( cs: CharSequence,start :Int,count :Int,after :Int) {}

            override fun onTextChanged( cs: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged( edt: Editable) {
                // Accepts 2 to 8 characters inclusive, counted on the untrimmed text: "ab" shows
                // save, while one character or nine hide it and show the error. Save becomes
                // INVISIBLE and keeps its space, while the error row is GONE whenever the length
                // is valid.
                if (edt.length >= 2 && edt.length <= 8)
                {
                    saveCastName!!.visibility = View.VISIBLE
                    checkResult!!.visibility = View.GONE
                }
                else
                {
                    checkResult!!.text = "正しく入力されません。"
                    checkResult!!.setTextColor(resources.getColor(R.color.md_edittext_error))
                    checkResult!!.visibility = View.VISIBLE
                    saveCastName!!.visibility = View.INVISIBLE
                }
            }
        })

        saveCastName!!.setOnClickListener {

           // The trim predicate it <= ' ' drops leading and trailing spaces and control
           // characters.
           editedName = castNameEdit!!.text.toString().trim { it <= ' ' }
            val params = HashMap<String,String>()
            // Sends id from UserDetailInfo.userId and tx as the trimmed name.
            params["id"] = UserDetailInfo.userId
            params["tx"] = editedName!!
            val task = NameEditorTask(params)
            task.execute(ServerConfig.NAME_EDIT)
            val mProgressDialog = ProgressDialog(this)
            mProgressDialog.setTitle("きゃらデン")
            mProgressDialog.setMessage("送信中...")
            // Non-cancelable, so the user cannot dismiss it; only the afterFinished block closes
            // it.
            mProgressDialog.setCancelable(false)
            mProgressDialog.show()
            // NameEditorTask.status is read once the task has finished; the value 80 shows the
            // not_exist dialog.
            task.afterFinished {
                mProgressDialog.dismiss()
                //送信失敗の通知ダイアログ表示
                if (NameEditorTask.status == 80)
                {
                    IOSDialog.Builder(this)
                        .setTitle(R.string.alert_title)
                        .setMessage(R.string.not_exist)
                        .setPositiveButton(R.string.server_alert_confirm) { dialog, which -> }.show()
                    return@afterFinished
                } else if (NameEditorTask.status != Flags.Status.Success.value) {
                    AlertUtil.showBadStatusAlert(this, NameEditorTask.status).show()
                    return@afterFinished
                }
                LogUtils.d("実行")
                // The caller receives result code 999 and the trimmed name under "castnameedited",
                // once the server has accepted it.
                val data = Intent()
                data.putExtra("castnameedited",editedName)
                Log.i("変更した名前",editedName)
                setResult(999,data)
                finish()
            }
        }

        // Finishing here skips setResult, so the caller gets no name and not the 999 code.
        editorClose!!.setOnClickListener {
            LogUtils.d("クローズ")
            finish()
        }
    }

    private fun initData(){
        val data = intent
        // extras!! throws if the activity is started with no extras at all; a missing "castname"
        // key only leaves castName null.
        castName = data.extras!!.getString("castname")
    }
    private fun initView(){
        castNameEdit = findViewById(R.id.cast_name_edit)
        if (castName != null)
        {
            castNameEdit!!.setText(castName)
        }
        saveCastName = findViewById(R.id.cast_name_edit_save)
        editorClose = findViewById(R.id.cast_name_edit_close)
        checkResult = findViewById(R.id.cast_name_edit_check_result)

    }




}

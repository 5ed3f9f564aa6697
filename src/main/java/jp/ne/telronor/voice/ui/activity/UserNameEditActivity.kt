/*
 * Lets the user edit their name and send it to the server. onCreate reads the current name from
 * the intent, binds the views and then attaches listeners, and that order matters because the
 * listeners dereference the views with !!. Saving runs a NameEditorTask behind a progress dialog
 * that cannot be cancelled, and the screen closes with the edited name only when the task's status
 * is success.
 */
package jp.ne.telronor.voice.ui.activity

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.NameEditorTask
import jp.ne.telronor.voice.utils.LogUtils
import jp.ne.telronor.voice.utils.AlertUtil
import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.utils.afterFinished

/**
 * ユーザー名編集Activityです。
 */
class UserNameEditActivity : AppCompatActivity() {

    /**
     * Name passed in under the "username" extra, or null if that extra is absent.
     */
    private var userName: String? = null
    private var editedName: String? = null

    private var userNameEdit: EditText? = null
    private var saveuserName: TextView? = null
    private var editorClose: ImageView? = null
    private var checkResult: TextView? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_name_edit)
        initData()
        initView()
        initListen()

    }

    private fun initListen() {

        // 入力文字数が2〜8文字の時のみ保存ボタンを表示します。
        userNameEdit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {

                // Length is measured before trimming: "ab" shows the save button, while "a" or
                // nine characters hide it and show the error text.
                if (s.length >= 2 && s.length <= 8) {
                    saveuserName!!.visibility = View.VISIBLE
                    checkResult!!.visibility = View.GONE
                } else {
                    checkResult!!.text = "正しく入力されません。"
                    checkResult!!.setTextColor(resources.getColor(R.color.md_edittext_error))
                    checkResult!!.visibility = View.VISIBLE
                    saveuserName!!.visibility = View.INVISIBLE

                }
            }
        })

        // 変更後のユーザー名をサーバへ送信します。
        saveuserName!!.setOnClickListener {

            // Trimming drops leading and trailing characters whose code is at or below the space
            // character, so "  太郎 " is sent as "太郎".
            editedName = userNameEdit!!.getText().toString().trim { it <= ' ' }

            // The request carries the user id under "id" and the new name under "tx".
            val map = HashMap<String, String>()
            map.put("id", UserDetailInfo.userId)
            map.put("tx", editedName!!)

            // サーバーへ送信
            val taskForNameEdit = NameEditorTask(map)
            taskForNameEdit.execute(ServerConfig.NAME_EDIT)

            val dialog = ProgressDialog(this@UserNameEditActivity)
            dialog.setTitle("きゃらデン")
            dialog.setMessage("送信中...")
            dialog.setCancelable(false)
            dialog.show()

            // The dialog is dismissed first, so it is gone before either the error alert or
            // finish.
            taskForNameEdit.afterFinished {
                dialog.dismiss()
                // On any status other than success, the alert is shown and the screen stays open
                // so the user can try again.
                if (NameEditorTask.status != Flags.Status.Success.value) {
                    AlertUtil.showBadStatusAlert(this, NameEditorTask.status).show()
                    return@afterFinished
                }

                // 変更後の名前をインテントに格納し転送
                val intent = Intent()
                intent.putExtra("usernameedited", editedName)
                // The trimmed name goes back under "usernameedited" with result code 999, once the
                // server has accepted it.
                setResult(999, intent)
                finish()
            }
        }

        // 本画面を閉じます。
        editorClose!!.setOnClickListener {
            LogUtils.d("クローズ")
            finish()
        }
    }

    // データ受け取り
    private fun initData() {
        val intent = intent
        // Callers must pass extras; if there are none, !! throws.
        val bundle = intent.extras!!
        userName = bundle.getString("username")
    }

    private fun initView() {
        userNameEdit = findViewById<EditText>(R.id.user_name_edit)

        // setText runs before initListen adds the watcher, so the initial name does not trigger
        // the length check and the save button keeps its layout visibility.
        if (userName != null) {
            userNameEdit!!.setText(userName)
        }

        saveuserName = findViewById<TextView>(R.id.user_name_edit_save)
        editorClose = findViewById<ImageView>(R.id.user_name_edit_close)
        checkResult = findViewById<TextView>(R.id.user_name_edit_check_result)
    }
}

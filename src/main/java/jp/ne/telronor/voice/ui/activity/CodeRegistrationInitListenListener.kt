/*
 * Shows a fixed message with a single OK button whose listener finishes the owning activity. The
 * entered code is not read here.
 */
package jp.ne.telronor.voice.ui.activity

import android.app.AlertDialog
import android.view.View

internal class CodeRegistrationInitListenListener(internal val activity: CodeRegistrationActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        AlertDialog.Builder(activity)
                .setMessage("メールアドレスを確認しました")
                .setPositiveButton("OK", CodeRegistrationAlertOkListener(this))
                .show()
    }
}

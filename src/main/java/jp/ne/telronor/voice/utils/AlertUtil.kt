/*
 * Builds alert dialogs in static companion functions and returns them unshown, so callers must
 * call show(). showAlert makes a non-cancelable platform dialog with one OK button, and
 * showBadStatusAlert picks a message by status code for an IOSDialog builder.
 */
package jp.ne.telronor.voice.utils

import android.app.AlertDialog
import android.content.Context

import androidx.fragment.app.DialogFragment

import com.ligl.android.widget.iosdialog.IOSDialog

import jp.ne.telronor.voice.R

// Alert表示用のStaticなutility classです。
class AlertUtil : DialogFragment() {
    companion object {
        fun showAlert(context: Context, title: String, message: String, handler: (() -> Unit)? = null): AlertDialog {
            val alertDialogBuilder = AlertDialog.Builder(context)
            alertDialogBuilder.setTitle(title)
            alertDialogBuilder.setCancelable(false)
            alertDialogBuilder.setMessage(message)
            // The dialog is dismissed before the optional handler runs; with no handler, OK only
            // closes it.
            alertDialogBuilder.setPositiveButton(R.string.alert_ok) { dialog, _ ->
                dialog.dismiss()
                handler?.invoke()
            }
            return alertDialogBuilder.create()
        }

            fun showBadStatusAlert(context: Context, status: Int): IOSDialog.Builder {
            // Statuses other than 502, 503, 500 and 85 keep the generic server_error text; 404,
            // for example, shows server_error.
            var message = R.string.server_error
            when (status) {
                502 -> message = R.string.server_alert_e51
                503 -> message = R.string.server_alert_e50
                500 -> message = R.string.server_alert_e52
                85  -> message = R.string.not_exist
            }
            val alertDialogBuilder = IOSDialog.Builder(context)
                    .setTitle(R.string.alert_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.server_alert_confirm,{ dialog, _ ->
                    })
            return alertDialogBuilder
        }

    }
}

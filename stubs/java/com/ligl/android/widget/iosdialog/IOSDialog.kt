// Stand-in for the IOSDialog library (com.ligl.android.widget.iosdialog, not served by Maven
// Central): an alert with title, message and up to two buttons, built on android.app.AlertDialog.
package com.ligl.android.widget.iosdialog

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

class IOSDialog(context: Context) : AlertDialog(context) {

    /** Takes a nullable context, as callers pass Fragment.activity (a Java platform type in the library). */
    class Builder(context: Context?) {
        private val context: Context = context!!
        private var title: CharSequence? = null
        private var message: CharSequence? = null
        private var positiveText: CharSequence? = null
        private var positiveListener: DialogInterface.OnClickListener? = null
        private var negativeText: CharSequence? = null
        private var negativeListener: DialogInterface.OnClickListener? = null
        private var cancelable = true

        fun setTitle(title: CharSequence?) = apply { this.title = title }
        fun setTitle(titleId: Int) = setTitle(context.getText(titleId))
        fun setMessage(message: CharSequence?) = apply { this.message = message }
        fun setMessage(messageId: Int) = setMessage(context.getText(messageId))
        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

        fun setPositiveButton(text: CharSequence?, listener: DialogInterface.OnClickListener?) = apply {
            positiveText = text
            positiveListener = listener
        }

        fun setPositiveButton(textId: Int, listener: DialogInterface.OnClickListener?) =
            setPositiveButton(context.getText(textId), listener)

        fun setNegativeButton(text: CharSequence?, listener: DialogInterface.OnClickListener?) = apply {
            negativeText = text
            negativeListener = listener
        }

        fun setNegativeButton(textId: Int, listener: DialogInterface.OnClickListener?) =
            setNegativeButton(context.getText(textId), listener)

        /** Buttons report DialogInterface.BUTTON_POSITIVE / BUTTON_NEGATIVE and close the dialog. */
        fun create(): IOSDialog {
            val dialog = IOSDialog(context)
            dialog.setTitle(title)
            dialog.setMessage(message)
            positiveText?.let { dialog.setButton(DialogInterface.BUTTON_POSITIVE, it, positiveListener) }
            negativeText?.let { dialog.setButton(DialogInterface.BUTTON_NEGATIVE, it, negativeListener) }
            dialog.setCancelable(cancelable)
            return dialog
        }

        fun show(): IOSDialog = create().also { it.show() }
    }
}

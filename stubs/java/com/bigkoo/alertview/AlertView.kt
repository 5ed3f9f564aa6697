// Stand-in for the AlertView library (com.bigkoo.alertview, not served by Maven Central): an
// alert or action sheet built on android.app.AlertDialog. Buttons report their position to the
// OnItemClickListener: destructive buttons first, then the others, from 0; cancel is -1.
package com.bigkoo.alertview

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper

class AlertView(
    private val title: String?,
    private val msg: String?,
    private val cancel: String?,
    destructive: Array<String>?,
    others: Array<String>?,
    private val context: Context?,
    private val style: Style,
    private val onItemClickListener: OnItemClickListener?
) {
    enum class Style { ActionSheet, Alert }

    private val buttons = (destructive ?: emptyArray()) + (others ?: emptyArray())

    /** Built and shown on the main thread, as callers may call this from a background task. */
    fun show() {
        val context = context ?: return
        Handler(Looper.getMainLooper()).post {
            val builder = AlertDialog.Builder(context).setTitle(title)
            if (style == Style.ActionSheet || buttons.size > 2) {
                if (msg != null) builder.setTitle(if (title == null) msg else "$title\n$msg")
                builder.setItems(buttons) { _, which -> onItemClickListener?.onItemClick(this, which) }
            } else {
                builder.setMessage(msg)
                buttons.getOrNull(0)?.let { builder.setPositiveButton(it) { _, _ -> onItemClickListener?.onItemClick(this, 0) } }
                buttons.getOrNull(1)?.let { builder.setNeutralButton(it) { _, _ -> onItemClickListener?.onItemClick(this, 1) } }
            }
            cancel?.let { builder.setNegativeButton(it) { _, _ -> onItemClickListener?.onItemClick(this, CANCELPOSITION) } }
            builder.show()
        }
    }

    companion object {
        const val CANCELPOSITION = -1
    }
}

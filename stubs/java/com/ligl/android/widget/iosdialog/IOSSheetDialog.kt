// Stand-in for the IOSDialog library's action sheet (com.ligl.android.widget.iosdialog, not
// served by Maven Central): a title, one row per item and a cancel row, built on
// android.app.Dialog. Tapping an item reports its index and closes the sheet.
package com.ligl.android.widget.iosdialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

class IOSSheetDialog(context: Context) : Dialog(context) {

    class SheetItem(val name: String, val color: Int) {
        companion object {
            const val BLUE = 0xFF037BFF.toInt()
            const val RED = 0xFFFD4A2E.toInt()
        }
    }

    class Builder(private val context: Context) {
        private var title: CharSequence? = null
        private var items: List<SheetItem> = emptyList()
        private var listener: DialogInterface.OnClickListener? = null

        fun setTitle(title: CharSequence?) = apply { this.title = title }
        fun setTitle(titleId: Int) = setTitle(context.getText(titleId))

        fun setData(items: List<SheetItem>, listener: DialogInterface.OnClickListener?) = apply {
            this.items = items
            this.listener = listener
        }

        fun setData(items: Array<SheetItem>, listener: DialogInterface.OnClickListener?) =
            setData(items.toList(), listener)

        fun create(): IOSSheetDialog {
            val dialog = IOSSheetDialog(context)
            val pad = (12 * context.resources.displayMetrics.density).toInt()
            val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            fun row(text: CharSequence, color: Int, size: Float) = TextView(context).apply {
                this.text = text
                setTextColor(color)
                textSize = size
                gravity = Gravity.CENTER
                setPadding(pad, pad, pad, pad)
                root.addView(this)
            }
            title?.let { row(it, Color.GRAY, 13f) }
            items.forEachIndexed { index, item ->
                row(item.name, item.color, 18f).setOnClickListener {
                    listener?.onClick(dialog, index)
                    dialog.dismiss()
                }
            }
            row(context.getText(android.R.string.cancel), SheetItem.BLUE, 18f).setOnClickListener { dialog.cancel() }
            dialog.setContentView(root)
            dialog.window?.setGravity(Gravity.BOTTOM)
            return dialog
        }

        fun show(): IOSSheetDialog = create().also { it.show() }
    }
}

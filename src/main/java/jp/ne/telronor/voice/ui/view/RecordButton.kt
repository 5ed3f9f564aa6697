/*
 * Adds no behaviour to AppCompatButton; the nested interface hands over a finished take as its
 * length in seconds and a file path that may be null.
 */
package jp.ne.telronor.voice.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/**
 * Record button; screens that take a finished recording implement its listener.
 */
class RecordButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatButton(context, attrs) {

    interface AudioFinishRecordListener {
        fun onFinishRecord(seconds: Float, filePath: String?)
    }
}

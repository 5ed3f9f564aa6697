/*
 * Reads a whole file at a path into memory and returns its Base64 text with Android's default
 * flags (0), which insert line breaks.
 */
package jp.ne.telronor.voice.utils

import android.util.Base64

import java.io.File
import java.io.FileInputStream

object Base64encode {
    fun encodeBase64File(path: String):String{
        val file = File(path)
        val inputstream = FileInputStream(file)
        val buffer = ByteArray(file.length().toInt())
        inputstream.read(buffer)
        inputstream.close()
        val encodedString = Base64.encodeToString(buffer,0)
        return encodedString
    }
}

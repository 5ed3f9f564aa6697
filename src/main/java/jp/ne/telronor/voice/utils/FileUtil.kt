/*
 * Deletes a file or a whole directory tree, children before their parent, and returns false at the
 * first delete that fails.
 */
package jp.ne.telronor.voice.utils

import java.io.File

object FileUtil {

    fun deleteDir(dir: File): Boolean {
        if (dir.isDirectory) {
            val children = dir.list()
            for (i in children.indices) {
                val success = deleteDir(File(dir, children[i]))
                if (!success) {
                    return false
                }
            }
        }
        return dir.delete()
    }

}

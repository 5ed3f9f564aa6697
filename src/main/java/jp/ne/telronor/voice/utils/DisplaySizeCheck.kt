/*
 * Holds one helper that asks the activity's default display for its real size and returns it in a
 * new Point.
 */
package jp.ne.telronor.voice.utils

import android.app.Activity
import android.graphics.Point

object DisplaySizeCheck {

    /**
     * Full size of the display in pixels, system bars included.
     */
    fun getRealSize(activity: Activity): Point {
        val size = Point()
        activity.windowManager.defaultDisplay.getRealSize(size)
        return size
    }
}

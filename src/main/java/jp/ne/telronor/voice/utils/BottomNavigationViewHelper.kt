/*
 * Turns off the shifting animation on every item of a BottomNavigationView and unchecks each one
 * through restricted-API setters. It assumes child 0 is the menu view and its children are item
 * views; otherwise the casts throw.
 */
package jp.ne.telronor.voice.utils

import android.annotation.SuppressLint

import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView

object BottomNavigationViewHelper {

    @SuppressLint("RestrictedApi")
    fun disableShiftMode(view: BottomNavigationView) {
        val menuView = view.getChildAt(0) as BottomNavigationMenuView
        (0 until menuView.childCount).forEach {
            val item = menuView.getChildAt(it) as BottomNavigationItemView
            item.setShifting(false)
            item.setChecked(false)
            item.labelFor
        }
    }
}

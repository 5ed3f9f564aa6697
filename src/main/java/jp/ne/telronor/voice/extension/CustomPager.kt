/*
 * Adds no behaviour to ViewPager; the two constructors let it be built in code or inflated from a
 * layout.
 */
package jp.ne.telronor.voice.extension

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager used for the cast profile image pages.
 */
class CustomPager : ViewPager {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}

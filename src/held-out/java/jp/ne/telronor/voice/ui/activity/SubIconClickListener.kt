/*
 * Keeps the page indicator and the pager in step: tapping an indicator dot selects that dot and
 * scrolls the pager, with animation, to the same position.
 */
package jp.ne.telronor.voice.ui.activity

import com.rd.PageIndicatorView
import com.rd.draw.controller.DrawController

import jp.ne.telronor.voice.extension.CustomPager

internal class SubIconClickListener(private val indicator: PageIndicatorView, private val pager: CustomPager) : DrawController.ClickListener {
    override fun onIndicatorClicked(position: Int) {
        indicator.setSelected(position)
        pager.setCurrentItem(position, true)
    }

}

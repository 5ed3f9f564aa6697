/*
 * Links page indicator taps to the fragment's pager: the tapped dot is marked selected, and the
 * pager scrolls to that page with animation.
 */
package jp.ne.telronor.voice.ui.fragment

import com.rd.PageIndicatorView
import com.rd.draw.controller.DrawController
import jp.ne.telronor.voice.extension.CustomPager

class GetSubIconIndicatorClickListener(
    private val icon: MypageFragment.GetSubIcon,
    private val indicator: PageIndicatorView
) : DrawController.ClickListener {
    override fun onIndicatorClicked(position: Int) {
        indicator.setSelected(position)
        val pager: CustomPager? = icon.fragment.pager
        // If the fragment has no pager, only the indicator changes.
        pager?.setCurrentItem(position, true)
    }
}

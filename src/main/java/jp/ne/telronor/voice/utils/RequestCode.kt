/*
 * Groups integer request codes by destination screen; all three values differ.
 */
package jp.ne.telronor.voice.utils

object RequestCode {

    object ToChat {
        val FROM_MSG_LIST = 1
        val FROM_PROFILE = 2
    }
    object ToStandbyPopup {
        val FROM_MYPAGE = 10
    }
}

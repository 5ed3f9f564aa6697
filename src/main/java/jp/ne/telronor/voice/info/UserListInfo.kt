/*
 * Holds one conversation-list row; every property has a default, so rows are filled by assignment.
 */
package jp.ne.telronor.voice.info

class UserListInfo {
    var timeElapsed: String? = null
    var lastSender: String? = null
    var lastSenderImgUrl: String? = null
    var coinCnt: Int = 0
    var imgType: String? = null
    var isPurchased: Boolean = false
    var userId: String? = null
    var userType: String? = null
}

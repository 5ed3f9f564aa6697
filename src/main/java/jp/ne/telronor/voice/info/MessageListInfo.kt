/*
 * Mutable holder for one message room row: the last message, its sender, the unread count and the
 * other user's status.
 */
package jp.ne.telronor.voice.info

class MessageListInfo {
    var lastSenderImgUrl: String? = null
    var lastSender: String? = null
    /**
     * Kept as a String, so any numeric use needs parsing first.
     */
    var unreadCount: String? = null
    var timeElapsed: String? = null
    var lastMessage: String? = null
    var userId: String? = null
    var roomId: String? = null
    var userType: String? = null
    var imgType: String? = null
    var loginStatus: String? = null
    var isPurchased: String? = null
    /**
     * Coin count and push flag start at 0 and false.
     */
    var coinCnt: Int = 0
    var isPush: Boolean = false
}

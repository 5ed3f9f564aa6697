/*
 * One chat message: sender and receiver ids and types, sender image, time, text, recording path,
 * message type and call time.
 */
package jp.ne.telronor.voice.info

class ChatInfo(var fromUserId: String?, var fromUserImg: String?, var fromUserImgType: String?, var toUserId: String?, var fromUserType: String?, var toUserType: String?, var msgTime: String?, var msgText: String?, var recordPath: String?, var msgType: String?, var callTotalTime: String?) {
    /**
     * Set after construction; isPlaying starts false and both receiver image fields start null.
     */
    var isPlaying: Boolean = false
    var toUserImg: String? = null
    var toUserImgType: String? = null
}

/*
 * Holds one user's profile and voice URL, plus a playback flag initially false.
 */
package jp.ne.telronor.voice.info

class UserInfo(
    var userId: String?,
    var name: String?,
    var onelinetext: String?,
    var intro: String?,
    var url: String?,
    var soundUrl: String?
) {
    //　再生状態フラグ
    var isPlaying: Boolean = false
}

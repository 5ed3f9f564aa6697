/*
 * Holds one ranking cast entry plus a playback flag starting false.
 */
package jp.ne.telronor.voice.info

class TopRankInfo(
    var castName: String?,
    var state: Int,
    var castImgUrl: String?,
    var castVoiceUrl: String?
) {

    //　再生状態フラグ
    var isPlaying: Boolean = false
}

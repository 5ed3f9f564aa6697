/*
 * Holds one user cell for a grid; every property has a default, so instances start empty and are
 * filled by assignment.
 */
package jp.ne.telronor.voice.info

class TopGridViewUserInfo {
    var userId: String? = null
    var name: String? = null
    var onelinetext: String? = null
    var promInfo: String? = null
    var promColor: Int = 0
    var url: String? = null
    var tagOne: String? = null
    var tagTwo: String? = null
    var tagThree: String? = null
    var reviewCount: Int = 0 //レビュー数
    /**
     * Stores a sum, not an average.
     */
    var reviewPoint: Double = 0.0 //レビュー合計ポイント
    var isNew: Int = 0
    var isPlaying = false
    /**
     * A String here, unlike the Int online flags elsewhere.
     */
    var isOnline: String? = null
    var profileCustomerIntroVoiceFile: String? = null
    /**
     * Defaults to an empty string rather than null.
     */
    var pointFlg: String = ""  // ポイント付与対象フラグ
}

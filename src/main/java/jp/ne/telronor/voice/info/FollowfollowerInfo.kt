/*
 * Mutable holder for one user row in a follow or follower list.
 */
package jp.ne.telronor.voice.info

class FollowfollowerInfo {
    var userId: String? = null
    var imgUrl: String? = null
    var imgType: String? = null
    var userState: String? = null
    var userName: String? = null
    /**
     * Nullable Boolean, so it holds true, false or null until set.
     */
    var followState: Boolean? = null
    var userType: String? = null//用户类型

    var isPurchased: String? = null
    var coinCnt: Int = 0
}

/*
 * Mutable holder for one diary post and its poster's details; every text field is optional and
 * starts null.
 */
package jp.ne.telronor.voice.info

class DiaryInfo {

    var castId: String? = null//投稿者ID
    var profileName: String? = null//投稿者
    var profileImg: String? = null//投稿者头像
    var iconType: String? = null//投稿者icon类型
    var userType: String? = null//投稿者状况
    var diaryId: String? = null//日记ID
    var likedBy: String? = null//点赞
    var imgUrl: String? = null
    var voiceUrl: String? = null
    var text: String? = null
    var postedDate: String? = null//日记发部时间
    var diaryType: String? = null
    /**
     * The only non-String field, inferred as Boolean and starting false.
     */
    var isPlaying = false
}

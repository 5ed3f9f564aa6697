package jp.ne.telronor.voice.info.databean

/**
 * Every field is nullable and starts null, so readers must handle profiles that are only partly
 * filled.
 */
class CastProfileInfo {
    var castProfileImgFile: String? = null//キャストプロファイル画像
    var castBackImgFile: String? = null//キャスト背景画像
    var name: String? = null//キャスト名前
    var oneWord: String? = null//キャスト一言
    var situation: String? = null//キャスト状況
    var intro: String? = null//個人紹介
    var tagOne: String? = null//個人タグ
    var tagTwo: String? = null//個人タグ
    var tagThree: String? = null//個人タグ
    var voiceFile: String? = null//音声
    var voiceFeature: String? = null//音声特徴
}

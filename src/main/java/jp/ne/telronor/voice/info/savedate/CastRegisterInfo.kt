/*
 * Keeps cast registration input as process-wide mutable state, so every screen reads and writes
 * the same values.
 */
package jp.ne.telronor.voice.info.savedate

/**
 * Fields start as null or 0, and nothing here resets them.
 */
object CastRegisterInfo {
    //初回登録時取得userCode
    var castCode: String? = null

    //登録checkNum
    var checkNum: Int = 0

    //登録時トークン
    var loginTime: String? = null

    //キャスト画像タイプ
    var imgUploadType: Int = 0

    //キャストアイコン
    var castIconImg: String? = null

    //キャスト背景
    var castBackImg: String? = null

    //キャスト名前
    var castName: String? = null

    //キャスト一言
    var oneWord: String? = null

    //キャスト自己紹介
    var intro: String? = null

    //要望
    var optionRequest: String? = null
}

package jp.ne.telronor.voice.info.savedate

/**
 * Every field, ids and userType included, is a nullable String starting null.
 */
class SampleDataBean {
    var sampleId: String? = null//サンプルID
    var userType: String? = null//ユーザータイプ(キャスト：0・ユーザー：1)
    var iconType: String? = null//アイコン人物
    var voiceUrl: String? = null//サンプル音声URL
    var castId: String? = null//キャストID
    var profImgUrl: String? = null//プロフィール画像URL
    var content: String? = null//サンプルテキスト
}

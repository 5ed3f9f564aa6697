package jp.ne.telronor.voice.info

/**
 * Singleton holding two upload flags that start false and are shared across the process.
 */
object CastRegisterImgFlg {
    var isIsIconImgUpload: Boolean = false
    var isIsBackImgUpload: Boolean = false
}

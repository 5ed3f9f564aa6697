/*
 * Stores diary text and voice in companion fields, so all instances share one pair and a set
 * through any instance shows in every getter.
 */
package jp.ne.telronor.voice.info.savedate

class DairyDetailInfo {

    /**
     * Returns null until some instance calls setDairyText.
     */
    fun getDairyText(): String? = Companion.dairyText

    fun setDairyText(dairyText: String) {
        Companion.dairyText = dairyText
    }

    fun getDairyVoice(): String? = Companion.dairyVoice

    fun setDairyVoice(dairyVoice: String) {
        Companion.dairyVoice = dairyVoice
    }

    // 全インスタンスで共有される値
    companion object {
        //音声
        private var dairyVoice: String? = null

        //文字
        private var dairyText: String? = null
    }
}

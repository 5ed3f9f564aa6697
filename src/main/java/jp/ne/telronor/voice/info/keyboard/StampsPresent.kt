/*
 * Wraps one stamp image file name, as built by Stamp.
 */
package jp.ne.telronor.voice.info.keyboard

/**
 * StampsGiftObject
 */
class StampsPresent(name: String?) {
    var name: String? = null

    init {
        this.name = name
    }
}

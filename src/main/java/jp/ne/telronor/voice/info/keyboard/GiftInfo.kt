/*
 * Holds one gift's image name, price and id, copied from the constructor into mutable properties.
 */
package jp.ne.telronor.voice.info.keyboard

/**
 * GiftObject
 */
class GiftInfo(imgName: String?, giftPrice: Int, giftId: Int) {
    var giftId: Int = 0
    var imgName: String? = null
    var giftPrice: Int = 0

    init {
        this.imgName = imgName
        this.giftPrice = giftPrice
        this.giftId = giftId
    }
}

/*
 * Holds one coin pack offer: SKU, coin count, prices, popularity and display text.
 */
package jp.ne.telronor.voice.info

class CoinInfo(  var sku: String?, var coinCount: String?, var price: Int, var dealPrice: Int, var popular: Int, var coinSubTitle: String?, var coinTimeSpInfo: String?, var coinDiscountInfo: String?) {

}

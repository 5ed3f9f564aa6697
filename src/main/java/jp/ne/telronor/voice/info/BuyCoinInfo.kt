/*
 * Holds three nullable strings: a price, a coin amount and a history value.
 */
package jp.ne.telronor.voice.info

class BuyCoinInfo(var buyCoinPrice: String?, var buyCoin: String?, var buyCoinHis: String?)

/*
 * Pairs a nullable image URL with a nullable name, both reassignable.
 */
package jp.ne.telronor.voice.info

class AleRankInfo(var aleImgUrl: String?, var aleName: String?)

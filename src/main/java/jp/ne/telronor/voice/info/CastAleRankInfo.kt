/*
 * Image URL and name, as in AleRankInfo, plus points kept as a string.
 */
package jp.ne.telronor.voice.info

class CastAleRankInfo(var aleImgUrl: String?, var aleName: String?, var alePoint: String?)

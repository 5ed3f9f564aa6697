package jp.ne.telronor.voice.info

/**
 * Process-wide singleton of four integers, all starting at 0, that any code can overwrite.
 */
object CastManageInfo {
    var castStatus: Int = 0
    var castAle: Int = 0
    var castRank: Int = 0
    var castNextRankPoint: Int = 0
}

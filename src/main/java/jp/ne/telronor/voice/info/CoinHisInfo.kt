package jp.ne.telronor.voice.info

class CoinHisInfo {
    var yourId: String? = null//他人ID
    var isGet: Boolean = false//是否获取
    var usedCoin: Int = 0//所用硬币
    var usedPoint: Int = 0//所用points
    var coinUsedTime: String? = null//所用硬币时间
    var coinUsedType: String? = null//硬币使用类型
    var coinUsedUserName: String? = null//硬币采购UserName
    var reason: String? = null//原因
    var callsid: String? = null//Callsid
    /**
     * Held as a nullable String, unlike isGet, so null means no value set.
     */
    var isReviewed: String? = null
}

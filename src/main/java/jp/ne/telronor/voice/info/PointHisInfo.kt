package jp.ne.telronor.voice.info

class PointHisInfo {
    /**
     * isExpired is an Int flag starting at 0, not a Boolean.
     */
    var isExpired = 0//是否过期
    var point = 0//积分
    var required: String = ""
    var expiredAt: String = ""//过期时间
    var createdAt: String = ""//创建时间
}

package jp.ne.telronor.voice.info

/**
 * 接收推送设置信息
 */
class PushSetInfo(//Notification名称
        var pushName: String?) {
}

package jp.ne.telronor.voice.info

class FavoVoiceBean{
    var id:String?=null//声音ID
    var voiceName:String?=null//声音标题
    var castId:String?=null//投稿者ID
    var profImg:String?=null//投稿者头像
    var profName:String?=null//投稿者
    var iconType:String?=null
    /**
     * Starts false; every other field here is a nullable String.
     */
    var isPlaying: Boolean=false
    var date:String?=null//time
}

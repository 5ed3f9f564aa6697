/*
 * Mutable holder for one ad or topic entry: nullable strings, two flags defaulting false, and
 * width and height defaulting to 0.
 */
package jp.ne.telronor.voice.info

class AdDomain {
    var id: String? = null
    var isAvailable: Boolean = false
    var startTime: String? = null
    var endTime: String? = null
    var imgUrl: String? = null
    var width: Int = 0
    var height: Int = 0
    var topic: String? = null
    var title: String? = null
    var date: String? = null
    var topicFrom: String? = null
    var targetUrl: String? = null
    var isAd: Boolean = false
}

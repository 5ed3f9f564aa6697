/*
 * Extends ProfileBean with nullable profile fields, mostly strings, plus a boxed review count and
 * review average; every added field is a serializable type.
 */
package jp.ne.telronor.voice.info

import java.io.Serializable

class CastProfileBean : ProfileBean(), Serializable {
    var userType: String? = null
    var onelineText: String? = null
    var tag1: String? = null
    var tag2: String? = null
    var tag3: String? = null
    var spclSituation: String? = null
    var loginTime: String? = null
    var voice: String? = null
    var rank: String? = null
    var pointFlg: String? = null
    var reviewCount: Int? = null
    var reviewPoint: Double? = null

}

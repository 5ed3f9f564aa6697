/*
 * Profile data whose fields are all mutable; only the follow flag is non-null, and it starts
 * false.
 */
package jp.ne.telronor.voice.info

import java.io.Serializable

/**
 * 结果内容
 */
open class ProfileBean : Serializable {
    /**
     * The class is open and Serializable, so subclasses inherit these fields and instances can
     * pass through Java serialization.
     */
    var id: String? = null
    var name: String? = null
    var introText: String? = null
    var icon: String? = null
    var iconType: String? = null
    var bgImg: String? = null
    var bgType:String? = null
    var isFollowFlg: Boolean = false
    var loginFlg: String? = null
}

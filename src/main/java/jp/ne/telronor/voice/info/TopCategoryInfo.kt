/*
 * Holds one category tile whose image comes from either a file path or a resource ID, never both.
 */
package jp.ne.telronor.voice.info

class TopCategoryInfo {

    var imgResId: Int = 0
    var feelText: String? = null
    var fellFlg: Int = 0
    var imgPath: String? = null

    /**
     * Leaves imgResId at 0, so an imgPath-built tile keeps resource ID 0.
     */
    constructor(imgPath:String, feelText: String, fellFlg: Int){
        this.imgPath = imgPath
        this.feelText = feelText
        this.fellFlg = fellFlg
    }

    /**
     * Leaves imgPath null.
     */
    constructor(imgResId: Int, feelText: String, fellFlg: Int){
        this.imgResId = imgResId
        this.feelText = feelText
        this.fellFlg = fellFlg
    }

}

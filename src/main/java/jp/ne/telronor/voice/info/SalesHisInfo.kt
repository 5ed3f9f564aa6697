/*
 * Holds one sales history record: the init block copies each of the five nullable constructor
 * strings into the matching property, so coin and point counts stay unparsed strings.
 */
package jp.ne.telronor.voice.info

class SalesHisInfo(salesName: String?, salesCoin: String?, salesPoint: String?, salesType: String?,
                   salesTime: String?) {

    //初期宣言
    var salesName: String? = null //販売アイテム名
    var salesCoin: String? = null //販売アイテムのコイン数
    var salesPoint: String? = null //販売はポイント数
    var salesType: String? = null
    var salesTime: String? = null //販売日時

    init {

        this.salesName = salesName
        this.salesCoin = salesCoin
        this.salesPoint = salesPoint
        this.salesType = salesType
        this.salesTime = salesTime
    }

}

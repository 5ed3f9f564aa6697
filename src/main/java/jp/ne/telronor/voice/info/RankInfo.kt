/*
 * Holds one cast ranking row: name, image, three tags, an Int state and a short phrase.
 */
package jp.ne.telronor.voice.info

class RankInfo(     //CastRank 内容
        var castName: String?, var castImgUrl: String?, var castTagOne: String?, var castTagTow: String?,
        var castTagThree: String?, var castState: Int, var castOneWord: String?)
{

}

/*
 * Holds one cast diary entry, with an Int state and a String like count.
 */
package jp.ne.telronor.voice.info

class DiaryManageInfo(var castName: String?, var castState: Int, var castDiaryContents: String?, var castImgUrl: String?, var castVoiceUrl: String?, var goodCount: String?) {

}

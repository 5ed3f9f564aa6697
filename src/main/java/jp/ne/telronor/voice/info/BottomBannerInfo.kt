/*
 * Holds a banner entry's id, title, link URL and picture, all nullable strings.
 */
package jp.ne.telronor.voice.info

class BottomBannerInfo(var notice_id: String?, var title: String?, var url: String?, var picture: String?)

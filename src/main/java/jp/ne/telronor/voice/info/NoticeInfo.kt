/*
 * Pairs an optional title and content for one notice, both set at construction.
 */
package jp.ne.telronor.voice.info

class NoticeInfo(var noticeTitle: String?, var noticeContent: String?)//公告内容
{}

/*
 * Holds one banner entry as four mutable nullable constructor properties.
 */
package jp.ne.telronor.voice.info

class TopBannerInfo(// お知らせID
        var notice_id: String?,
        // タイトル
        var title: String?,
        // リンクURL
        var url: String?,
        // 画像パス
        var picture: String?)

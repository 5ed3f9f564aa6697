package jp.ne.telronor.voice.info

/**
 * Both fields start null and stay null until assigned, so readers must handle null.
 */
class ReviewInfo {
    //宣言部
    var reviewComments: String? = null  //レビュー本文
    var evaluate: String? = null        //評価
}

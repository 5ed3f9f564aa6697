package jp.ne.telronor.voice.info.constants

/**
 * ページング
 */
object Paging {

    //チャット 1ページにつき 表示件数(初期);
    val CHAT = 10

    //MSG 1ページにつき 表示件数(初期);
    val MSG = 10

    //DIARY 1ページにつき 表示件数(初期);
    val DIARY = 10

    //FOLLOW 1ページにつき 表示件数(初期);
    val FOLLOW = 10

    //REVIEW 1ページにつき 表示件数(初期);
    val REVIEW = 10

    //CAST 1ページにつき 表示件数(初期);
    val CAST = 10

}

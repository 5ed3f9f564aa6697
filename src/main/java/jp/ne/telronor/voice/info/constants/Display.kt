package jp.ne.telronor.voice.info.constants

/**
 * 表示件数
 */
object Display {
    //cast_home画面の表示件数 初期表示
    //推しキャスト
    val RECOMMENDED_CAST_HOME = 3
    //今話題のキャスト
    val CAST_HOME = 8

    //キャスト詳細 SubCastList の表示件数
    val CAST_HOME_DETAIL = 200

    //キャスト一覧 の 取得数
    val CAST_CATEGORY = 10

    //フォロー中ユーザー一覧 の 取得数
    val FOLLOW = 10

    //フォロワーユーザー一覧 の 取得数
    val FOLLOWER = 10

    //メッセージ の 取得数
    val MESSAGE = 10

    //メッセージユーザー一覧 の 取得数
    val MESSAGE_HISTORY = 10
}

/*
 * Records one user action. addAction packs the current user, the OS type, an event name and up to
 * five text values into a string map, then sends it with AddActionHistoryTask to ADD_ACTION_URL.
 * ACTION_NAME holds the event-name strings callers pass as name; for example, the home banner
 * passes banner_tap with its url. setInt and setStr turn values into the map's strings.
 */
package jp.ne.telronor.voice.utils

import jp.ne.telronor.voice.config.AppConfig
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.AddActionHistoryTask

/**
 * ユーザーのアクション（再生やコイン購入など）を保存するクラスです。
 */
object ActionHistoryUtil {

    // アクションログをデータベースに保存するときのユーザーアクションIDの定義
    public object ACTION_NAME {
        // Home
        var home_icon = "home_icon"
        /**
         * These are var, so the value sent is whatever the field holds when addAction is called.
         */
        var home_category = "home_category"
        var home_voice_play = "home_voice_play"
        // プロフ画面
        var prof_voice_play = "prof_voice_play"
        var prof_follow = "prof_follow"
        var prof_call_button = "prof_call_button"
        var prof_chat_button = "prof_chat_button"
        // チャット画面
        var chat_stamp_send = "chat_stamp_send"
        var chat_voice_send = "chat_voice_send"
        var chat_voice_receive = "chat_voice_receive"
        // コイン購入画面
        var coin_purchase_from = "coin_purchase_from"
        // バックグラウンド遷移/アプリに戻る
        var to_background = "to_background"
        var return_app = "return_app"
        // ログイン/アプリ起動
        var app_login = "app_login"
        var app_start_app = "app_start_app"
        // バナータップ
        var banner_tap = "banner_tap"
        // 新規会員登録完了
        var first_register_login = "first_register_login"
        var first_inherit_login = "first_inherit_login"
        var footer_tap = "footer_tap"
        var prof_tab = "prof_tab"
        var view_lp_from = "view_lp_from"
        var lp_voice_play = "lp_voice_play"
        var locked_stamp_tab = "locked_stamp_tab"
        var prof_view = "prof_view"
        var prof_voice_ga_play = "prof_voice_ga_play"

    }

    /**
     * アクションログ情報をDBに記録します。
     * @param texts ログ用テキスト
     */
    public fun addAction(name: String, vararg texts: String) {
        // Map values may be null; only the unused text slots are.
        val map = HashMap<String, String?>()
        // Sends "0" when no user id is stored and "1" when no user type is stored. setStr is
        // reached only with a non-null value, so it returns that value unchanged.
        map["user_id"] = if (UserDetailInfo.userId != null) setStr(UserDetailInfo.userId) else "0"
        map["user_type"] = if (UserDetailInfo.userType != null) setStr(UserDetailInfo.userType) else "1"
        map["os_type"] = setInt(AppConfig.os_type_number)
        map["event_name"] = name
        // Texts fill text1 to text5 in order, and any beyond five are dropped. For example,
        // addAction(banner_tap, url) sends url as text1 and null for text2 to text5.
        map["text1"] = if (texts.isNotEmpty()) texts[0] else null
        map["text2"] = if (texts.size >= 2) texts[1] else null
        map["text3"] = if (texts.size >= 3) texts[2] else null
        map["text4"] = if (texts.size >= 4) texts[3] else null
        map["text5"] = if (texts.size >= 5) texts[4] else null
        // execute() runs on AsyncTask's default serial executor, so queued actions are sent one
        // after another.
        AddActionHistoryTask(map).execute(ServerConfig.ADD_ACTION_URL)
    }

    public fun setInt(value: Int): String {
        return value.toString()
    }

    /**
     * Turns null into an empty string and passes any other value through unchanged.
     */
    public fun setStr(value: String?): String {
        if (value == null) {
            return ""
        }
        return value
    }


}

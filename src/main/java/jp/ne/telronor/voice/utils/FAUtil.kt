/*
 * Logs Firebase Analytics events together with the app, OS, device and user state at the moment of
 * logging. addFAnalyticsEventLog first sets ten user properties from AppConfig, Build and
 * UserDetailInfo. It then adds five common parameters to the caller's bundle and logs the event
 * under the given name. setStr and setInt turn nullable strings and ints into the non-null strings
 * that those Firebase calls take. The nested objects hold the event names, detail labels,
 * parameter keys and property names used on both sides of the call.
 */
package jp.ne.telronor.voice.utils

import android.os.Build
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import java.util.Calendar

import jp.ne.telronor.voice.config.AppConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo

object FAUtil {

    // Firebase Analytics のイベントログ追加
    fun addFAnalyticsEventLog(mFirebaseAnalytics: FirebaseAnalytics, event: String, detail: String, bundle: Bundle){
        // FirebaseAnalyticsのユーザープロパティを設定
        mFirebaseAnalytics.setUserProperty(USER_PROPERTIES.APP_TYPE, setStr(AppConfig.os_type))
        mFirebaseAnalytics.setUserProperty(USER_PROPERTIES.APP_VERSION, setStr(AppConfig.os_ver))
        mFirebaseAnalytics.setUserProperty(USER_PROPERTIES.OS_VERSION, setStr(Build.VERSION.RELEASE))
        mFirebaseAnalytics.setUserProperty(USER_PROPERTIES.USER_DEVICE, setStr(Build.DEVICE))
        mFirebaseAnalytics.setUserProperty(USER_PROPERTIES.USER_TYPE, setStr(UserDetailInfo.userType))
        // Gender, ticket and coin counts are ints sent as decimal strings through setInt; for
        // example, a coinCount of 120 is stored as the property value "120".
        mFirebaseAnalytics.setUserProperty(USER_PROPERTIES.USER_GENDER, setInt(UserDetailInfo.userGender))
        mFirebaseAnalytics.setUserProperty(USER_PROPERTIES.CAST_FLAG, setStr(UserDetailInfo.castFlag))
        mFirebaseAnalytics.setUserProperty(USER_PROPERTIES.STANDBY, setStr(UserDetailInfo.castStandby))
        mFirebaseAnalytics.setUserProperty(USER_PROPERTIES.TICKET_COUNT, setInt(UserDetailInfo.freeTime))
        mFirebaseAnalytics.setUserProperty(USER_PROPERTIES.COIN_COUNT, setInt(UserDetailInfo.coinCount))
        // データ送信
        bundle.putString(EVENT_PARAM.APP_TYPE, setStr(AppConfig.os_type))
        // putString replaces any entry already under the same key, so a caller's own app_type,
        // app_version, os_version, detail or time value is overwritten by these.
        bundle.putString(EVENT_PARAM.APP_VERSION, setStr(AppConfig.os_ver))
        bundle.putString(EVENT_PARAM.OS_VERSION, setStr(Build.VERSION.RELEASE))
        bundle.putString(EVENT_PARAM.DETAIL, setStr(detail))
        // The time comes from Date.toString() in the device's default time zone, so it is a
        // readable text string and not a numeric timestamp.
        bundle.putString(EVENT_PARAM.TIME, setStr(Calendar.getInstance().time.toString()))
        // The caller's bundle is changed in place and is sent with the event, so it keeps the five
        // added keys after this returns.
        mFirebaseAnalytics.logEvent(event, bundle)
    }
    // FireBase用文字列処理
    fun setStr(str: String?): String {
        // Null is replaced by an empty string, so every property and parameter value passed on is
        // non-null.
        return str ?: ""
    }
    // FireBase用整数処理
    fun setInt(int: Int): String {
        // Formats the int as a plain decimal string; for example, -1 becomes "-1".
        return int.toString()
    }

    /**
     * These are declared var, so any code can reassign an event name at runtime, and later calls
     * then log under the new name.
     */
    object EVENT_NAME {
        var APP_INSTALL = "ring_app_first_install"
        var USER_REGIST = "ring_user_regist"
        var USER_LOGIN = "ring_user_login"
        var CALL_INPROGRESS = "ring_calling_inprogress"
        var CALL_OUTCOMING = "ring_calling_outcoming"
        var CALL_INCOMMING = "ring_calling_incoming"
        var CALL_COMPLETE = "ring_calling_complete"
        var CALL_REJECT = "ring_calling_reject"
        var CALL_ACCEPT = "ring_calling_accept"
        var CALL_NONE = "ring_calling_none"
        var PURCHASE = "ring_purchase"
        var COIN_CONSUMPTION = "ring_coin_consumption"
        var GIFT_PURCHASE = "ring_gift_purchase"
        var GET_FREE_TICKET = "ring_get_free_ticket"
        var FOLLOW = "ring_follow"
        var UNFOLLOW = "ring_unfollow"
        var TRIAL_CALL = "ring_trial_call"
        var USER_BIRTHDAY = "ring_user_birthday_update"
    }
    /**
     * These labels are meant for the detail argument, which ends up under the "detail" event
     * parameter.
     */
    object EVENT_DETAIL {
        var APP_INSTALL = "初回起動"
        var USER_REGIST = "ユーザー登録"
        var USER_LOGIN = "ログイン"
        var ACTIVE_USER = "ユーザーアクティブ"
        var STANDBY_CAST = "キャスト待機"
        var CALL_INPROGRESS = "通話中"
        var CALL_OUTCOMING = "発信"
        var CALL_INCOMMING = "着信"
        var CALL_COMPLETE = "終話"
        var CALL_REJECT = "着信拒否"
        var CALL_ACCEPT = "受話"
        var PURCHASE = "コイン購入"
        var COIN_CONSUMPTION = "コイン消費数"
        var GIFT_PURCHASE = "ギフト使用"
        var GET_FREE_TICKET = "無料チケット取得"
        var FOLLOW = "フォローイベント"
        var UNFOLLOW = "アンフォローイベント"
        var TRIAL_CALL = "お試し通話成功"
        var USER_BIRTHDAY = "生年月日更新"
    }
    /**
     * Of these keys, only APP_TYPE, APP_VERSION, OS_VERSION, DETAIL and TIME are filled in this
     * file; the rest are not used here.
     */
    object EVENT_PARAM{
        var APP_TYPE = "app_type"
        var OS_VERSION = "os_version"
        var APP_VERSION = "app_version"
        var UUID = "uuid"
        var USER_ID = "user_id"
        var USER_NAME = "user_name"
        var USER_TYPE = "user_type"
        var GENDER = "gender"
        var USER_FEEL = "user_feel"
        var TIME = "time"
        var DETAIL = "detail"
        var DEVICE = "device"
        var IN_OR_OUT = "in_or_out"
        var CALL_SID = "call_sid"
        var CALL_UNION_ID = "call_union_id"
        var CALL_TYPE = "call_type"
        var CALL_TIME = "call_time"
        var TOTAL_COIN = "total_coin"
        var GET_COIN = "get_coin"
        var USED_COIN = "used_coin"
        var PURCHASE_ITEM_ID = "purchase_item_id"
        var PURCHASE_ITEM_NAME = "purchase_item_name"
        var PURCHASE_COIN = "purchase_coin"
        var PRICE_AT = "price_at"
        var POPULAR = "popular"
        var EVENT_TYPE = "ticket_event_type"
        var GIFT_ITEM_ID = "gift_item_id"
        var GIFT_ITEM_NAME = "gift_item_name"
        var GIFT_ITEM_PRICE = "gift_item_price"
        var TARGET_USER_ID = "target_user_id"
        var TARGET_USER_NAME = "target_user_name"
        var BIRTH_YEAR = "birth_year"
        var BIRTH_MONTH = "birth_month"
        var BIRTH_DAY = "birth_day"
        var LOGIN_FLG = "login_flg"
    }
    /**
     * addFAnalyticsEventLog sets all ten of these properties on every call, so each property holds
     * the value from the most recent logged event.
     */
    object USER_PROPERTIES{
        var APP_TYPE = "app_type"
        var APP_VERSION = "app_version"
        var USER_TYPE = "user_type"
        var USER_GENDER = "user_gender"
        var USER_DEVICE = "user_device"
        var OS_VERSION = "os_version"
        var CAST_FLAG = "cast_flag"
        var STANDBY = "stand_by"
        var TICKET_COUNT = "ticket_count"
        var COIN_COUNT = "coin_count"
    }
}

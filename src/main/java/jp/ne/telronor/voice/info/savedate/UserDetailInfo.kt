/*
 * Keeps the app's per-user settings in one process-wide singleton, mostly as thin wrappers over
 * the default SharedPreferences. Each persisted value is read straight from preferences on every
 * get, with the property's initializer serving only as the default when the key is absent. Writes
 * go through either a custom setter or a matching setX function, and all of them use commit(), so
 * the value is on disk before the call returns. A few fields (userState, mail, blockList,
 * categoryInfos, twilioAccessToken) live only in memory and are lost when the process ends.
 */
package jp.ne.telronor.voice.info.savedate

import android.annotation.SuppressLint

import androidx.preference.PreferenceManager

import com.facebook.FacebookSdk

import java.util.ArrayList

import jp.ne.telronor.voice.info.CategoryInfo

@SuppressLint("StaticFieldLeak")
object UserDetailInfo {

    /**
     * In-memory only: not backed by preferences, so it resets to its initializer in every new
     * process.
     */
    var userState = 0
    var mail = "test"

    var blockList : String? = null
    get() {
        return field
    }

    /**
     * The backing field is never written; it stays null and acts only as the default returned
     * while "blocked_list" is absent.
     */
    var blockedList: String? = null
        get() {
            return sp.getString("blocked_list", field)
        }
        set(value) {
            // Assigning null removes the "blocked_list" key, after which the getter falls back to
            // null again.
            sp.edit().putString("blocked_list", value).commit()
        }

    var categoryInfos : ArrayList<CategoryInfo>? = null
        get() {
            return field
        }

    var twilioAccessToken : String?=null
    get() {
        return field
    }

    /**
     * Read-only here; the value is written through setIsPurchased under the same "is_purchased"
     * key, and an absent key yields "".
     */
    val purchased: String
        get() {
            return sp.getString("is_purchased", "") ?: ""
        }

    var data = ""

        get() {
            // The elvis fallback guarantees a non-null String even though getString is typed as
            // nullable.
            return (sp.getString("data", field) ?: field).toString()
        }
        set(value){
            sp.edit().putString("data", value).commit()
        }

    fun setTelNumber(number:String)
    {
        sp.edit().putString("tel_number", number).commit()
    }

    fun getTelNumber():String
    {
        val number = sp.getString("tel_number","") ?: ""
        return number
    }

    var tutorial1 = false
        get() {
            return sp.getBoolean("is_done_tutorial1", field)
        }
        set(value) {
            sp.edit().putBoolean("is_done_tutorial1", value).commit()
        }

    var tutorial2 = false
        get() {
            return sp.getBoolean("is_done_tutorial2", field)
        }
        set(value) {
            sp.edit().putBoolean("is_done_tutorial2", value).commit()
        }

    var tutorial3 = false
        get() {
            return sp.getBoolean("is_done_tutorial3", field)
        }
        set(value) {
            sp.edit().putBoolean("is_done_tutorial3", value).commit()
        }

    /**
     * Stored under "watch_status", not a tutorial-named key, so anything else reading that key
     * sees the same value.
     */
    var tutorial4 = "0"
        get() {
            return (sp.getString("watch_status", field) ?: field).toString()
        }
        set(value) {
            sp.edit().putString("watch_status", value).commit()
        }

    fun setIsPurchased(purchasedStatus: String) {
        sp.edit().putString("is_purchased", purchasedStatus).commit()
    }

    fun getIsReadAds(): Boolean {
        return sp.getBoolean("is_read_ads", false)
    }

    /**
     * A val with a custom getter: the initializer is only the default, and the persisted value can
     * still change through setRankName, so two reads may differ.
     */
    val rankName = "beginner" // 初級
        get() {
            return (sp.getString("rank_name", field) ?: field).toString()
        }

    fun setRankName(rank: String) {
        sp.edit().putString("rank_name", rank).commit()
    }

    val addRate = 0
        get() {
            return sp.getInt("add_rate", field)
        }

    fun setAddRate(rate: Int) {
        sp.edit().putInt("add_rate", rate).commit()
    }

    val limitVoiceCnt = 3
            get() {
                return sp.getInt("voice_quantity", field)
            }

    fun setLimitVoiceCnt(cnt: Int) {
        sp.edit().putInt("voice_quantity", cnt).commit()
    }

    val favoVoice = ""
        get() {
            return (sp.getString("favo_voice", field) ?: field).toString()
        }

    fun setFavoVoice(voiceId: String) {
        sp.edit().putString("favo_voice", voiceId).commit()
    }

    /**
     * Unlike its neighbours, the default "1" is written inline rather than held in a backing
     * field.
     */
    val userRank: String
        get() {
            return (sp.getString("user_rank", "1") ?: "1").toString()
        }

    fun setUserRank(rank: String) {
        sp.edit().putString("user_rank", rank).commit()
    }

    fun setIsReadAds(flg: Boolean) {
        sp.edit().putBoolean("is_read_ads", flg).commit()
    }

    fun getIsTelCalling(): Boolean {
        return sp.getBoolean("is_tel_calling", false)
    }

    fun setIsTelCalling(flg: Boolean?) {
        // The !! means passing null throws NullPointerException before anything is written.
        sp.edit().putBoolean("is_tel_calling", flg!!).commit()
    }


    val pointFlg = false
        get() {
            return sp.getBoolean("point_flg", field)
        }

    fun setPointFlg(flg: Boolean?) {
        sp.edit().putBoolean("point_flg", flg!!).commit()
    }

    // ログインIPアドレス
    val ipAddress = ""
        get() {
            return (sp.getString("ip_address", field) ?: field).toString()
        }

    fun setIpAddress(ipAddress: String) {
        sp.edit().putString("ip_address", ipAddress).commit()
    }

    // 待機番号
    val castStandby = ""
        get() {
            return (sp.getString("cast_standby", field) ?: field).toString()
        }

    fun setCastStandby(standBy: String) {
        sp.edit().putString("cast_standby", standBy).commit()
    }

    // 客/キャスト フラグ
    val userType = ""
        get() {
            return (sp.getString("user_type", field) ?: field).toString()
        }

    fun setUserType(userType: String) {
        sp.edit().putString("user_type", userType).commit()
    }

    // 電話フラグ
    val castFlag = ""
        get() {
            return (sp.getString("cast_flag", field) ?: field).toString()
        }

    fun setCastFlag(castFlag: String) {
        sp.edit().putString("cast_flag", castFlag).commit()
    }

    // ユーザーID
    val userId = ""
        get() {
            return (sp.getString("user_id", field) ?: field).toString()
        }

    fun setUserId(userId: String) {
        sp.edit().putString("user_id", userId).commit()
    }

    // ユーザー名
    val userName = ""
        get() {
            return (sp.getString("user_name", field) ?: field).toString()
        }

    fun setUserName(userName: String) {
        sp.edit().putString("user_name", userName).commit()
    }

    // ユーザー性別
    val userGender: Int
        get() {
            // Defaults to 0 when no gender has been stored.
            return sp.getInt("user_gender", 0)
        }

    fun setUserGender(gender: Int) {
        sp.edit().putInt("user_gender", gender).commit()
    }

    // 性癖タイプ
    val feelType = 0
        get() {
            return sp.getInt("feel_type", field)
        }

    fun setFeelType(type: Int) {
        sp.edit().putInt("feel_type", type).commit()
    }

    // コイン数量
    val coinCount = 0
        get() {
            return sp.getInt("coin_count", field)
        }

    fun setCoinCount(coin: Int) {
        sp.edit().putInt("coin_count", coin).commit()
    }

    // 上限値
    val limitTime = 0
        get() {
            return sp.getInt("limit_time", field)
        }

    fun setLimitTime(limitTime: Int) {
        sp.edit().putInt("limit_time", limitTime).commit()
    }

    // 無料時間
    val freeTime = 0
        get() {
            return sp.getInt("free_time", field)
        }

    fun setFreeTime(freeTime: Int) {
        sp.edit().putInt("free_time", freeTime).commit()
    }

    /**
     * Declared last, but the getters and setters only touch sp when called, after the object has
     * finished initializing; building it needs the Facebook SDK's application context, so the
     * first access to this object depends on that context being available.
     */
    private val sp = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext())
}

/*
 * Groups app-wide constants in nested objects: integer request codes, string codes for coin use
 * types, and view ids for footer items.
 */
package jp.ne.telronor.voice.utils

import jp.ne.telronor.voice.R

class Constant {
    /**
     * All these codes are distinct, so each one can identify a single request.
     */
    object Permission {
        val RECORD_AUDIO_REQ = 1
        val MODIFY_AUDIO_SETTINGS_REQ = 2
        val ACCESS_LOCATION_REQ = 3
        val BLUETOOTH_ENABLED_REQ = 4
        val BLUETOOTH_USE_REQ = 5
        val BLUETOOTH_ADMIN_REQ = 6
        val READ_STORAGE = 2451
        val READ_STORAGE_FOR_BACK = 2452
    }

    /**
     * These codes are kept as strings, not numbers.
     */
    object CoinUseType {
        val GIFT:String = "30010"
        val CALL:String = "30030"
        val ADMIN:String = "30100"
        val RATE:String = "30102"
        val BONUS:String = "30103"
        val PURCHASE:String = "30101"

    }

    /**
     * Each entry holds a view id from the generated R class.
     */
    object FooterItemId {
        val MSG:Int = R.id.home_scroll
        val DIARY:Int = R.id.hit
        val MYPAGE:Int = R.id.honorRequest
        val FOLLOW:Int = R.id.home
        val HOME:Int = R.id.home_fragment_recycler
    }
}

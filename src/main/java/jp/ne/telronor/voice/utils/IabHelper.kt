/*
 * getResponseDesc turns a billing code into "code:text" by array index: 7 gives "7:Item Already
 * Owned", while -1 and 12 fall outside 0..8 and give "-1:Unknown" and "12:Unknown".
 */
package jp.ne.telronor.voice.utils

/**
 * Play billing response codes used by IabResult.
 */
class IabHelper {
    companion object {
        const val BILLING_RESPONSE_RESULT_OK = 0

        private val responseDescs = arrayOf(
            "0:OK", "1:User Canceled", "2:Service Unavailable", "3:Billing Unavailable",
            "4:Item unavailable", "5:Developer Error", "6:Error", "7:Item Already Owned",
            "8:Item not owned"
        )

        fun getResponseDesc(code: Int): String {
            return if (code in responseDescs.indices) responseDescs[code] else "$code:Unknown"
        }
    }
}

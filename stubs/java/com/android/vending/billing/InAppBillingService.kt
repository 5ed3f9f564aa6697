// Stand-in for the Play Store's in-app billing service (API 3; no Play Store under Robolectric):
// answers unpaid. getBuyIntent gives USER_CANCELED and getPurchases lists nothing, until a test
// calls setPaid(true): then getBuyIntent records an owned purchase and returns a BUY_INTENT whose
// intent carries the purchase result extras, getPurchases lists it and consumePurchase removes it.
package com.android.vending.billing

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class InAppBillingService : Service() {

    override fun onBind(intent: Intent?): IBinder = Binder(this)

    private class Binder(private val context: Context) : IInAppBillingService.Stub() {

        override fun getBuyIntent(apiVersion: Int, packageName: String?, sku: String?, type: String?,
                                  developerPayload: String?): Bundle {
            val result = Bundle()
            // Unpaid, this answers USER_CANCELED at once and gives no BUY_INTENT, while the Play
            // Store returns a buy intent and reports a cancel only when its purchase screen
            // closes.
            if (!paid) {
                result.putInt(RESPONSE_CODE, RESULT_USER_CANCELED)
                return result
            }
            if (owned.values.any { JSONObject(it).getString("productId") == sku }) {
                result.putInt(RESPONSE_CODE, RESULT_ITEM_ALREADY_OWNED)
                return result
            }
            val token = UUID.randomUUID().toString()
            val data = JSONObject()
                .put("orderId", "GPA.$token")
                .put("packageName", packageName)
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", developerPayload)
                .put("purchaseToken", token)
                .toString()
            owned[token] = data
            // Unsigned: the signature is left empty.
            val purchase = Intent("com.android.vending.billing.PURCHASE")
                .putExtra(RESPONSE_CODE, RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", "")
            result.putInt(RESPONSE_CODE, RESULT_OK)
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, token.hashCode(), purchase,
                PendingIntent.FLAG_IMMUTABLE))
            return result
        }

        override fun getPurchases(apiVersion: Int, packageName: String?, type: String?,
                                  continuationToken: String?): Bundle {
            // Every stored purchase is listed whatever type or continuationToken is passed, while
            // the Play Store filters by the type given (inapp or subs) and may page the list.
            val data = ArrayList(owned.values)
            return Bundle().apply {
                putInt(RESPONSE_CODE, RESULT_OK)
                putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ArrayList(data.map { JSONObject(it).getString("productId") }))
                putStringArrayList("INAPP_PURCHASE_DATA_LIST", data)
                putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ArrayList(data.map { "" }))
            }
        }

        override fun consumePurchase(apiVersion: Int, packageName: String?, purchaseToken: String?): Int =
            if (purchaseToken != null && owned.remove(purchaseToken) != null) RESULT_OK else RESULT_ITEM_NOT_OWNED
    }

    companion object {
        private const val RESPONSE_CODE = "RESPONSE_CODE"
        private const val RESULT_OK = 0
        private const val RESULT_USER_CANCELED = 1
        private const val RESULT_ITEM_ALREADY_OWNED = 7
        private const val RESULT_ITEM_NOT_OWNED = 8

        @Volatile
        private var paid = false
        /**
         * Purchases live only in this process's memory and are lost when it ends, while the Play
         * Store keeps them for the user's account.
         */
        private val owned = ConcurrentHashMap<String, String>()

        /** For tests only; nothing in the app calls it. true lets getBuyIntent complete a purchase. */
        @JvmStatic
        fun setPaid(paid: Boolean) {
            this.paid = paid
        }
    }
}

// Stand-in for the Kochava tracker (com.kochava.base, not served by Maven Central): configure
// only notes the app GUID in the log; nothing is tracked or sent.
package com.kochava.base

import android.content.Context
import android.util.Log

object Tracker {
    /**
     * The context is ignored here, while Kochava uses it to start tracking.
     */
    class Configuration(context: Context) {
        internal var appGuid: String? = null

        fun setAppGuid(appGuid: String) = apply { this.appGuid = appGuid }
    }

    @JvmStatic
    fun configure(configuration: Configuration) {
        Log.i("Tracker", "configured for ${configuration.appGuid}")
    }
}

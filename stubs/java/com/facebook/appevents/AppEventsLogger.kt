// Stand-in for the Facebook SDK's AppEventsLogger (the served one needs android.support): app
// events are only written to the log.
package com.facebook.appevents

import android.content.Context
import android.os.Bundle
import android.util.Log

class AppEventsLogger private constructor() {

    fun logEvent(eventName: String, valueToSum: Double, parameters: Bundle?) {
        Log.d("AppEventsLogger", "$eventName $valueToSum $parameters")
    }

    companion object {
        /**
         * The context is ignored here, while the Facebook SDK builds the logger for that context.
         */
        @JvmStatic
        fun newLogger(context: Context) = AppEventsLogger()
    }
}

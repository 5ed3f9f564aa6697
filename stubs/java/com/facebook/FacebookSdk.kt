// Stand-in for the Facebook SDK core (com.facebook; the served one needs android.support): keeps
// the application context given to sdkInitialize.
package com.facebook

import android.content.Context

object FacebookSdk {
    private var applicationContext: Context? = null

    @JvmStatic
    fun sdkInitialize(context: Context) {
        applicationContext = context.applicationContext
    }

    /**
     * A missing sdkInitialize gives IllegalStateException here, while the Facebook SDK throws
     * FacebookSdkNotInitializedException.
     */
    @JvmStatic
    fun getApplicationContext(): Context =
        applicationContext ?: throw IllegalStateException("FacebookSdk.sdkInitialize has not been called")
}

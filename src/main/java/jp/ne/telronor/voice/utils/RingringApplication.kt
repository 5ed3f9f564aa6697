/*
 * Initializes the Facebook, Firebase, Kochava and Adjust SDKs once when the application process is
 * created, then hooks Adjust into each activity's lifecycle. Adjust is created with its config
 * before the callbacks are registered, so the resume and pause events forwarded from activities
 * arrive after setup.
 */
package jp.ne.telronor.voice.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.LogLevel
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp
import com.kochava.base.Tracker
import jp.ne.telronor.voice.BuildConfig

/**
 * @property currentActivity 現在表示中のActivity
 */
class RingringApplication : Application() {

    var currentActivity: Activity? = null

    /**
     * Only resume and pause are forwarded to Adjust; the other callbacks do nothing.
     */
    private class AdjustLifecycleCallbacks : ActivityLifecycleCallbacks {

        override fun onActivityResumed(activity: Activity) {
            Adjust.onResume()
        }

        override fun onActivityPaused(activity: Activity) {
            Adjust.onPause()
        }

        override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
        }

        override fun onActivityDestroyed(activity: Activity?) {
        }

        override fun onActivityStarted(activity: Activity?) {
        }

        override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {
        }

        override fun onActivityStopped(activity: Activity?) {
        }
    }


    override fun onCreate() {
        super.onCreate()
        FacebookSdk.sdkInitialize(this)
        FirebaseApp.initializeApp(this)

        //Kochava
        Tracker.configure(
            Tracker.Configuration(applicationContext).setAppGuid("YOUR_KOCHAVA_APP_GUID"))

        //Adjust
        val environment = if (BuildConfig.BUILD_TYPE != "debug")
            // Any build type other than exactly "debug", including custom ones, reports to
            // production; only debug uses the sandbox.
            AdjustConfig.ENVIRONMENT_PRODUCTION
        else
            AdjustConfig.ENVIRONMENT_SANDBOX

        val config = AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN", environment)
        config.setLogLevel(LogLevel.VERBOSE)
        // Lets Adjust keep sending events while the app is backgrounded.
        config.setSendInBackground(true)

        Adjust.onCreate(config)
        registerActivityLifecycleCallbacks(AdjustLifecycleCallbacks())
    }


}

/*
 * Checks two start-up paths. The splash screen passes to the description screen on its own. A
 * broadcast that another package was removed reaches every receiver the manifest declares, and the
 * test fails if any of them throws.
 */
package jp.ne.telronor.voice

import android.content.BroadcastReceiver
import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import jp.ne.telronor.voice.ui.activity.DescripActivity
import jp.ne.telronor.voice.ui.activity.NotificationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun firstRunGoesFromSplashToDescription() {
        // Touching the lazy server starts it and sets the API system properties before the splash
        // screen makes its first request.
        TestSupport.server
        val splash = Robolectric.buildActivity(NotificationActivity::class.java).setup().get()
        assertNotNull(splash.findViewById<ImageView>(R.id.logo_img))
        // The splash screen closes itself after its own delay or requests, and waitFor advances
        // the clock to get there.
        TestSupport.waitFor { splash.isFinishing }
        assertEquals(DescripActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    // As the system does: every receiver the manifest declares for the broadcast gets it.
    @Test
    fun anotherAppsRemovalLeavesTheAppRunning() {
        val app = RuntimeEnvironment.getApplication()
        // The removed package is not this app, so receivers must treat it as someone else's
        // removal.
        val removed = Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.other"))
        for (r in app.packageManager.queryBroadcastReceivers(removed, 0))
            (Class.forName(r.activityInfo.name).newInstance() as BroadcastReceiver).onReceive(app, removed)
    }
}

package jp.ne.telronor.voice

import android.widget.ImageView
import jp.ne.telronor.voice.ui.activity.DescripActivity
import jp.ne.telronor.voice.ui.activity.NotificationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun firstRunGoesFromSplashToDescription() {
        TestSupport.server
        val splash = Robolectric.buildActivity(NotificationActivity::class.java).setup().get()
        assertNotNull(splash.findViewById<ImageView>(R.id.logo_img))
        TestSupport.waitFor { splash.isFinishing }
        assertEquals(DescripActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}

package jp.ne.telronor.voice

import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.robolectric.Shadows.shadowOf
import stubserver.ApiServer
import java.time.Duration

/** Starts one API server replacement for the whole test run and points ApiDomain at it. */
object TestSupport {
    val server: ApiServer by lazy {
        ApiServer().also {
            it.start()
            System.setProperty("ringring.api.domain", it.baseUrl)
            System.setProperty("ringring.api.s3", it.s3Url)
        }
    }

    /** Drops the broadcast receivers that earlier tests' screens left in LocalBroadcastManager. */
    fun freshBroadcasts() {
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper, letting background AsyncTasks finish, until cond holds. */
    fun waitFor(timeoutMs: Long = 10000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }
}

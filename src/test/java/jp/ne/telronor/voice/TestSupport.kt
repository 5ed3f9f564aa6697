package jp.ne.telronor.voice

import android.os.AsyncTask
import android.graphics.drawable.Drawable
import android.os.Looper
import android.widget.ImageView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import stubserver.ApiServer
import java.time.Duration
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ThreadPoolExecutor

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

    /** What an image view shows of the background its code sets: that background, with no src drawn over it. */
    fun shownBackground(v: ImageView): Drawable {
        check(v.drawable == null) { "a src covers the background" }
        return v.background
    }

    /** Play's purchase data for an item, Base64-encoded as the app sends it, with a new order id. */
    fun receipt(item: String): String = Base64.getEncoder().encodeToString(
        JSONObject().put("productId", item).put("orderId", "GPA.t11-" + UUID.randomUUID()).toString().toByteArray())

    /** Runs block while the server holds every request, and lets 1.1 s pass on the app's clock before it answers. */
    fun <T> slowServer(block: () -> T): T = synchronized(server.store) {
        block().also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)) }
    }

    /**
     * Runs the main looper until cond holds. The clock moves on 100 ms a turn only while no
     * AsyncTask is at work, so the app's fixed delays never overtake a request in flight.
     */
    fun waitFor(timeoutMs: Long = 10000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        val pool = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            val looper = shadowOf(Looper.getMainLooper())
            if (pool.activeCount > 0 || pool.queue.isNotEmpty()) looper.idle() else looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }
}

// Stand-in for Ion (com.koushikdutta.ion; the served 2.2.1 needs android.support): a GET of the
// URL on a background thread whose body, as a string, is handed to the callback on the main thread.
package com.koushikdutta.ion

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.koushikdutta.async.future.FutureCallback
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

class Ion private constructor() {

    class Builder internal constructor() {
        fun load(url: String) = Loader(url)
    }

    class Loader internal constructor(private val url: String) {
        fun asString() = StringRequest(url)
    }

    class StringRequest internal constructor(private val url: String) {
        /**
         * This returns nothing, while Ion's setCallback returns the Future, so a request here
         * cannot be cancelled.
         */
        fun setCallback(callback: FutureCallback<String>) {
            executor.execute {
                var result: String? = null
                var error: Exception? = null
                try {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    try {
                        result = conn.inputStream.bufferedReader().use { it.readText() }
                    } finally {
                        conn.disconnect()
                    }
                } catch (e: Exception) {
                    error = e
                }
                Handler(Looper.getMainLooper()).post { callback.onCompleted(error, result) }
            }
        }
    }

    companion object {
        private val executor = Executors.newCachedThreadPool()

        /**
         * The context is ignored here, unlike Ion, which ties each request to it.
         */
        @JvmStatic
        fun with(context: Context) = Builder()
    }
}

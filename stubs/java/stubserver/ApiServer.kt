// Stand-in for the app's API server (the real one cannot be had): a small in-memory HTTP server
// answering the endpoints of config/ServerConfig from state it keeps and fixed data in stubs/data.
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** One request: method, path and the merged parameters (query string, then form or JSON body). */
class Req(val method: String, val path: String, val params: Map<String, String>) {
    fun str(k: String): String? = params[k]?.takeIf { it.isNotEmpty() && it != "null" }
    fun int(k: String): Int? = str(k)?.trim()?.toIntOrNull()
    fun need(k: String): String = str(k) ?: throw ApiError(Status.INVALID_PARAM, "$k is missing")
    fun needInt(k: String): Int = int(k) ?: throw ApiError(Status.INVALID_PARAM, "$k is not a number")
    fun page(): Int = (int("page") ?: int("p") ?: 1).coerceAtLeast(1)
}

class Resp(val code: Int, val type: String, val body: ByteArray)

class ApiError(val status: Int, message: String) : Exception(message)

/** Status values of utils/Flags.Status the app checks. */
object Status {
    const val SUCCESS = 100; const val NO_DATA = 95; const val INVALID_PARAM = 80; const val AUTH_FAIL = 60
    const val APP_UPDATE = 55; const val MAINTENANCE = 50; const val BLACKLIST = 40; const val NO_POINT = 30
}

fun json(o: JSONObject) = Resp(200, "application/json; charset=utf-8", o.toString().toByteArray())
fun ok(result: Any? = null, vararg extra: Pair<String, Any?>): Resp {
    val o = JSONObject().put("status", Status.SUCCESS).put("message", "success")
    if (result != null) o.put("result", result)
    for ((k, v) in extra) o.put(k, v ?: JSONObject.NULL)
    return json(o)
}
fun fail(status: Int, message: String) = json(JSONObject().put("status", status).put("message", message))
fun text(s: String, type: String = "text/plain; charset=utf-8") = Resp(200, type, s.toByteArray())
fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { for ((k, v) in kv) put(k, v ?: JSONObject.NULL) }
fun arr(items: Iterable<Any>) = JSONArray().apply { items.forEach { put(it) } }

class ApiServer(port: Int = 0, dataDir: File = File("stubs/data")) {
    val store = Store(Fixed.load(dataDir))
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private var pool: ExecutorService? = null
    private val routes: Map<String, (Req) -> Resp> = Routes(store).table

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"
    val s3Url: String get() = "$baseUrl/s3"

    init {
        store.base = baseUrl
        server.createContext("/") { ex -> try { reply(ex, dispatch(ex)) } finally { ex.close() } }
    }

    fun start(): ApiServer {
        pool = Executors.newCachedThreadPool().also { server.executor = it }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        pool?.shutdownNow()
    }

    private fun dispatch(ex: HttpExchange): Resp {
        val path = ex.requestURI.rawPath.trimEnd('/')
        val req = Req(ex.requestMethod, path, readParams(ex))
        return try {
            when {
                path.startsWith("/s3/") -> file(path.removePrefix("/s3/"))
                path.startsWith("/image/") -> file("icon_image/" + path.removePrefix("/image/"))
                    .takeIf { it.code == 200 } ?: file("icon_image_default/" + path.removePrefix("/image/"))
                else -> {
                    val h = routes[path] ?: return Resp(404, "text/plain", "no such endpoint: $path".toByteArray())
                    synchronized(store) {
                        if (path.startsWith("/api/") && store.fixed.config.optBoolean("maintenance"))
                            fail(Status.MAINTENANCE, store.fixed.config.optString("maintenance_message", "maintenance"))
                        else h(req)
                    }
                }
            }
        } catch (e: ApiError) {
            fail(e.status, e.message ?: "error")
        } catch (e: Exception) {
            fail(90, e.toString())
        }
    }

    private fun file(key: String): Resp {
        val bytes = synchronized(store) { store.files[key] } ?: store.fixed.placeholder(key)
            ?: return Resp(404, "text/plain", "no such file".toByteArray())
        return Resp(200, mimeOf(key), bytes)
    }

    private fun reply(ex: HttpExchange, r: Resp) {
        ex.responseHeaders.set("Content-Type", r.type)
        ex.sendResponseHeaders(r.code, if (r.body.isEmpty()) -1 else r.body.size.toLong())
        if (r.body.isNotEmpty()) ex.responseBody.use { it.write(r.body) }
    }

    private fun readParams(ex: HttpExchange): Map<String, String> {
        val m = LinkedHashMap<String, String>()
        parseForm(ex.requestURI.rawQuery, m)
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8).trim()
        when {
            body.startsWith("{") -> {
                val o = JSONObject(body)
                for (k in o.keys()) if (!o.isNull(k)) m[k] = o.get(k).toString()
            }
            body.isNotEmpty() -> parseForm(body, m)
        }
        return m
    }

    private fun parseForm(s: String?, m: MutableMap<String, String>) {
        s?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            val i = it.indexOf('=')
            val k = if (i < 0) it else it.substring(0, i)
            val v = if (i < 0) "" else it.substring(i + 1)
            m[dec(k)] = dec(v)
        }
    }

    private fun dec(s: String) = try { URLDecoder.decode(s, "UTF-8") } catch (e: IllegalArgumentException) { s }
}

fun mimeOf(name: String) = when (name.substringAfterLast('.').lowercase()) {
    "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "gif" -> "image/gif"
    "wav" -> "audio/wav"; "mp3" -> "audio/mpeg"; "m4a", "mp4", "aac" -> "audio/mp4"; "3gp" -> "audio/3gpp"
    else -> "application/octet-stream"
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8080
    val dir = File(args.getOrNull(1) ?: "stubs/data")
    val s = ApiServer(port, dir).start()
    println("API server: ${s.baseUrl}")
    println("S3 files:   ${s.s3Url}")
    println("Run the app with: -Dringring.api.domain=${s.baseUrl} -Dringring.api.s3=${s.s3Url}")
}

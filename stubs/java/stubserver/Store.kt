// Stand-in for the app's API server: the in-memory state it keeps and the fixed data it reads.
package stubserver

import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import javax.imageio.ImageIO

/** Fixed data from stubs/data (JSON files, cast codes as TSV). */
class Fixed(private val dir: File) {
    val config = obj("config.json")
    val feels = list("feels.json")
    val coinItems = list("coin_items.json")
    val ranks = list("ranks.json").sortedBy { it.getInt("min_minutes") }
    val banners = list("banners.json")
    val notices = list("notices.json")
    val tutorials = list("tutorials.json")
    val icons = list("icons.json")
    val backs = list("backs.json")
    val samples = list("samples.json")
    val casts = list("casts.json")
    val pages = obj("pages.json")
    val castCodes: Map<String, String> = File(dir, "cast_codes.tsv").takeIf { it.exists() }?.readLines()
        ?.filter { it.isNotBlank() && !it.startsWith("#") }?.map { it.split('\t') }
        ?.associate { it[0].trim() to it.getOrElse(1) { "" }.trim() } ?: emptyMap()

    /** File names the fixed data links to; they are served as generated placeholder bytes. */
    private val fixedNames = HashSet<String>().also { names ->
        fun walk(v: Any?) {
            when (v) {
                is JSONObject -> v.keys().forEach { walk(v.get(it)) }
                is JSONArray -> for (i in 0 until v.length()) walk(v.get(i))
                is String -> if (mediaExt(v) != null) names.add(v)
            }
        }
        listOf(config, pages).forEach { walk(it) }
        listOf(feels, coinItems, banners, notices, tutorials, icons, backs, samples, casts).forEach { l -> l.forEach { walk(it) } }
    }

    private fun obj(name: String) = File(dir, name).takeIf { it.exists() }?.let { JSONObject(it.readText()) } ?: JSONObject()
    private fun list(name: String): List<JSONObject> = File(dir, name).takeIf { it.exists() }
        ?.let { f -> JSONArray(f.readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } } } ?: emptyList()

    fun placeholder(key: String): ByteArray? {
        val name = key.substringAfterLast('/')
        if (name !in fixedNames) return null
        return if (mediaExt(name) == "image") image(name) else silence()
    }

    private fun image(seed: String): ByteArray {
        val img = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
        val rgb = seed.hashCode() and 0xFFFFFF
        for (x in 0 until 16) for (y in 0 until 16) img.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** Half a second of silence as 8 kHz 16-bit mono WAV. */
    private fun silence(): ByteArray {
        val data = 8000
        val out = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        out.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data)
        return out.array()
    }

    companion object {
        fun load(dir: File) = Fixed(dir)
        fun mediaExt(name: String) = when (name.substringAfterLast('.', "").lowercase()) {
            "png", "jpg", "jpeg", "gif" -> "image"
            "wav", "mp3", "m4a", "aac", "3gp", "mp4" -> "voice"
            else -> null
        }
    }
}

class User(val id: Int, var uuid: String, var name: String, var gender: Int, var feel: Int) {
    var userType = "1"; var castFlag = "0"; var adminFlg = "0"
    var oneline = ""; var intro = ""; var tags = arrayOf("", "", ""); var situation = ""; var voiceFeature = ""
    var voice = ""; var icon = ""; var iconType = "1"; var bg = ""; var bgType = "1"
    val subIcons = sortedMapOf<String, String>(); var detail: JSONObject? = null; var color: String? = null
    var loginFlg = "9"; var lastLogin = now(); val created = now()
    var standBy = 0; var standByStart = 0L; var standByMinutes = 0; val standByLog = mutableListOf<LongArray>()
    var pointFlg = "0"; var coin = 0; var ticket = 0; var birthday: String? = null
    var inheritCode: String? = null; var inheritPwd: String? = null; var pushToken: String? = null; var telHash: String? = null
    var rank = 1; var callSeconds = 0; val blocks = mutableSetOf<Int>(); var castFeels = listOf<Int>()
    var followerSeen = 0L; var notifiedFollowersAt = 0L; var castCode: String? = null
    val coinNotices = mutableListOf<JSONObject>()
    val isCast get() = userType == "2"
}

class Follow(val follower: Int, val following: Int, val at: Long = now())
class Msg(val id: Int, val room: String, val from: Int, val to: Int, val text: String, val extra: String, val duration: String = "0") {
    val at = now(); var read = false
}
class Diary(val id: Int, val castId: Int, val text: String, val img: String, val voice: String) {
    val at = now(); val likes = LinkedHashSet<Int>()
}
class Review(val from: Int, val to: Int, val mark: Int, val text: String, val callsid: String?, val at: Long = now())
class Report(val to: Int, val by: Int, val text: String, val at: Long = now())
class Schedule(val castId: Int, val date: String, val start: String, val end: String) { var alerted = false }
class Gallery(val castId: Int, val no: Int, var title: String, var image: String, var voice: String)
class FavoVoice(val id: Int, val userId: Int, val castId: Int, val voiceName: String, val at: Long = now())
/** One coin/point movement; get = received by userId (purchase, bonus, earnings), else spent on otherId. */
class Ledger(val userId: Int, val otherId: Int?, val eventType: String, val coin: Int, val point: Int,
             val text: String, val call: Call?, val get: Boolean, val at: Long = now()) {
    var reviewed = false
    val callsid get() = call?.sid
}
class PointGrant(val userId: Int, val point: Int, var left: Int, val required: String, val expires: Long, val at: Long = now())
class Call(val id: Int, val caller: Int, val callee: Int, val start: Long) {
    var end: Long? = null; var sid: String? = null; var seconds = 0; var coin = 0; var point = 0
    var type = "CoinCall"; var rankup = ""
}

fun now() = System.currentTimeMillis()
fun fmt(t: Long, p: String = "yyyy-MM-dd HH:mm:ss"): String = SimpleDateFormat(p).format(Date(t))
fun elapsed(t: Long): String {
    val m = (now() - t) / 60000
    return when { m < 1 -> "たった今"; m < 60 -> "${m}分前"; m < 1440 -> "${m / 60}時間前"; else -> "${m / 1440}日前" }
}

class Store(val fixed: Fixed) {
    val users = LinkedHashMap<Int, User>()
    val follows = mutableListOf<Follow>()
    val msgs = mutableListOf<Msg>()
    val diaries = mutableListOf<Diary>()
    val reviews = mutableListOf<Review>()
    val reports = mutableListOf<Report>()
    val schedules = mutableListOf<Schedule>()
    val galleries = mutableListOf<Gallery>()
    val favos = mutableListOf<FavoVoice>()
    val ledger = mutableListOf<Ledger>()
    val points = mutableListOf<PointGrant>()
    val calls = mutableListOf<Call>()
    val orders = HashSet<String>()
    val actions = ArrayDeque<JSONObject>()
    val tokens = HashMap<String, Int>()
    val callAlias = HashMap<String, Call>()
    val files = HashMap<String, ByteArray>()
    /** Who last looked at a room (lists it, opens the profile, writes in it): that user reads it. */
    val roomViewer = HashMap<String, Int>()
    var lastStatusTarget: Int? = null
    var base = ""
    private var seq = 0
    private var userSeq = 0

    val conf get() = fixed.config
    fun next() = ++seq

    init {
        for (c in fixed.casts) {
            val u = newUser(c.optString("uuid", "cast-${c.getString("name")}"), c.getString("name"), c.optInt("gender", 1), 0)
            u.userType = "2"; u.castFlag = "1"; u.oneline = c.optString("oneline_text"); u.intro = c.optString("intro_text")
            u.tags = Array(3) { c.optString("tag${it + 1}") }; u.situation = c.optString("spcl_situation")
            u.voiceFeature = c.optString("voice_Characteristic"); u.voice = c.optString("voice"); u.icon = c.optString("icon", u.icon)
            u.pointFlg = c.optString("point_flg", "0"); u.loginFlg = c.optString("login_flg", "9")
            u.castFeels = c.optJSONArray("feels")?.let { a -> (0 until a.length()).map { a.getInt(it) } } ?: emptyList()
        }
    }

    fun newUser(uuid: String, name: String, gender: Int, feel: Int) = User(++userSeq, uuid, name, gender, feel).also {
        it.icon = fixed.icons.firstOrNull()?.getString("icon_name") ?: ""
        it.bg = fixed.backs.firstOrNull()?.getString("bg_name") ?: ""
        it.ticket = conf.optInt("start_ticket"); users[it.id] = it
    }

    fun user(id: Int?) = id?.let { users[it] }
    fun need(req: Req, key: String) = user(req.int(key)) ?: throw ApiError(Status.INVALID_PARAM, "unknown user ($key)")
    fun cast(req: Req, key: String) = need(req, key).also { if (!it.isCast) throw ApiError(Status.INVALID_PARAM, "not a cast") }

    fun room(a: Int, b: Int) = if (a < b) "${a}_$b" else "${b}_$a"
    fun blockedEither(a: Int, b: Int) = user(a)?.blocks?.contains(b) == true || user(b)?.blocks?.contains(a) == true
    fun blockedBy(id: Int) = users.values.filter { id in it.blocks }.map { it.id }
    fun following(a: Int, b: Int) = follows.any { it.follower == a && it.following == b }
    fun isBlacklisted(u: User) = reports.filter { it.to == u.id }.map { it.by }.toSet().size >= conf.optInt("report_blacklist", 5)

    fun validPoints(u: User) = points.filter { it.userId == u.id && it.expires > now() }.sumOf { it.left }
    fun spendPoints(u: User, n: Int) {
        var rest = n
        for (g in points.filter { it.userId == u.id && it.expires > now() && it.left > 0 }.sortedBy { it.expires }) {
            val take = minOf(rest, g.left); g.left -= take; rest -= take
            if (rest == 0) break
        }
    }
    fun grantPoints(u: User, n: Int, reason: String, hours: Int) {
        points.add(PointGrant(u.id, n, n, reason, now() + hours * 3600_000L))
    }
    fun purchased(u: User) = ledger.any { it.userId == u.id && it.eventType == PURCHASE }

    /** Rank row of a user by total call minutes; ranks.json holds rank, name, min_minutes, add_rate, voice_quantity. */
    fun rankRow(u: User): JSONObject? = fixed.ranks.lastOrNull { it.getInt("min_minutes") <= u.callSeconds / 60 }
    /** Call minutes left to the next rank of ranks.json, 0 at the top rank. */
    fun minutesToNextRank(u: User) = fixed.ranks.firstOrNull { it.getInt("min_minutes") > u.callSeconds / 60 }?.let { it.getInt("min_minutes") - u.callSeconds / 60 } ?: 0
    /** Moves the stored rank up to the one earned and gives the ranks passed on the way as RankupDialogFragment reads them,
     *  "rank,icon,min_minutes,add_rate,voice_quantity|...", or "". */
    fun rankUp(u: User): String {
        val earned = rankRow(u)?.getInt("rank") ?: u.rank
        val passed = fixed.ranks.filter { it.getInt("rank") in (u.rank + 1)..earned }
            .map { r -> listOf("rank", "icon", "min_minutes", "add_rate", "voice_quantity").joinToString(",") { r.optString(it) } }
        if (earned > u.rank) u.rank = earned
        return passed.joinToString("|")
    }

    fun reviewStats(castId: Int): Pair<Double, Int> {
        val r = reviews.filter { it.to == castId }
        return (if (r.isEmpty()) 0.0 else r.map { it.mark }.average()) to r.size
    }
    fun earnings(castId: Int) = ledger.filter { it.userId == castId && it.get && it.otherId != null }.sumOf { it.coin + it.point }

    /** Stand-by ends by itself once its time is up. */
    fun refreshStandBy(u: User) {
        if (u.standBy == 1 && u.standByMinutes > 0 && now() > u.standByStart + u.standByMinutes * 60_000L)
            endStandBy(u, u.standByStart + u.standByMinutes * 60_000L)
    }
    fun endStandBy(u: User, at: Long = now()): Int {
        if (u.standBy != 1) return 0
        u.standByLog.add(longArrayOf(u.standByStart, at)); u.standBy = 0
        return ((at - u.standByStart) / 60000).toInt()
    }

    fun saveFile(folder: String, prefix: String, b64: String): String {
        val bytes = try { Base64.getMimeDecoder().decode(b64.trim()) } catch (e: IllegalArgumentException) { null }
        if (bytes == null || bytes.isEmpty()) throw ApiError(Status.INVALID_PARAM, "file is not Base64")
        val name = "${prefix}_${next()}.${sniff(bytes)}"
        files["$folder/$name"] = bytes
        return name
    }
    fun hasFile(folder: String, name: String) = files.containsKey("$folder/$name") || fixed.placeholder("$folder/$name") != null

    private fun sniff(b: ByteArray): String = when {
        b.size > 4 && b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() -> "png"
        b.size > 2 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() -> "jpg"
        b.size > 4 && String(b, 0, 4) == "RIFF" -> "wav"
        b.size > 3 && String(b, 0, 3) == "ID3" -> "mp3"
        b.size > 8 && String(b, 4, 4) == "ftyp" -> "m4a"
        b.size > 6 && String(b, 0, 6) == "#!AMR\n" -> "amr"
        else -> "bin"
    }

    /** A cast as the home, category and more lists show it. */
    fun castRow(c: User): JSONObject {
        refreshStandBy(c)
        val (point, count) = reviewStats(c.id)
        return obj("id" to c.id, "name" to c.name, "oneline_text" to c.oneline, "intro_text" to c.intro, "login_flg" to c.loginFlg,
            "tag1" to c.tags[0], "tag2" to c.tags[1], "tag3" to c.tags[2],
            "prom_color" to c.standBy, "prom_info" to if (c.standBy == 1) "待機中" else "",
            "point_flg" to c.pointFlg, "img_file" to c.icon, "icon_type" to c.iconType, "voice" to c.voice,
            "review_count" to count, "review_point" to point)
    }

    /** A user row of the like, user and follow lists. */
    fun userRow(u: User) = obj("profile_img" to u.icon, "icon_type" to u.iconType, "profile_name" to u.name,
        "last_login" to elapsed(u.lastLogin), "user_id" to u.id, "user_type" to u.userType,
        "coin_cnt" to if (u.isCast) null else u.coin, "is_purchased" to purchased(u))

    fun visibleCasts(me: Int?) = users.values.filter { it.isCast && it.castFlag == "1" && (me == null || !blockedEither(me, it.id)) }
        .sortedWith(compareBy<User>({ it.loginFlg != "1" }, { -it.lastLogin }))

    companion object {
        const val PURCHASE = "30101"; const val GIFT = "30010"; const val CALL = "30030"; const val BONUS = "10020"
        fun <T> paged(l: List<T>, page: Int, size: Int = 20) = l.drop((page - 1) * size).take(size)
    }
}

// Stand-in for the app's API server: the routing table (path -> handler) and the account,
// session and profile handlers.
package stubserver

import org.json.JSONObject

class Routes(val s: Store) {
    val table = HashMap<String, (Req) -> Resp>()
    fun on(path: String, h: (Req) -> Resp) { table[path] = h }

    init { account(); profile(); social(); chat(); coins(); info() }

    private fun account() {
        on("/api/profile/addNewUser") { r ->
            val uuid = r.need("ui"); val name = r.need("name").trim()
            if (name.length !in 1..20) throw ApiError(Status.INVALID_PARAM, "name length")
            if (s.users.values.any { it.uuid == uuid }) throw ApiError(Status.INVALID_PARAM, "uuid already registered")
            val u = s.newUser(uuid, name, r.int("g") ?: 0, r.int("f") ?: 0)
            val bonus = s.conf.optInt("start_coin")
            if (bonus > 0) {
                u.coin += bonus
                s.ledger.add(Ledger(u.id, null, Store.BONUS, bonus, 0, "登録ボーナス", null, true))
                u.coinNotices.add(obj("reason" to "登録ボーナス", "add_coin" to bonus))
            }
            ok(obj("new_id" to u.id))
        }
        on("/api/profile/login") { r ->
            val u = s.users.values.firstOrNull { it.uuid == r.need("uid") } ?: throw ApiError(Status.AUTH_FAIL, "ユーザーが見つかりません。")
            val minVer = s.conf.optString("min_ver", "")
            if (minVer.isNotEmpty() && verLess(r.str("ver") ?: "0", minVer)) throw ApiError(Status.APP_UPDATE, "アップデートしてください。")
            if (s.isBlacklisted(u)) throw ApiError(Status.BLACKLIST, "利用が停止されています。")
            u.loginFlg = "1"; u.lastLogin = now()
            val rank = s.rankRow(u)
            ok(obj("status" to 1, "id" to u.id, "user_type" to u.userType, "name" to u.name, "gender" to u.gender,
                "block_list" to u.blocks.joinToString(","), "blocked_list" to s.blockedBy(u.id).joinToString(","),
                "cast_flag" to u.castFlag, "ticket" to u.ticket, "user_rank" to u.rank, "rank_name" to rank?.optString("name"),
                "add_rate" to (rank?.optInt("add_rate") ?: 0), "voice_quantity" to (rank?.optInt("voice_quantity") ?: 0),
                "is_purchase" to if (s.purchased(u)) "1" else "0", "point_flg" to u.pointFlg,
                "is_new_msg" to if (s.msgs.any { it.to == u.id && !it.read }) "1" else "0", "tel_number" to u.telHash))
        }
        on("/api/profile/logout") { r -> s.need(r, "id").loginFlg = "9"; ok() }
        on("/api/profile/userlogStatus") { r ->
            val u = s.need(r, "id"); s.lastStatusTarget = u.id; s.refreshStandBy(u)
            ok(obj("login_flag" to u.loginFlg, "point_flg" to u.pointFlg, "stand_by" to u.standBy))
        }
        on("/api/v2/profile/updateLoginFlag") { r ->
            val u = s.need(r, "user_id"); val flg = r.need("login_flg")
            if (flg !in listOf("1", "5", "9")) throw ApiError(Status.INVALID_PARAM, "login_flg")
            u.loginFlg = flg; u.lastLogin = now()
            callFlag(u, flg)
            ok()
        }
        on("/api/fcm/addToken") { r -> s.need(r, "id").pushToken = r.need("token"); ok() }
        on("/api/actions/addAction") { r ->
            s.actions.addLast(JSONObject(r.params as Map<*, *>).put("at", fmt(now())))
            while (s.actions.size > 1000) s.actions.removeFirst()
            ok()
        }
        on("/api/profile/updateInheritancePassword") { r ->
            val u = s.need(r, "id"); val p = r.need("p")
            if (p.length < 4) throw ApiError(Status.INVALID_PARAM, "password too short")
            if (u.inheritCode == null) u.inheritCode = generateSequence { randomCode(8) }.first { c -> s.users.values.none { it.inheritCode == c } }
            u.inheritPwd = p
            ok(obj("inheriting_code" to u.inheritCode, "password" to p))
        }
        on("/api/v4/inheritancecode/inheritanceCodeLogin") { r ->
            val code = r.need("code"); val pwd = r.need("password"); val uuid = r.need("uuid")
            val u = s.users.values.firstOrNull { it.inheritCode == code && it.inheritPwd == pwd }
                ?: throw ApiError(Status.AUTH_FAIL, "引き継ぎコードまたはパスワードが違います。")
            u.uuid = uuid; u.inheritCode = null; u.inheritPwd = null
            ok(obj("id" to u.id, "favo_voice" to s.favos.filter { it.userId == u.id }.joinToString(",") { it.voiceName }))
        }
        on("/api/firebaseauth/checkPhoneRegister") { r ->
            val h = r.need("tel_number")
            ok(null, "is_registered" to if (s.users.values.any { it.telHash == h }) "1" else "0")
        }
        on("/api/firebaseauth/registerPhoneNumber") { r ->
            val u = s.need(r, "user_id"); val h = r.need("tel_number")
            if (u.telHash != null || s.users.values.any { it.telHash == h }) return@on ok(null, "error" to true)
            u.telHash = h
            val pt = s.conf.optInt("auth_point"); val hours = s.conf.optInt("auth_point_hours", 72)
            if (pt > 0) s.grantPoints(u, pt, "auth", hours)
            ok(arr(listOf(obj("point" to pt, "validity_period_hours" to hours))), "error" to false)
        }
        on("/api/twilo/accessToken") { r ->
            val u = s.need(r, "identity")
            val token = "stub-twilio-${u.id}-${randomCode(16)}"
            s.tokens[token] = u.id
            text(token)
        }
        on("/api/cast/castCode") { r ->
            val u = s.need(r, "id"); val code = r.need("cast_code")
            val pwd = s.fixed.castCodes[code]
            if (pwd == null || pwd != r.str("password") || s.users.values.any { it.castCode == code && it.id != u.id })
                throw ApiError(Status.AUTH_FAIL, "キャストコードが違います。")
            u.castCode = code; u.userType = "2"; u.castFlag = "0"
            ok()
        }
        on("/api/profile/makeCastFinal") { r ->
            val u = s.need(r, "id")
            if (u.castCode == null) throw ApiError(Status.INVALID_PARAM, "no cast code")
            val ids = listOf("fid1", "fid2", "fid3").mapNotNull { r.int(it) }
            if (ids.isEmpty() || ids.any { id -> s.fixed.feels.none { it.getInt("feel_id") == id } }) throw ApiError(Status.INVALID_PARAM, "fid")
            u.castFeels = ids; u.castFlag = "1"
            ok()
        }
    }

    /** Busy (5) starts a call of the caller with the user whose status was looked up last; active (1) of either side ends it. */
    private fun callFlag(u: User, flg: String) {
        val open = s.calls.lastOrNull { (it.caller == u.id || it.callee == u.id) && it.end == null }
        if (flg == "5" && open == null) {
            val target = s.user(s.lastStatusTarget) ?: return
            if (target.isCast != u.isCast) s.calls.add(Call(s.next(), u.id, target.id, now()))
        } else if (flg != "5" && open != null) finishCall(open)
    }

    /** Ends a call: bills the user side (free ticket, else coins then points), pays the cast, logs it in the chat. */
    fun finishCall(c: Call) {
        if (c.end != null) return
        c.end = now(); c.seconds = ((c.end!! - c.start) / 1000).toInt()
        val a = s.users[c.caller]!!; val b = s.users[c.callee]!!
        val caller = if (a.isCast) b else a; val callee = if (a.isCast) a else b
        val rate = s.conf.optInt("coin_per_min", 150)
        val minutes = (c.seconds + 59) / 60
        when {
            c.seconds == 0 -> c.type = "CoinCall"
            caller.ticket > 0 -> { caller.ticket--; c.type = "FreeTicket" }
            else -> {
                var cost = minutes * rate
                c.coin = minOf(cost, caller.coin); caller.coin -= c.coin; cost -= c.coin
                if (callee.pointFlg == "1" || s.purchased(caller)) { c.point = minOf(cost, s.validPoints(caller)); s.spendPoints(caller, c.point) }
                c.type = if (c.coin == 0 && c.point > 0) "PointCall" else "CoinCall"
            }
        }
        if (c.seconds > 0) {
            caller.callSeconds += c.seconds; callee.callSeconds += c.seconds
            s.ledger.add(Ledger(caller.id, callee.id, Store.CALL, c.coin, c.point, "通話", c, false))
            s.ledger.add(Ledger(callee.id, caller.id, Store.CALL, c.coin, c.point, "通話", c, true))
            c.rankup = s.rankUp(caller)
        }
        val d = "%02d:%02d".format(c.seconds / 60, c.seconds % 60)
        s.msgs.add(Msg(s.next(), s.room(a.id, b.id), a.id, b.id, d, if (c.seconds > 0) "4" else "5", d))
    }

    private fun profile() {
        on("/api/profile/getProfilePage") { r ->
            val u = s.need(r, "id"); val me = s.user(r.int("myid"))
            if (me != null) s.roomViewer[s.room(me.id, u.id)] = me.id
            val (point, count) = s.reviewStats(u.id)
            ok(obj("id" to u.id, "name" to u.name, "intro_text" to u.intro, "icon" to u.icon, "icon_type" to u.iconType,
                "bgimage" to u.bg, "bg_type" to u.bgType, "follow_flg" to (me != null && s.following(me.id, u.id)),
                "login_flg" to u.loginFlg, "user_type" to u.userType, "oneline_text" to u.oneline,
                "tag1" to u.tags[0], "tag2" to u.tags[1], "tag3" to u.tags[2], "spcl_situation" to u.situation,
                "voice" to u.voice, "point_flg" to u.pointFlg, "review_point" to point, "review_count" to count,
                "login_time" to u.voiceFeature, "rank" to u.rank.toString()))
        }
        on("/api/profile/getMyPage") { r ->
            val u = s.need(r, "id"); s.refreshStandBy(u)
            val (rp, rc) = s.reviewStats(u.id)
            val soon = s.points.filter { it.userId == u.id && it.left > 0 && it.expires > now() && it.expires < now() + 86400_000L * 3 }.sumOf { it.left }
            val pts = s.validPoints(u)
            ok(obj("id" to u.id, "name" to u.name, "icon" to u.icon, "icon_type" to u.iconType, "bgimage" to u.bg, "bg_type" to u.bgType,
                "intro_text" to u.intro, "oneline_text" to u.oneline, "feel_name" to feelName(u.feel), "dateOfBirth" to u.birthday,
                "total_call_time" to s.minutesToNextRank(u), "point" to pts, "is_soon_expired_point" to soon, "ticket" to u.ticket,
                "coin" to u.coin, "inheriting_code" to u.inheritCode, "admin_flg" to u.adminFlg,
                "tag1" to u.tags[0], "tag2" to u.tags[1], "tag3" to u.tags[2], "spcl_situation" to u.situation,
                "voice_Characteristic" to u.voiceFeature, "voice" to u.voice, "login_flg" to u.loginFlg,
                "review_point" to rp, "review_count" to rc, "cast_flg" to u.castFlag, "user_type" to u.userType,
                "tel_time_limit" to (u.coin + pts) / s.conf.optInt("coin_per_min", 150)), "ticket" to u.ticket)
        }
        fun edit(path: String, set: (User, String) -> Unit) = on(path) { r -> set(s.need(r, "id"), r.params["tx"] ?: throw ApiError(Status.INVALID_PARAM, "tx")); ok() }
        edit("/api/profile/nameUpdate") { u, t -> if (t.isBlank() || t.length > 20) throw ApiError(Status.INVALID_PARAM, "name"); u.name = t.trim() }
        edit("/api/profile/oneLineTextUpdate") { u, t -> u.oneline = t }
        edit("/api/profile/introTextUpdate") { u, t -> u.intro = t }
        edit("/api/profile/spclSituationUpdate") { u, t -> u.situation = t }
        edit("/api/profile/loginTimeUpdate") { u, t -> u.voiceFeature = t }
        on("/api/profile/tagsUpdate") { r -> val u = s.need(r, "id"); u.tags = Array(3) { r.params["tag${it + 1}"] ?: "" }; ok() }
        // type 1 names one of the fixed pictures, any other type uploads one (Base64)
        fun picture(path: String, param: String, fixed: List<JSONObject>, set: (User, String, String) -> Unit) = on(path) { r ->
            val u = s.need(r, "id"); val v = r.need(param)
            val type = if (r.str("type") == "1") "1" else "2"
            if (type == "1" && fixed.none { it.getString("${param}_name") == v }) throw ApiError(Status.INVALID_PARAM, param)
            val name = if (type == "1") v else s.saveFile("${param}_image", "${param}_${u.id}", v)
            set(u, name, type); ok(name)
        }
        picture("/api/profile/updateProfileIcon", "icon", s.fixed.icons) { u, name, type -> u.icon = name; u.iconType = type }
        picture("/api/profile/updateUserBg", "bg", s.fixed.backs) { u, name, type -> u.bg = name; u.bgType = type }
        on("/api/profile/subIcon") { r ->
            if (r.method == "GET") {
                val c = s.need(r, "cast_id")
                ok(arr(c.subIcons.map { (t, f) -> obj("sub_type" to t, "img_file" to f) }))
            } else {
                val u = s.need(r, "id"); val t = r.need("sub_type")
                if (t !in listOf("1", "2")) throw ApiError(Status.INVALID_PARAM, "sub_type")
                u.subIcons[t] = s.saveFile("icon_image", "sub_${u.id}", r.need("icon"))
                ok(u.subIcons[t])
            }
        }
        on("/api/profile/updateProfileVoice") { r ->
            val u = s.need(r, "id"); u.voice = s.saveFile("cast_voice", "voice_${u.id}", r.need("voice"))
            ok(u.voice, "filename" to u.voice)
        }
        on("/api/profile/detail") { r ->
            if (r.method == "GET") {
                val c = s.need(r, "cast_id")
                if (c.detail == null && c.color == null) return@on ok(false)
                val o = JSONObject(c.detail?.toString() ?: "{}")
                for (k in QUESTIONS) if (!o.has(k)) o.put(k, JSONObject.NULL)
                ok(o.put("color", c.color ?: JSONObject.NULL))
            } else {
                val c = s.cast(r, "cast_id")
                c.detail = obj(*QUESTIONS.map { it to (r.params[it] ?: "") }.toTypedArray())
                ok(true)
            }
        }
        on("/api/profile/color") { r ->
            val c = s.cast(r, "cast_id"); val col = r.need("color").removePrefix("#")
            if (!col.matches(Regex("[0-9a-fA-F]{6}([0-9a-fA-F]{2})?"))) throw ApiError(Status.INVALID_PARAM, "color")
            c.color = col; ok()
        }
        on("/api/profile/gallery") { r ->
            val c = s.need(r, "cast_id")
            if (r.method == "GET") return@on ok(arr(s.galleries.filter { it.castId == c.id }.sortedBy { it.no }
                .map { obj("gallery_no" to it.no, "title" to it.title, "image_name" to it.image, "voice_name" to it.voice) }))
            val no = r.needInt("gallery_no"); val title = r.need("title"); val img = r.need("image_name"); val voice = r.need("voice_name")
            if (no !in 1..s.conf.optInt("gallery_max", 5)) throw ApiError(Status.INVALID_PARAM, "gallery_no")
            if (!s.hasFile("gallery_image", img) || !s.hasFile("gallery_voice", voice)) throw ApiError(Status.INVALID_PARAM, "unknown file")
            val g = s.galleries.firstOrNull { it.castId == c.id && it.no == no }
            if (g == null) s.galleries.add(Gallery(c.id, no, title, img, voice)) else { g.title = title; g.image = img; g.voice = voice }
            ok()
        }
        on("/api/profile/gallery_image") { r -> val c = s.need(r, "cast_id"); ok(s.saveFile("gallery_image", "gallery_${c.id}", r.need("image_file"))) }
        on("/api/profile/gallery_voice") { r ->
            val c = s.need(r, "cast_id"); val f = s.saveFile("gallery_voice", "gallery_${c.id}", r.need("voice_file"))
            ok(f, "filename" to f)
        }
        on("/api/profile/delete_gallery") { r ->
            val c = s.need(r, "cast_id"); val no = r.needInt("gallery_no")
            if (!s.galleries.removeIf { it.castId == c.id && it.no == no }) throw ApiError(Status.NO_DATA, "no gallery $no")
            ok()
        }
        on("/api/profile/userFeelUpdate") { r ->
            val u = s.user(r.int("id")); val f = r.int("fid1") ?: r.int("fid")
            // the app sends the feel as its index (0-5) in the feel list, as sign-up sends "f"
            val done = u != null && f != null && f in 0 until 6
            if (done) u!!.feel = f!!
            // the GET form (FemaleFeelActivity) answers status 1 / 999, the POST form 100 / 80
            if (r.method == "GET") json(obj("status" to if (done) "1" else "999", "message" to ""))
            else if (done) ok() else fail(Status.INVALID_PARAM, "id or fid")
        }
        on("/api/profile/dateofBirthUpdate") { r ->
            val u = s.need(r, "id"); val y = r.needInt("y"); val m = r.needInt("m"); val d = r.needInt("d")
            if (m !in 1..12 || d !in 1..31 || y < 1900) throw ApiError(Status.INVALID_PARAM, "date")
            u.birthday = "%04d年%02d月%02d日".format(y, m, d); ok()
        }
        on("/api/profile/standBy") { r -> val u = s.need(r, "id"); s.refreshStandBy(u); ok(obj("stand_by" to u.standBy)) }
        on("/api/v3/profile/standBy") { r ->
            val u = s.cast(r, "id"); s.refreshStandBy(u)
            when (r.need("st")) {
                "1" -> {
                    // standByTime: hours as StandByDialogFragment offers them ("0.5" to "3")
                    s.endStandBy(u)
                    u.standBy = 1; u.standByStart = now(); u.standByMinutes = ((r.str("standByTime")?.toDoubleOrNull() ?: 0.0) * 60).toInt(); u.loginFlg = "1"
                    ok(obj("stand_by" to 1, "duration" to 0))
                }
                "0" -> ok(obj("stand_by" to 0, "duration" to s.endStandBy(u)))
                else -> throw ApiError(Status.INVALID_PARAM, "st")
            }
        }
        on("/api/profile/setPointFlg") { r ->
            val u = s.cast(r, "user_id"); val f = r.need("point_flg")
            if (f !in listOf("0", "1")) throw ApiError(Status.INVALID_PARAM, "point_flg")
            u.pointFlg = f; ok(f)
        }
        // no rank-up is sent as null (UserMypageFragment fills the page only on a non-empty answer)
        on("/api/profile/updateRank") { r -> ok(obj("rankup_data" to s.rankUp(s.need(r, "user_id")).ifEmpty { null })) }
        on("/api/profile/myTotalYeelPoint") { r -> ok(obj("yeel_point" to s.earnings(s.need(r, "id").id))) }
        on("/api/profile/myRank") { r ->
            val c = s.cast(r, "id"); val mine = s.earnings(c.id)
            ok(obj("rank_position" to 1 + s.visibleCasts(null).count { s.earnings(it.id) > mine }))
        }
        on("/api/profile/myNextRankPoint") { r ->
            val c = s.cast(r, "id"); val mine = s.earnings(c.id)
            val above = s.visibleCasts(null).map { s.earnings(it.id) }.filter { it > mine }.minOrNull()
            ok(obj("next" to (above?.minus(mine) ?: 0)))
        }
        on("/api/schedule/schedule") { r ->
            if (r.method == "GET") {
                val c = s.need(r, "cast_id"); val today = fmt(now(), "yyyy-MM-dd")
                return@on ok(arr(s.schedules.filter { it.castId == c.id && it.date >= today }.sortedBy { it.date + it.start }
                    .map { obj("start_date" to it.date, "start_time" to it.start, "end_time" to it.end) }))
            }
            val c = s.user(r.int("cast_id"))?.takeIf { it.isCast }
            val date = r.str("date"); val st = r.str("start_time"); val en = r.str("end_time")
            if (c == null || date == null || !date.matches(DATE) || st == null || !st.matches(TIME) || en == null || !en.matches(TIME)
                || s.schedules.any { it.castId == c.id && it.date == date && it.start == st && it.end == en })
                return@on json(obj("status" to Status.INVALID_PARAM, "message" to "invalid schedule", "error" to true))
            s.schedules.add(Schedule(c.id, date, st, en))
            ok(null, "error" to false)
        }
        on("/api/schedule/delete_schedule") { r ->
            val c = s.need(r, "cast_id")
            if (!s.schedules.removeIf { it.castId == c.id && it.date == r.str("start_date") && it.start == r.str("start_time") && it.end == r.str("end_time") })
                throw ApiError(Status.NO_DATA, "no such schedule")
            ok()
        }
        on("/api/schedule/broken_schedule") { r ->
            val c = s.need(r, "cast_id"); s.refreshStandBy(c)
            val broken = s.schedules.filter { it.castId == c.id && !it.alerted && slot(it).second < now() }
                .lastOrNull { sc -> val (a, b) = slot(sc); c.standByLog.none { it[0] < b && it[1] > a } }
            broken?.alerted = true
            ok(obj("is_break_schedule" to (broken != null), "start_date" to broken?.date, "start_time" to broken?.start, "end_time" to broken?.end))
        }
    }

    /** Start and end of a schedule slot; 00:00-00:00 (and an end before the start) reach into the next day. */
    private fun slot(sc: Schedule): Pair<Long, Long> {
        val p = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm")
        val a = p.parse("${sc.date} ${sc.start}").time; var b = p.parse("${sc.date} ${sc.end}").time
        if (b <= a) b += 86400_000L
        return a to b
    }

    fun feelName(index: Int) = s.fixed.feels.filter { it.optInt("gender") == 0 }.getOrNull(index)?.optString("feel_txt") ?: ""

    companion object {
        val QUESTIONS = listOf("birthday", "talk", "personality", "boom", "anime", "happy_word", "weak_point", "charming_point", "abstract_me", "debut")
        val DATE = Regex("\\d{4}-\\d{2}-\\d{2}"); val TIME = Regex("\\d{1,2}:\\d{2}")
        fun randomCode(n: Int) = (1..n).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
        fun verLess(a: String, b: String): Boolean {
            val x = a.split('.').map { it.toIntOrNull() ?: 0 }; val y = b.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) { val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }; if (d != 0) return d < 0 }
            return false
        }
    }
}

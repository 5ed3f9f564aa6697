// Stand-in for the app's API server: follows, lists of casts and users, blocks, reports, reviews,
// diaries, messages and chat rooms.
package stubserver

fun Routes.social() {
    fun followRow(other: User, me: Int, key: String) = obj(key to other.id, "user_name" to other.name, "user_icon" to other.icon,
        "icon_type" to other.iconType, "user_login_status" to other.loginFlg, "follow_flag" to s.following(me, other.id),
        "user_type" to other.userType, "is_purchased" to if (s.purchased(other)) "1" else "0",
        "coin_cnt" to if (other.isCast) null else other.coin)

    on("/api/follow/follow") { r ->
        val a = s.need(r, "followers"); val b = s.need(r, "following")
        if (a.id == b.id || s.blockedEither(a.id, b.id)) throw ApiError(Status.INVALID_PARAM, "cannot follow")
        if (!s.following(a.id, b.id)) s.follows.add(Follow(a.id, b.id))
        ok()
    }
    on("/api/follow/unfollow") { r ->
        val a = s.need(r, "followers"); val b = s.need(r, "following")
        if (!s.follows.removeIf { it.follower == a.id && it.following == b.id }) throw ApiError(Status.NO_DATA, "not following")
        ok()
    }
    on("/api/v2/follow/follwing") { r ->
        val me = s.need(r, "id")
        val l = s.follows.filter { it.follower == me.id && !s.blockedEither(me.id, it.following) }.sortedByDescending { it.at }
        ok(arr(Store.paged(l, r.page(), 10).map { followRow(s.users[it.following]!!, me.id, "following") }))
    }
    on("/api/v2/follow/followers") { r ->
        val me = s.need(r, "id"); me.followerSeen = now()
        val l = s.follows.filter { it.following == me.id && !s.blockedEither(me.id, it.follower) }.sortedByDescending { it.at }
        ok(arr(Store.paged(l, r.page(), 10).map { followRow(s.users[it.follower]!!, me.id, "followers") }))
    }
    on("/api/follow/getNewFollowFlag") { r ->
        val me = s.need(r, "id")
        ok(obj("new_flag" to s.follows.any { it.following == me.id && it.at > me.followerSeen }))
    }
    on("/api/follow/sendNotifyToFollowers") { r ->
        val c = s.cast(r, "id")
        if (now() - c.notifiedFollowersAt < 3600_000L) throw ApiError(Status.INVALID_PARAM, "通知は1時間に1回までです。")
        c.notifiedFollowersAt = now()
        ok(obj("count" to s.follows.count { it.following == c.id }, "type" to r.str("type")))
    }

    // lists of casts and users
    on("/api/profile/top") { r ->
        val me = s.user(r.int("id"))
        if (me != null && s.isBlacklisted(me)) throw ApiError(Status.BLACKLIST, "利用が停止されています。")
        ok(arr(s.visibleCasts(me?.id).take(s.conf.optInt("recommend_count", 10)).map { s.castRow(it) }))
    }
    on("/api/top/more") { r -> ok(arr(Store.paged(s.visibleCasts(s.user(r.int("id"))?.id), r.page()).map { s.castRow(it) })) }
    on("/api/v2/top/getUserByFeelId") { r ->
        val f = r.int("feel_id")
        val l = s.visibleCasts(s.user(r.int("id"))?.id).filter { f == null || f in it.castFeels }
        ok(arr(Store.paged(l, r.page()).map { s.castRow(it) }))
    }
    on("/api/tinder/tinderUserList/tinderUserList") { r ->
        val me = s.need(r, "id")
        text(arr(Store.paged(s.visibleCasts(me.id).filter { !s.following(me.id, it.id) }, r.page()).map { s.castRow(it) }).toString(),
            "application/json; charset=utf-8")
    }
    on("/api/v2/targetUser/targetUserList") { r ->
        val c = s.need(r, "id")
        if (s.isBlacklisted(c)) throw ApiError(Status.BLACKLIST, "利用が停止されています。")
        val l = s.users.values.filter { !it.isCast && !s.blockedEither(c.id, it.id) }.sortedByDescending { it.lastLogin }
        ok(arr(Store.paged(l, r.page()).map { s.userRow(it) }))
    }

    // blocks and reports
    fun block(me: User, you: User, on: Boolean) { if (on) me.blocks.add(you.id) else me.blocks.remove(you.id) }
    on("/api/v2/block/blockUser") { r ->
        val me = s.need(r, "myId"); val you = s.need(r, "yourId")
        if (me.id == you.id) throw ApiError(Status.INVALID_PARAM, "self")
        block(me, you, r.need("isBlock").toBoolean())
        ok(me.blocks.joinToString(","))
    }
    on("/api/profile/blockUser") { r ->
        val you = s.need(r, "to"); val me = s.need(r, "by")
        if (me.id == you.id) throw ApiError(Status.INVALID_PARAM, "self")
        block(me, you, true); ok(obj("block_list" to me.blocks.joinToString(",")))
    }
    on("/api/complain/addComplain") { r ->
        val to = s.need(r, "to"); val by = s.need(r, "by")
        s.reports.add(Report(to.id, by.id, r.params["tx"] ?: "")); ok()
    }

    // reviews
    on("/api/v2/review/addProfileReview") { r ->
        val me = s.need(r, "sid"); val c = s.cast(r, "rid"); val m = r.needInt("m")
        if (m !in 1..5) throw ApiError(Status.INVALID_PARAM, "m")
        val sid = r.str("callsid")
        s.reviews.add(Review(me.id, c.id, m, r.params["tx"] ?: "", sid))
        s.ledger.filter { it.userId == me.id && it.callsid != null && it.callsid == sid }.forEach { it.reviewed = true }
        ok()
    }
    on("/api/v3/review/getProfileReview") { r ->
        val c = s.need(r, "uid")
        val l = s.reviews.filter { it.to == c.id }.sortedByDescending { it.at }
        val page = if (r.str("from") == "profile" && r.str("page") == null) l.take(3) else Store.paged(l, r.page(), 10)
        ok(arr(page.map { obj("mark" to it.mark, "review_text" to it.text, "created_at" to fmt(it.at)) }))
    }
    on("/api/review/getReviewCnt") { r -> ok(s.reviews.count { it.to == s.need(r, "user_id").id }.toString()) }

    // diaries
    fun diaryRow(d: Diary): Any {
        val c = s.users[d.castId]!!
        return obj("cast_id" to c.id, "profile_name" to c.name, "profile_img" to c.icon, "icon_type" to c.iconType,
            "user_type" to c.userType, "diary_id" to d.id, "liked_by" to if (d.likes.isEmpty()) null else d.likes.joinToString(",", prefix = ","),
            "voice_url" to d.voice, "img_url" to d.img, "text" to d.text, "posted_date" to fmt(d.at, "yyyy/MM/dd HH:mm"))
    }
    fun diaries(me: Int?, castId: Int?) = s.diaries.filter { (castId == null || it.castId == castId) && (me == null || !s.blockedEither(me, it.castId)) }
        .sortedByDescending { it.id }
    on("/api/diary/diaryList") { r ->
        val me = s.need(r, "id")
        val l = diaries(me.id, null).sortedByDescending { if (s.following(me.id, it.castId)) 1 else 0 }
        ok(arr(Store.paged(l, r.page(), 10).map { diaryRow(it) }))
    }
    on("/api/diary/diaryListForCast") { r -> val c = s.need(r, "id"); ok(arr(Store.paged(diaries(null, c.id), r.page(), 10).map { diaryRow(it) })) }
    on("/api/v2/diary/topDiary") { r ->
        val cast = s.user(r.int("cast_id"))
        val l = diaries(null, cast?.id)
        ok(arr((if (r.str("from") == "top" && r.str("page") == null) l.take(5) else Store.paged(l, r.page(), 10)).map { diaryRow(it) }))
    }
    fun diary(r: Req) = s.diaries.firstOrNull { it.id == r.int("diaryId") } ?: throw ApiError(Status.NO_DATA, "no such diary")
    on("/api/diary/setLike") { r -> val d = diary(r); d.likes.add(s.need(r, "userId").id); ok(d.likes.joinToString(",")) }
    on("/api/diary/deleteDiary") { r -> s.diaries.remove(diary(r)); ok() }
    on("/api/v2/diary/getLikeUserList") { r ->
        val d = diary(r)
        ok(arr(Store.paged(d.likes.toList().reversed().mapNotNull { s.users[it] }, r.page()).map { s.userRow(it) }))
    }
    on("/api/diary/uploadDiaryPhoto") { r -> val c = s.cast(r, "id"); ok(s.saveFile("diary_image", "diary_${c.id}", r.need("img_str"))) }
    on("/api/diary/uploadDiaryVoice") { r -> val c = s.cast(r, "id"); val f = s.saveFile("diary_voice", "diary_${c.id}", r.need("voice")); ok(f, "filename" to f) }
    on("/api/v2/diary/registerDiary") { r ->
        val c = s.cast(r, "id"); val t = r.need("text")
        val img = r.str("img_str") ?: ""; val voice = r.str("voice_str") ?: ""
        if ((img.isNotEmpty() && !s.hasFile("diary_image", img)) || (voice.isNotEmpty() && !s.hasFile("diary_voice", voice)))
            throw ApiError(Status.INVALID_PARAM, "unknown file")
        val d = Diary(s.next(), c.id, t, img, voice); s.diaries.add(d)
        ok(obj("diary_id" to d.id))
    }
    on("/api/v2/diary/notifyNewDiary") { r -> val c = s.cast(r, "castId"); ok(obj("count" to s.follows.count { it.following == c.id })) }

    // favourite (kept) voices
    on("/api/favovoice/keepVoice") { r ->
        val u = s.need(r, "user_id"); val c = s.need(r, "cast_id"); val v = r.need("voice_name")
        if (!s.hasFile("chat_voice", v)) throw ApiError(Status.INVALID_PARAM, "unknown voice")
        val limit = s.rankRow(u)?.optInt("voice_quantity") ?: 0
        if (s.favos.count { it.userId == u.id } >= limit) throw ApiError(Status.INVALID_PARAM, "保存枠が一杯です")
        if (s.favos.none { it.userId == u.id && it.voiceName == v }) s.favos.add(FavoVoice(s.next(), u.id, c.id, v))
        ok()
    }
    on("/api/favovoice/getVoice") { r ->
        val u = s.need(r, "user_id")
        ok(arr(s.favos.filter { it.userId == u.id }.sortedByDescending { it.at }.map {
            val c = s.users[it.castId]!!
            obj("id" to it.id, "cast_id" to c.id, "cast_name" to c.name, "prof_img" to c.icon, "icon_type" to c.iconType,
                "voice_name" to it.voiceName, "created_at" to fmt(it.at))
        }))
    }
    on("/api/favovoice/delVoice") { r ->
        if (!s.favos.removeIf { it.id == r.int("voice_id") }) throw ApiError(Status.NO_DATA, "no such voice")
        ok()
    }
}

fun Routes.chat() {
    fun send(r: Req, text: String, extra: String): Msg {
        val from = s.need(r, "from_id"); val to = s.need(r, "to_id")
        if (from.id == to.id || from.isCast == to.isCast) throw ApiError(Status.INVALID_PARAM, "chat needs a cast and a user")
        if (s.blockedEither(from.id, to.id)) throw ApiError(Status.INVALID_PARAM, "blocked")
        val room = s.room(from.id, to.id)
        s.msgs.filter { it.room == room && it.to == from.id }.forEach { it.read = true }
        s.roomViewer[room] = from.id
        return Msg(s.next(), room, from.id, to.id, text, extra).also { s.msgs.add(it) }
    }
    on("/api/chat/send") { r -> val m = send(r, r.need("msg"), "0"); ok(obj("message_id" to m.id, "room_id" to m.room)) }
    on("/api/v2/chat/sendVoice") { r ->
        s.need(r, "from_id"); s.need(r, "to_id")
        val f = s.saveFile("chat_voice", "chat_${r.int("from_id")}", r.need("msg"))
        send(r, f, "1"); ok(f, "filename" to f)
    }
    on("/api/v2/chat/getChatListByUser") { r ->
        val me = s.need(r, "id")
        val rooms = s.msgs.filter { it.from == me.id || it.to == me.id }.groupBy { it.room }
            .mapNotNull { (room, l) -> val other = s.users[if (l[0].from == me.id) l[0].to else l[0].from]!!
                if (s.blockedEither(me.id, other.id)) null else Triple(room, other, l) }
            .sortedByDescending { it.third.last().id }
        val page = Store.paged(rooms, r.page())
        ok(arr(page.map { (room, o, l) ->
            s.roomViewer[room] = me.id
            val last = l.last()
            obj("profile_img" to o.icon, "profile_name" to o.name, "unread_count" to l.count { it.to == me.id && !it.read },
                "last_message" to when (last.extra) { "1" -> "ボイスメッセージ"; "3" -> "ギフト"; "4" -> "通話"; "5" -> "不在着信"; else -> "スタンプ" },
                "time_elapsed" to elapsed(last.at), "user_id" to o.id, "room_id" to room, "user_type" to o.userType,
                "icon_type" to o.iconType, "login_flag" to o.loginFlg, "is_purchased" to if (s.purchased(o)) "1" else "0",
                "coin_cnt" to if (o.isCast) null else o.coin)
        }))
    }
    on("/api/v4/chat/getChatRoomDetails") { r ->
        val room = r.need("rid"); val limit = (r.int("limit") ?: 20).coerceIn(1, 100); val offset = (r.int("offset") ?: 0).coerceAtLeast(0)
        val ids = room.split('_').mapNotNull { it.toIntOrNull() }
        if (ids.size != 2 || ids.any { s.users[it] == null }) throw ApiError(Status.INVALID_PARAM, "rid")
        val viewer = s.roomViewer[room]
        val l = s.msgs.filter { it.room == room }.sortedByDescending { it.id }.drop(offset).take(limit)
        if (viewer != null) l.filter { it.to == viewer }.forEach { it.read = true }
        ok(arr(l.map {
            val f = s.users[it.from]!!; val t = s.users[it.to]!!
            obj("id" to it.id, "from_user_id" to f.id, "to_user_id" to t.id, "from_user_type" to f.userType, "to_user_type" to t.userType,
                "update_at" to fmt(it.at, "HH:mm"), "text" to it.text, "extra" to it.extra, "duration" to it.duration, "read_flg" to if (it.read) 1 else 0)
        }))
    }
    on("/api/chat/isNewMsg") { r ->
        val me = s.need(r, "user_id")
        ok(obj("is_new_msg" to if (s.msgs.any { it.to == me.id && !it.read && !s.blockedEither(me.id, it.from) }) 1 else 0))
    }
    on("/api/v4/chat/sendGift") { r ->
        val u = s.need(r, "user_id"); val c = s.cast(r, "cast_id"); val price = r.needInt("used_coin"); r.needInt("gift_id")
        if (price <= 0) throw ApiError(Status.INVALID_PARAM, "used_coin")
        if (u.coin < price) throw ApiError(Status.NO_POINT, "コインが足りません。コインを購入してください。")
        val p = r.params.toMutableMap(); p["from_id"] = u.id.toString(); p["to_id"] = c.id.toString()
        val m = send(Req(r.method, r.path, p), r.need("text"), "3")
        u.coin -= price
        s.ledger.add(Ledger(u.id, c.id, Store.GIFT, price, 0, "ギフト", null, false))
        s.ledger.add(Ledger(c.id, u.id, Store.GIFT, price, 0, "ギフト", null, true))
        ok(obj("message_id" to m.id, "total" to u.coin))
    }
}

// Stand-in for the app's API server: coins, points, purchases, calls, and the fixed information
// (categories, banners, notices, tutorials, icons, samples, web pages).
package stubserver

import org.json.JSONObject

fun Routes.coins() {
    on("/api/v2/coin/getUserTotalCoin") { r -> val u = s.need(r, "id"); ok(obj("total" to u.coin, "point" to s.validPoints(u))) }
    on("/api/coin/pointInfo") { r -> ok(s.validPoints(s.need(r, "user_id"))) }
    fun item(id: String?) = s.fixed.coinItems.firstOrNull { it.getString("item_id") == id }
    fun canBuy(u: User, it: JSONObject) = !it.optBoolean("once") ||
        s.ledger.none { l -> l.userId == u.id && l.eventType == Store.PURCHASE && l.text == it.getString("item_id") }
    on("/api/coin/getCoinInfo") { r ->
        val u = s.need(r, "id")
        ok(arr(s.fixed.coinItems.filter { canBuy(u, it) }.map { i ->
            obj(*listOf("item_id", "coin", "price_at", "coin_discount", "populer", "sub_title", "time_sp_info", "discount_info")
                .map { it to i.opt(it) }.toTypedArray())
        }))
    }
    on("/api/coin/checkCanBuyItem") { r ->
        val u = s.need(r, "user_id"); val i = item(r.str("item_id")) ?: throw ApiError(Status.INVALID_PARAM, "item_id")
        ok(canBuy(u, i))
    }
    on("/api/v2/purchase/payment") { r ->
        val u = s.need(r, "uid")
        // the app sends the purchase data Base64-encoded
        val receipt = try { JSONObject(String(java.util.Base64.getMimeDecoder().decode(r.need("receipt").trim()))) }
            catch (e: Exception) { throw ApiError(Status.INVALID_PARAM, "receipt") }
        val i = item(receipt.optString("productId")) ?: return@on payFail("unknown product")
        val key = receipt.optString("orderId").ifEmpty { receipt.optString("purchaseToken") }
        if (key.isEmpty() || key in s.orders || !canBuy(u, i)) return@on payFail("receipt already used")
        s.orders.add(key)
        val coin = i.getInt("coin")
        u.coin += coin
        s.ledger.add(Ledger(u.id, null, Store.PURCHASE, coin, 0, i.getString("item_id"), null, true))
        ok(obj("purchase_status" to "1", "total" to u.coin), "purchase_status" to "1")
    }
    on("/api/v2/coin/getCoinUsedHistoryByUser") { r ->
        val u = s.need(r, "id"); val isGet = r.str("is_get")
        val l = s.ledger.filter { it.userId == u.id && when (isGet) { "1" -> it.get; "0" -> !it.get; else -> it.get && it.otherId != null } }
            .sortedByDescending { it.at }
        ok(arr(Store.paged(l, r.page(), 50).map {
            obj("created_at" to fmt(it.at), "event_type" to it.eventType, "used_coin" to it.coin, "used_point" to it.point,
                "text" to reason(it), "user_name" to (s.user(it.otherId)?.name ?: ""), "is_reviewed" to if (it.reviewed) "1" else "0",
                "callsid" to it.callsid, "target_user_id" to it.otherId)
        }))
    }
    on("/api/coin/getPointHistory") { r ->
        val u = s.need(r, "id")
        ok(arr(s.points.filter { it.userId == u.id }.sortedByDescending { it.at }.map {
            obj("point" to it.point, "created_at" to fmt(it.at), "expired_at" to fmt(it.expires),
                "is_expired" to if (it.expires <= now()) 1 else 0, "required" to it.required, "left" to it.left)
        }))
    }
    on("/api/coin/coinAlerts") { r ->
        val u = s.need(r, "user_id"); val l = u.coinNotices.toList(); u.coinNotices.clear()
        ok(arr(l))
    }

    // calls
    on("/api/v2/coin/getCoinWithMin") { r ->
        val u = s.need(r, "id"); val pts = s.validPoints(u)
        ok(obj("coin" to u.coin, "point" to pts, "limit" to (u.coin + pts) / s.conf.optInt("coin_per_min", 150), "ticket" to u.ticket))
    }
    // A Twilio sid names the call the first time it is asked for; the other side's sid (within 5 minutes) becomes an alias.
    fun callOf(sid: String): Call? = (s.calls.firstOrNull { it.sid == sid } ?: s.callAlias[sid]
        ?: s.calls.lastOrNull { it.sid == null }?.also { it.sid = sid }
        ?: s.calls.lastOrNull { now() - (it.end ?: now()) < 300_000L }?.also { s.callAlias[sid] = it })
    on("/api/call/call_update") { r ->
        val c = callOf(r.need("callid"))?.takeIf { it.end == null } ?: throw ApiError(Status.NO_DATA, "no open call")
        ok(obj("elapsed" to (now() - c.start) / 1000))
    }
    on("/api/chat/latCallInfo") { r ->
        val c = callOf(r.need("cid")) ?: throw ApiError(Status.NO_DATA, "no such call")
        finishCall(c)
        val cast = r.str("cast_flg") == "1"
        ok(obj("total_time" to c.seconds, "call_coin" to c.coin, "call_point" to c.point, "CallType" to c.type,
            "rankup_data" to if (cast) "" else c.rankup.ifEmpty { null }, "caller" to c.caller, "callee" to c.callee)) // no rank-up: null, then the review
    }
}

private fun payFail(msg: String) = json(obj("status" to Status.INVALID_PARAM, "message" to msg, "purchase_status" to "0"))
private fun Routes.reason(l: Ledger) = when (l.eventType) {
    Store.PURCHASE -> "コイン購入 (${l.text})"; Store.GIFT -> "ギフト"; Store.CALL -> "通話"; else -> l.text
}

fun Routes.info() {
    on("/api/feel/feelListByGender") { r ->
        val g = r.needInt("id")
        ok(arr(s.fixed.feels.filter { it.optInt("gender", g) == g }))
    }
    on("/api/feel/list") { _ -> ok(arr(s.fixed.feels)) }
    on("/api/v2/top/topicInfo") { r ->
        ok(obj("topic" to s.conf.optJSONObject("topic")?.optString(if (r.str("cast_flg") == "1") "cast" else "user")))
    }
    fun banners(r: Req, pos: String) = ok(arr(s.fixed.banners.filter {
        it.getString("position") == pos && it.optString("cast_flg", "all").let { f -> f == "all" || f == (r.str("cast_flg") ?: "0") }
    }.map { obj("notice_id" to it.get("notice_id"), "title" to it.get("title"), "url" to s.base + it.getString("url"), "picture" to it.get("picture")) }))
    on("/api/banners/topBannerList") { r -> banners(r, "top") }
    on("/api/banners/bottomBannerList") { r -> banners(r, "bottom") }
    on("/api/notice/noticeList") { r ->
        val f = r.str("cast_flg") ?: "0"
        ok(arr(s.fixed.notices.filter { it.optString("cast_flg", "all").let { c -> c == "all" || c == f } }
            .map { obj("notice_id" to it.get("id"), "title" to it.get("title"), "url" to s.base + "/notice/notice_view?id=" + it.get("id")) }))
    }
    on("/api/profile/tutorials") { r ->
        val t = r.need("tutorial_type")
        val l = s.fixed.tutorials.filter { it.optString("tutorial_type") == t }
        if (l.isEmpty()) throw ApiError(Status.NO_DATA, "no tutorial $t")
        ok(arr(l.reversed())) // TutorialDialogFragment shows the list's last page first
    }
    on("/api/icon/iconList") { _ -> ok(arr(s.fixed.icons)) }
    on("/api/bg/bgList") { _ -> ok(arr(s.fixed.backs)) }
    on("/api/samplevoice/lpSampleData") { _ -> ok(arr(s.fixed.samples)) }

    // web pages
    fun page(title: String, body: String) = text("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head>" +
        "<body><h1>$title</h1>$body</body></html>", "text/html; charset=utf-8")
    fun fixedPage(key: String) = s.fixed.pages.optJSONObject(key)?.let { page(it.getString("title"), it.getString("body")) }
        ?: throw ApiError(Status.NO_DATA, "no page $key")
    on("/ts/ts_view") { _ -> fixedPage("ts") }
    on("/pp/pp_view") { _ -> fixedPage("pp") }
    on("/dbsctlow/dbsctlow_view") { _ -> fixedPage("law") }
    on("/faq/faq_view") { _ -> fixedPage("faq") }
    on("/notice/notice_view") { r ->
        val n = s.fixed.notices.firstOrNull { it.optString("id") == r.str("id") } ?: throw ApiError(Status.NO_DATA, "no notice")
        val ranks = if (n.optBoolean("show_ranks")) "<table>" + s.fixed.ranks.joinToString("") {
            "<tr><td>${it.getString("name")}</td><td>${it.getInt("min_minutes")}分〜</td><td>保存ボイス${it.getInt("voice_quantity")}件</td></tr>"
        } + "</table>" else ""
        page(n.getString("title"), n.optString("body") + ranks)
    }
    on("/sales/sales_view") { r ->
        val c = s.need(r, "id")
        val rows = s.ledger.filter { it.userId == c.id && it.get && it.otherId != null }.sortedByDescending { it.at }
        page("売上", "<p>合計: ${s.earnings(c.id)}</p><table>" + rows.joinToString("") {
            "<tr><td>${fmt(it.at)}</td><td>${s.user(it.otherId)?.name}</td><td>${reason(it)}</td><td>${it.coin}C ${it.point}pt</td></tr>"
        } + "</table>")
    }
    on("/analytics/analytics_view") { r ->
        val c = s.need(r, "id"); val (rp, rc) = s.reviewStats(c.id)
        page("分析", "<ul><li>フォロワー: ${s.follows.count { it.following == c.id }}</li>" +
            "<li>通話: ${s.calls.count { it.callee == c.id && it.seconds > 0 }}回 / ${c.callSeconds / 60}分</li>" +
            "<li>レビュー: ${rc}件 (平均 ${"%.1f".format(rp)})</li><li>日記: ${s.diaries.count { it.castId == c.id }}件</li></ul>")
    }
    on("/admin/admin_view") { r ->
        val u = s.need(r, "id")
        if (u.adminFlg != "1") page("管理", "<p>権限がありません。</p>")
        else page("管理", "<ul><li>ユーザー: ${s.users.values.count { !it.isCast }}</li><li>キャスト: ${s.users.values.count { it.isCast }}</li>" +
            "<li>メッセージ: ${s.msgs.size}</li><li>通話: ${s.calls.size}</li><li>通報: ${s.reports.size}</li></ul>")
    }
}

// Stand-in server: competitions (public activities with a competition tag, entries, the ballot with
// a fixed number of votes per voter; award editions of the ended ones, their prizes going to the most voted entries, as many as each quota; the winners' work honours) for the More tab and the
// activities page; the creator studio's list of the signed-in author's works and the binding of a
// creator's payout WeChat (authorization state, the exchanged code as a pending identity, confirmation);
// the creator portal's tool tokens (issued once, revoked), the review records of the author's works
// and each web work's cloud collections and functions (kept, not run: a test run hands back its input);
// a work's details editor (its introduction and media documents; a saved change waits for review).
package stubs.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.routing.Routing
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import java.util.concurrent.ConcurrentHashMap

/** A competition that runs for eight days and ends [endsIn] seconds from now (negative: it has ended). */
class Competition(val id: String, val title: String, val tag: String, val entries: List<String>, val endsIn: Long = 7 * 86_400) {
    val startsAt = isoNow(endsIn - 8 * 86_400)
    val endsAt = isoNow(endsIn)
    /** votes[userId][workId] */
    val votes = ConcurrentHashMap<String, MutableMap<String, Int>>()
    /** The prizes it declares; each goes to as many entries as its quota. */
    val prizes = listOf(mapOf("code" to "FIRST", "name" to "一等奖", "quota" to 1, "rewardKind" to "CASH", "cashAmount" to 500))

    /** The prizes go to the entries with the most votes, in order, each to as many as its quota; entries without votes win nothing. */
    fun winners() = entries.map { w -> w to votes.values.sumOf { it[w] ?: 0 } }.filter { it.second > 0 }
        .sortedByDescending { it.second }.map { it.first }.zip(prizes.flatMap { p -> List(p["quota"] as Int) { p } })

    /** Whether its end has passed: the ballot closes then. */
    fun ended() = java.time.Instant.now() >= java.time.Instant.parse(endsAt)

    fun policy() = obj(
        "schemaVersion" to 1, "theme" to title, "entryMode" to "TAG", "acceptingEntries" to true,
        "selectionMode" to "VOTE", "awardDisplay" to "RANKED", "eligibilityNotes" to "作品需带比赛标签", "judgingNotes" to "按票数排名",
        "prizes" to prizes,
    )

    fun toJson() = obj(
        "id" to id, "title" to title, "content" to "$title 进行中", "targetUrl" to "/activities/competitions/$id", "publishAt" to startsAt, "expireAt" to endsAt,
        "competitionTag" to tag, "competitionStartsAt" to startsAt, "competitionEndsAt" to endsAt,
        "competitionPolicyJson" to policy(), "status" to "PUBLISHED",
    )
}

/** One creator's payout WeChat: the open authorization, the identity waiting for confirmation, the bound one. */
class WechatPayout {
    var state: String? = null
    var pendingId: String? = null
    var pendingWechat = ""
    var boundWechat: String? = null
}

/** A tool token of the creator portal; the full code is given out only when it is issued. */
class ToolToken(val id: String, val name: String, val ownerId: String) {
    val createdAt = isoNow()
    var revokedAt: String? = null
    fun toJson() = mapOf("id" to id, "name" to name, "createdAt" to createdAt, "revokedAt" to revokedAt)
}

/** One document of a work's details editor; [content] is text (the media document holds JSON). */
class DetailsDocument(val key: String, val label: String, var content: String) {
    var revision = 1
    var status = "PUBLISHED"
    fun toJson() = mapOf("key" to key, "label" to label, "revision" to revision.toString(), "status" to status, "content" to content, "editable" to true)
}

class CreatorArea(val auth: AuthArea, val works: WorksArea) {
    /** details[workId][key]: the documents of each work's details editor */
    val details = ConcurrentHashMap<String, MutableMap<String, DetailsDocument>>()

    val tokens = ConcurrentHashMap<String, ToolToken>()
    /** cloud[appId]["collections" or "functions"][name] = the stored fields */
    val cloud = ConcurrentHashMap<String, MutableMap<String, MutableMap<String, Map<String, Any?>>>>()
    val wechatAppId = "wx0000000000000000"
    val payouts = ConcurrentHashMap<String, WechatPayout>()
    /** links[competitionId]: the voters who created their ballot link there */
    val ballotLinks = ConcurrentHashMap<String, MutableSet<String>>()
    /** ledger[userId]: the entries credited to or taken from each creator's wallet, newest last (entryType, amountCents, description, createdAt). */
    val ledger = ConcurrentHashMap<String, MutableList<Map<String, Any?>>>()
    /** Votes one voter may give out in one competition. */
    val votesPerVoter = 3
    val competitions = ConcurrentHashMap<String, Competition>().apply {
        put("c1", Competition("c1", "冬季创作赛", "冬季赛", listOf("1", "2")))
    }

    fun ballot(c: Competition, userId: String?, vararg extra: Pair<String, Any?>) = obj(
        "open" to !c.ended(), "remaining" to votesPerVoter - (userId?.let { c.votes[it]?.values?.sum() } ?: 0),
        "freezesAt" to c.endsAt, "mine" to (userId?.let { c.votes[it] } ?: emptyMap<String, Int>()),
        "totals" to c.entries.associateWith { w -> c.votes.values.sumOf { it[w] ?: 0 } },
        "ranking" to c.entries.sortedByDescending { w -> c.votes.values.sumOf { it[w] ?: 0 } }
            .mapIndexed { i, w -> mapOf("appId" to w, "rank" to i + 1) },
        *extra,
    )
}

fun Routing.creatorRoutes(area: CreatorArea) {
    val auth = area.auth
    get("/api/public/activities") {
        val page = call.request.queryParameters["page"]?.toIntOrNull() ?: 0
        call.ok(json(if (page == 0) area.competitions.values.sortedBy { it.id }.map { it.toJson() } else emptyList()))
    }
    get("/api/public/competitions/{id}/entries") {
        val c = area.competitions[call.parameters["id"]] ?: return@get call.notFound()
        call.ok(obj(
            "competition" to obj("activityId" to c.id, "title" to c.title, "tag" to c.tag, "startsAt" to c.startsAt, "endsAt" to c.endsAt, "policy" to c.policy(), "revision" to 1),
            "items" to c.entries.map { mapOf("id" to it, "name" to area.works.works[it]?.name.orEmpty(), "slug" to "work-$it", "tags" to listOf(c.tag)) },
            "hasMore" to false, "phase" to if (c.ended()) "ended" else "open",
        ))
    }
    get("/api/public/competitions/{id}/ballot") {
        val c = area.competitions[call.parameters["id"]] ?: return@get call.notFound()
        call.ok(area.ballot(c, auth.userOf(call)?.id))
    }
    post("/api/public/competitions/{id}/ballot/link") {
        val user = call.requireUser(auth) ?: return@post
        val c = area.competitions[call.parameters["id"]] ?: return@post call.notFound()
        if (c.ended()) return@post call.fail(HttpStatusCode.Conflict, "COMPETITION_ENDED", "比赛已结束，投票已关闭")
        // Created once per voter: a second call hands back the same link's ballot.
        val created = area.ballotLinks.getOrPut(c.id) { ConcurrentHashMap.newKeySet() }.add(user.id)
        call.ok(area.ballot(c, user.id, "status" to if (created) "CREATED" else "EXISTING"))
    }
    put("/api/public/competitions/{id}/ballot/{workId}") {
        val user = call.requireUser(auth) ?: return@put
        val c = area.competitions[call.parameters["id"]] ?: return@put call.notFound()
        val work = call.parameters["workId"].orEmpty()
        if (work !in c.entries) return@put call.notFound()
        if (c.ended()) return@put call.fail(HttpStatusCode.Conflict, "COMPETITION_ENDED", "比赛已结束，投票已关闭")
        val votes = call.jsonBody()["votes"]?.toString()?.toIntOrNull() ?: return@put call.badRequest("票数无效")
        val mine = c.votes.getOrPut(user.id) { ConcurrentHashMap() }
        // The votes given to a work are set, not added: casting the same ballot again changes nothing.
        val others = mine.filterKeys { it != work }.values.sum()
        if (votes < 0 || others + votes > area.votesPerVoter) return@put call.fail(HttpStatusCode.Conflict, "NO_VOTES_LEFT", "剩余票数不足")
        if (votes == 0) mine.remove(work) else mine[work] = votes
        call.ok(area.ballot(c, user.id))
    }
    get("/api/apps/mine/manage") {
        val user = call.requireUser(auth) ?: return@get
        call.ok(json(area.works.works.values.filter { it.authorId == user.id }.map { w ->
            mapOf(
                "id" to w.id, "name" to w.name, "categoryCode" to w.category, "status" to "PUBLISHED", "appType" to "WEB", "runUrl" to "/play/${w.id}/index.html",
                "latestVersion" to "1.0.0", "publishedVersion" to "1.0.0", "runCount" to w.views, "likeCount" to w.likes.size,
                "favoriteCount" to w.favorites.size, "createdAt" to w.publishedAt, "publishedAt" to w.publishedAt,
                "viewCount" to w.views, "downloadCount" to w.downloads, "commentCount" to area.works.comments.values.count { it.targetId == w.id },
            )
        }))
    }
    // A work's permanent deletion by its author, confirmed in the query: the work leaves every list.
    delete("/api/apps/{id}/permanent") {
        val user = call.requireUser(auth) ?: return@delete
        val work = area.works.works[call.parameters["id"]]?.takeIf { it.authorId == user.id } ?: return@delete call.notFound()
        if (call.request.queryParameters["confirm"] != "true") return@delete call.badRequest("请确认永久删除")
        area.works.works.remove(work.id)
        call.ok(obj("id" to work.id, "deleted" to true, "status" to "DELETED"))
    }
    // The data centre: a range of UTC days (the last `days`, or startDate..endDate), each day's events on the author's works.
    // The stand-in keeps no history: what its works hold counts on the day it is asked.
    get("/api/apps/mine/analytics") {
        val user = call.requireUser(auth) ?: return@get
        val q = call.request.queryParameters
        val today = java.time.LocalDate.now(java.time.ZoneOffset.UTC)
        val end = q["endDate"]?.let(java.time.LocalDate::parse)?.let { minOf(it, today) } ?: today
        val start = q["startDate"]?.let(java.time.LocalDate::parse) ?: end.minusDays((q["days"]?.toLongOrNull() ?: 30).coerceIn(1, 366) - 1)
        if (start > end || start.plusDays(365) < end) return@get call.badRequest("日期范围无效")
        // One work's counts when appId names one of the author's works; the author's works are the choices.
        val authored = area.works.works.values.filter { it.authorId == user.id }
        val mine = authored.filter { q["appId"] == null || it.id == q["appId"] }
        val now = mapOf(
            "VIEW" to mine.sumOf { it.views }, "RUN" to 0L, "DOWNLOAD" to mine.sumOf { it.downloads },
            "GOLD" to mine.sumOf { w -> w.votes.values.count { it == "GOLD" }.toLong() }, "DIRT" to mine.sumOf { w -> w.votes.values.count { it == "DIRT" }.toLong() },
            "FAVORITE" to mine.sumOf { it.favorites.size.toLong() }, "COMMENT" to area.works.comments.values.count { c -> mine.any { it.id == c.targetId } }.toLong(),
            "SHARE" to mine.sumOf { it.shares },
        )
        val days = generateSequence(start) { it.plusDays(1) }.takeWhile { it <= end }.toList()
        val trend = days.map { d -> mapOf("date" to d.toString(), "metrics" to now.mapValues { (_, v) -> if (d == today) v else 0L }) }
        call.ok(obj(
            "startAt" to "${start}T00:00:00Z", "endAt" to "${end.plusDays(1)}T00:00:00Z", "days" to days.size, "rangeSupported" to true,
            "trend" to trend, "summary" to mapOf("periodTotals" to now.mapValues { (_, v) -> if (today in start..end) v else 0L }),
            "apps" to authored.map { mapOf("id" to it.id, "name" to it.name) },
        ))
    }
    get("/api/developer/earnings/wechat") {
        val user = call.requireUser(auth) ?: return@get
        val p = area.payouts.getOrPut(user.id) { WechatPayout() }
        call.ok(obj(
            "policy" to mapOf("enabled" to true),
            "binding" to mapOf(
                "authorizationReady" to true, "bound" to (p.boundWechat != null), "maskedWechat" to p.boundWechat,
                "pendingId" to p.pendingId, "pendingWechat" to p.pendingWechat,
            ),
            "payouts" to emptyList<Any>(),
        ))
    }
    // The creator's wallet: the balance is the sum of the ledger; nothing here pays, so it holds what the area was given.
    fun entries(userId: String) = area.ledger[userId].orEmpty()
    fun paged(all: List<Any?>, page: Int) = obj("content" to all.drop(page * 20).take(20), "totalPages" to maxOf(1, (all.size + 19) / 20), "number" to page)
    get("/api/developer/earnings/balance") {
        val user = call.requireUser(auth) ?: return@get
        val cents = entries(user.id).map { (it["amountCents"] as Number).toLong() }
        call.ok(obj("availableBalanceCents" to cents.sum(), "pendingBalanceCents" to 0, "lifetimeEarnedCents" to cents.filter { it > 0 }.sum(), "updatedAt" to isoNow()))
    }
    get("/api/developer/earnings/ledger") {
        val user = call.requireUser(auth) ?: return@get
        val type = call.request.queryParameters["type"]
        val page = call.request.queryParameters["page"]?.toIntOrNull() ?: 0
        call.ok(paged(entries(user.id).filter { type == null || it["entryType"] == type }.reversed(), page))
    }
    get("/api/developer/earnings/payouts") {
        call.requireUser(auth) ?: return@get
        // No withdrawal is made from the app: the list stays empty.
        call.ok(paged(emptyList(), call.request.queryParameters["page"]?.toIntOrNull() ?: 0))
    }
    get("/api/developer/earnings/gifts") {
        val user = call.requireUser(auth) ?: return@get
        call.ok(obj("pendingCents" to entries(user.id).filter { it["entryType"] == "GIFT" && it["pending"] == true }.sumOf { (it["amountCents"] as Number).toLong() }, "heldCents" to 0, "settlementHoldDays" to 0))
    }
    get("/api/developer/earnings/products") {
        call.requireUser(auth) ?: return@get
        // Paid items are set up on the website only: none here.
        call.ok(json(emptyList<Any>()))
    }
    post("/api/developer/earnings/wechat/authorization") {
        val user = call.requireUser(auth) ?: return@post
        val p = area.payouts.getOrPut(user.id) { WechatPayout() }
        p.state = auth.token(32)
        call.ok(obj("appId" to area.wechatAppId, "state" to p.state))
    }
    post("/api/developer/earnings/wechat/authorization/exchange") {
        val user = call.requireUser(auth) ?: return@post
        val p = area.payouts.getOrPut(user.id) { WechatPayout() }
        val body = call.jsonBody()
        val code = body.text("code").orEmpty()
        if (p.state == null || body.text("state") != p.state || code.isBlank()) return@post call.badRequest("授权已失效，请重新授权")
        p.state = null
        p.pendingId = java.util.UUID.randomUUID().toString()
        p.pendingWechat = "微信用户 ${code.take(2)}***"
        call.ok(obj("pendingId" to p.pendingId))
    }
    post("/api/developer/earnings/wechat/binding-confirm") {
        val user = call.requireUser(auth) ?: return@post
        val p = area.payouts.getOrPut(user.id) { WechatPayout() }
        val body = call.jsonBody()
        if (p.pendingId == null || body.text("intentId") != p.pendingId || body.flag("accepted") != true) return@post call.badRequest("待绑定的微信已变化，请刷新")
        p.boundWechat = p.pendingWechat
        p.pendingId = null
        p.pendingWechat = ""
        call.ok(obj("bound" to true))
    }
    // Award editions: a competition's results are published once it has ended, newest first, ten a page.
    fun edition(c: Competition) = mapOf("id" to c.id, "activityId" to c.id, "title" to c.title, "resultDate" to c.endsAt)
    val ended = { area.competitions.values.filter { it.ended() }.sortedByDescending { it.endsAt } }
    get("/api/public/competition-awards") {
        val page = call.request.queryParameters["page"]?.toIntOrNull() ?: 0
        val all = ended()
        call.ok(obj("items" to all.drop(page * 10).take(10).map(::edition), "hasMore" to (all.size > (page + 1) * 10)))
    }
    get("/api/public/competition-awards/{id}") {
        val c = area.competitions[call.parameters["id"]]?.takeIf { it.ended() } ?: return@get call.notFound()
        call.ok(obj(
            "edition" to edition(c), "policy" to c.policy(), "introduction" to "${c.title} 按票数评出获奖作品", "tag" to c.tag,
            "entries" to c.winners().mapIndexed { i, (w, prize) ->
                val work = area.works.works[w]
                mapOf("grade" to prize["code"], "position" to i + 1, "appId" to w, "app" to work?.let { area.works.listing(it) }, "available" to (work != null))
            },
        ))
    }
    // Work honours: each winner of an ended competition holds its prize (first, second, third prize: gold, silver, bronze medal).
    get("/api/public/work-honors") {
        val medals = mapOf("FIRST" to "GOLD", "SECOND" to "SILVER", "THIRD" to "BRONZE")
        call.ok(json(ended().flatMap { c ->
            c.winners().mapIndexed { i, (w, prize) ->
                mapOf("id" to "${c.id}-$w", "appId" to w, "editionId" to c.id, "editionName" to c.title, "prizeName" to prize["name"],
                    "medal" to (medals[prize["code"]] ?: "NONE"), "order" to i, "detailEnabled" to true, "suffixEnabled" to true,
                    "background" to "#FFF4D6", "foreground" to "#8A5A00", "border" to "#E8C170", "radius" to 8, "fontSize" to 13)
            }
        }))
    }
    get("/api/apps/mine/reviews") {
        val user = call.requireUser(auth) ?: return@get
        call.ok(json(area.works.works.values.filter { it.authorId == user.id }.map { w ->
            // A work waits for review while any of its details documents does.
            val pending = area.details[w.id]?.values?.any { it.status == "PENDING_REVIEW" } == true
            val status = if (pending) "PENDING_REVIEW" else "APPROVED"
            mapOf("appId" to w.id, "appName" to w.name, "status" to status, "state" to status, "pending" to pending, "releaseVersion" to "1.0.0",
                "reviewedAt" to w.publishedAt, "updatedAt" to w.publishedAt)
        }))
    }
    get("/api/developer/tokens") {
        val user = call.requireUser(auth) ?: return@get
        call.ok(json(area.tokens.values.filter { it.ownerId == user.id }.sortedBy { it.createdAt }.map { it.toJson() }))
    }
    post("/api/developer/tokens") {
        val user = call.requireUser(auth) ?: return@post
        if (area.tokens.values.count { it.ownerId == user.id && it.revokedAt == null } >= 10) {
            return@post call.fail(HttpStatusCode.Conflict, "TOKEN_LIMIT", "有效授权已达上限")
        }
        val name = call.jsonBody().text("name")?.trim().orEmpty().ifBlank { return@post call.badRequest("请填写工具名称") }
        val token = ToolToken(java.util.UUID.randomUUID().toString(), name, user.id).also { area.tokens[it.id] = it }
        call.ok(json(token.toJson() + ("token" to "ovt_" + auth.token(32))))
    }
    delete("/api/developer/tokens/{id}") {
        val user = call.requireUser(auth) ?: return@delete
        val token = area.tokens[call.parameters["id"]]?.takeIf { it.ownerId == user.id } ?: return@delete call.notFound()
        if (token.revokedAt == null) token.revokedAt = isoNow()
        call.ok(json(token.toJson()))
    }
    /** The signed-in author's web work [appId], or null once the call has been answered. */
    suspend fun io.ktor.server.application.ApplicationCall.ownedApp(): Map<String, MutableMap<String, Map<String, Any?>>>? {
        val user = requireUser(auth) ?: return null
        val work = area.works.works[parameters["appId"]]?.takeIf { it.authorId == user.id } ?: return null.also { notFound() }
        return area.cloud.getOrPut(work.id) {
            ConcurrentHashMap<String, MutableMap<String, Map<String, Any?>>>().apply { put("collections", ConcurrentHashMap()); put("functions", ConcurrentHashMap()) }
        }
    }
    get("/api/cloud/manage/{appId}/{kind}") {
        val app = call.ownedApp() ?: return@get
        val kind = app[call.parameters["kind"]] ?: return@get call.notFound()
        call.ok(json(kind.entries.sortedBy { it.key }.map { (name, fields) -> mapOf("name" to name) + fields }))
    }
    get("/api/cloud/manage/{appId}/collections/{name}/docs") {
        val app = call.ownedApp() ?: return@get
        if (app.getValue("collections")[call.parameters["name"]] == null) return@get call.notFound()
        // Nothing in the stand-in writes documents into a collection yet.
        call.ok(json(emptyList<Any>()))
    }
    put("/api/cloud/manage/{appId}/{kind}/{name}") {
        val app = call.ownedApp() ?: return@put
        val kind = call.parameters["kind"].orEmpty()
        val items = app[kind] ?: return@put call.notFound()
        val name = call.parameters["name"].orEmpty()
        if (!Regex("[a-z][a-z0-9_]{1,31}").matches(name)) return@put call.badRequest("名称无效")
        val body = call.jsonBody()
        val fields = if (kind == "functions") mapOf("code" to body.text("code").orEmpty())
        else mapOf("readRule" to (body.text("readRule") ?: "owner"), "writeRule" to (body.text("writeRule") ?: "owner"))
        items[name] = (items[name].orEmpty() + fields)
        call.ok(json(mapOf("name" to name) + items.getValue(name)))
    }
    delete("/api/cloud/manage/{appId}/{kind}/{name}") {
        val app = call.ownedApp() ?: return@delete
        val removed = app[call.parameters["kind"]]?.remove(call.parameters["name"]) ?: return@delete call.notFound()
        call.ok(json(mapOf("name" to call.parameters["name"], "deleted" to true) + removed))
    }
    post("/api/cloud/manage/{appId}/functions/upsert") {
        val app = call.ownedApp() ?: return@post
        val body = call.jsonBody()
        val name = body.text("name").orEmpty()
        if (!Regex("[a-z][a-z0-9_]{1,31}").matches(name)) return@post call.badRequest("名称无效")
        val functions = app.getValue("functions")
        functions[name] = functions[name].orEmpty() + mapOf("code" to body.text("code").orEmpty())
        call.ok(json(mapOf("name" to name) + functions.getValue(name)))
    }
    post("/api/cloud/manage/{appId}/functions/{name}/test") {
        val app = call.ownedApp() ?: return@post
        val function = app.getValue("functions")[call.parameters["name"]] ?: return@post call.notFound()
        val body = call.jsonBody()
        val input = (body.text("input") ?: body.text("event")).orEmpty()
        val parsed = runCatching { kotlinx.serialization.json.Json.parseToJsonElement(input.ifBlank { "{}" }) }.getOrNull()
            ?: return@post call.badRequest("测试数据不是有效的 JSON")
        // The stand-in keeps a function's code but cannot run it: the test run hands back its input.
        call.ok(obj("name" to call.parameters["name"], "input" to parsed, "codeLength" to (function["code"] as String).length, "executed" to false))
    }
    /** The signed-in author's work [appId] with its details documents, or null once the call has been answered. */
    suspend fun io.ktor.server.application.ApplicationCall.ownedDetails(): Pair<Work, MutableMap<String, DetailsDocument>>? {
        val user = requireUser(auth) ?: return null
        val work = area.works.works[parameters["appId"]]?.takeIf { it.authorId == user.id } ?: return null.also { notFound() }
        return work to area.details.getOrPut(work.id) {
            linkedMapOf(
                // A work starts with its name as its introduction.
                "description" to DetailsDocument("description", "作品介绍", work.name),
                "media" to DetailsDocument("media", "图片与视频", """{"icon":null,"cover":null,"preview":null,"items":[]}"""),
            )
        }
    }
    fun editor(work: Work, documents: Map<String, DetailsDocument>) =
        obj("id" to work.id, "name" to work.name, "versionName" to "1.0.0", "documents" to documents.values.map { it.toJson() })
    get("/api/apps/{appId}/details-editor") {
        val (work, documents) = call.ownedDetails() ?: return@get
        call.ok(editor(work, documents))
    }
    post("/api/apps/{appId}/details-editor") {
        val (work, documents) = call.ownedDetails() ?: return@post
        val body = call.jsonBody()
        val document = documents[body.text("key")] ?: return@post call.badRequest("资料栏目不存在")
        val content = body.text("content") ?: return@post call.badRequest("缺少资料内容")
        // A work's introduction can't be left empty; the media document must keep its fields.
        if (document.key == "description" && content.replace(Regex("<[^>]*>"), "").isBlank()) return@post call.badRequest("作品介绍不能为空")
        if (document.key == "media") {
            val media = runCatching { kotlinx.serialization.json.Json.parseToJsonElement(content) as kotlinx.serialization.json.JsonObject }.getOrNull()
            if (media == null || listOf("icon", "cover", "items").any { it !in media }) return@post call.badRequest("素材资料缺少必填项")
        }
        document.content = content
        document.revision += 1
        // A change to published details is reviewed before users see it.
        document.status = "PENDING_REVIEW"
        call.ok(editor(work, documents))
    }
}

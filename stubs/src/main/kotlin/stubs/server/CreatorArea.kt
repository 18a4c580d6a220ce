// Stand-in server: competitions (public activities with a competition tag, entries, the ballot with
// a fixed number of votes per voter, award editions and results) for the More tab and the
// activities page; the creator studio's list of the signed-in author's works and the binding of a
// creator's payout WeChat (authorization state, the exchanged code as a pending identity, confirmation).
package stubs.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import java.util.concurrent.ConcurrentHashMap

class Competition(val id: String, val title: String, val tag: String, val entries: List<String>) {
    val startsAt = isoNow(-86_400)
    val endsAt = isoNow(7 * 86_400)
    /** votes[userId][workId] */
    val votes = ConcurrentHashMap<String, MutableMap<String, Int>>()

    fun policy() = obj(
        "schemaVersion" to 1, "theme" to title, "entryMode" to "TAG", "acceptingEntries" to true,
        "selectionMode" to "VOTE", "awardDisplay" to "RANKED", "eligibilityNotes" to "作品需带比赛标签", "judgingNotes" to "按票数排名",
        "prizes" to listOf(mapOf("code" to "FIRST", "name" to "一等奖", "quota" to 1, "rewardKind" to "CASH", "cashAmount" to 500)),
    )

    fun toJson() = obj(
        "id" to id, "title" to title, "content" to "$title 进行中", "targetUrl" to "", "publishAt" to startsAt, "expireAt" to endsAt,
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

class CreatorArea(val auth: AuthArea, val works: WorksArea) {
    val wechatAppId = "wx0000000000000000"
    val payouts = ConcurrentHashMap<String, WechatPayout>()
    /** Votes one voter may give out in one competition. */
    val votesPerVoter = 3
    val competitions = ConcurrentHashMap<String, Competition>().apply {
        put("c1", Competition("c1", "冬季创作赛", "冬季赛", listOf("w1", "w2")))
    }

    fun ballot(c: Competition, userId: String?) = obj(
        "open" to true, "remaining" to votesPerVoter - (userId?.let { c.votes[it]?.values?.sum() } ?: 0),
        "freezesAt" to c.endsAt, "mine" to (userId?.let { c.votes[it] } ?: emptyMap<String, Int>()),
        "totals" to c.entries.associateWith { w -> c.votes.values.sumOf { it[w] ?: 0 } },
        "ranking" to c.entries.sortedByDescending { w -> c.votes.values.sumOf { it[w] ?: 0 } }
            .mapIndexed { i, w -> mapOf("appId" to w, "rank" to i + 1) },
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
            "items" to c.entries.map { mapOf("id" to it, "name" to "作品 $it", "slug" to it, "tags" to listOf(c.tag)) },
            "hasMore" to false, "phase" to "VOTING",
        ))
    }
    get("/api/public/competitions/{id}/ballot") {
        val c = area.competitions[call.parameters["id"]] ?: return@get call.notFound()
        call.ok(area.ballot(c, auth.userOf(call)?.id))
    }
    put("/api/public/competitions/{id}/ballot/{workId}") {
        val user = call.requireUser(auth) ?: return@put
        val c = area.competitions[call.parameters["id"]] ?: return@put call.notFound()
        val work = call.parameters["workId"].orEmpty()
        if (work !in c.entries) return@put call.notFound()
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
                "id" to w.id, "name" to w.name, "categoryCode" to w.category, "status" to "PUBLISHED",
                "latestVersion" to "1.0.0", "publishedVersion" to "1.0.0", "runCount" to w.views, "likeCount" to w.likes.size,
                "favoriteCount" to w.favorites.size, "createdAt" to w.publishedAt, "publishedAt" to w.publishedAt,
            )
        }))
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
    get("/api/public/competition-awards") { call.ok(obj("items" to emptyList<Any>(), "hasMore" to false)) }
    get("/api/public/competition-awards/{id}") { call.notFound() }
}

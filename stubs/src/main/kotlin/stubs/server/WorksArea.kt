// Stand-in server: the works store (catalogue pages, search, detail, counters, votes, likes and
// favourites, versions, categories) and the comments on works and on community posts.
package stubs.server

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.header
import io.ktor.server.routing.Routing
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.util.pipeline.PipelineContext
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class Work(val id: String, val name: String, val category: String, val authorId: String, val publishedAt: String) {
    var views = 0L
    var shares = 0L
    /** Android packages handed out by the download area. */
    var downloads = 0L
    /** Whether the work offers an Android package (the download area hands it out). */
    var apk = false
    val likes: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val favorites: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val votes = ConcurrentHashMap<String, String>()
}

class Comment(val id: String, val targetId: String, val authorId: String, val content: String, val parentId: String, val images: List<String>) {
    val createdAt = isoNow()
    var status = "VISIBLE"
    val likes: MutableSet<String> = ConcurrentHashMap.newKeySet()
}

class WorksArea(val auth: AuthArea) {
    val works = linkedMapOf<String, Work>()
    val comments = ConcurrentHashMap<String, Comment>()
    private val commentIds = AtomicLong(5000)
    private val idempotent = ConcurrentHashMap<String, String>()
    val categories = listOf("puzzle" to "益智", "action" to "动作", "tool" to "工具")
    /** Whether comments may carry pictures (the service's comment capability); an operator may close it for a while. */
    @Volatile var commentImagesOpen = true
    /** The liked/favorited state of a community post, answered by the community area. */
    var postState: (String, String) -> kotlinx.serialization.json.JsonElement? = { _, _ -> null }
    /** Tools are apps; the other categories are games. */
    fun channel(code: String) = if (code == "tool") "APP" else "GAME"

    init {
        val author = auth.newAccount("13800000000", "REGISTERED").apply { displayName = "示例作者" }
        for (i in 1..30) {
            val (code, _) = categories[i % categories.size]
            works["$i"] = Work("$i", "作品 $i", code, author.id, "2026-01-%02dT08:00:00Z".format(i)).apply { views = (i * 7L) % 31 }
        }
    }

    fun listing(w: Work, viewer: String? = null) = obj(
        "id" to w.id, "slug" to "work-${w.id}", "name" to w.name, "description" to "<p>${w.name} 的介绍</p>",
        "tagline" to "${w.name} 的一句话介绍", "category" to mapOf("code" to w.category, "name" to categories.first { it.first == w.category }.second),
        "authorId" to w.authorId, "author" to auth.accounts[w.authorId]?.displayName.orEmpty(),
        "iconUrl" to "/api/public/assets/icons/${w.id}.png", "coverUrl" to "/api/public/assets/covers/${w.id}.png",
        "runUrl" to "/play/${w.id}/index.html", "appType" to "WEB", "supportedDevices" to "desktop,mobile",
        "viewCount" to w.views, "likeCount" to w.likes.size, "favoriteCount" to w.favorites.size, "downloadCount" to w.downloads,
        "runCount" to w.views, "shareCount" to w.shares, "commentCount" to comments.values.count { it.targetId == w.id && it.status == "VISIBLE" },
        "publishedAt" to w.publishedAt, "createdAt" to w.publishedAt, "versionName" to "1.0.0",
        "downloadable" to w.apk, "androidDownloadAvailable" to w.apk, "macDownloadAvailable" to false, "binaryDownloadAvailable" to false,
        "liked" to (viewer != null && viewer in w.likes), "favorited" to (viewer != null && viewer in w.favorites),
    )

    fun page(mode: String?, q: String?, category: String?, page: Int, size: Int): List<Work> {
        val matched = works.values.filter { w ->
            (q.isNullOrBlank() || w.name.contains(q, ignoreCase = true)) && (category.isNullOrBlank() || w.category == category)
        }
        val sorted = if (mode == "new") matched.sortedByDescending { it.publishedAt } else matched.sortedByDescending { it.views }
        return sorted.drop(page * size).take(size)
    }

    fun voteState(w: Work, viewer: String?) = obj(
        "choice" to viewer?.let(w.votes::get), "goldCount" to w.votes.values.count { it == "GOLD" },
        "dirtCount" to w.votes.values.count { it == "DIRT" }, "canVote" to (viewer != null),
    )

    fun comment(c: Comment, viewer: String?) = obj(
        "id" to c.id, "authorId" to c.authorId, "author" to auth.accounts[c.authorId]?.displayName.orEmpty(),
        "authorName" to auth.accounts[c.authorId]?.displayName.orEmpty(), "authorAvatarUrl" to "", "content" to c.content,
        "createdAt" to c.createdAt, "parentCommentId" to c.parentId, "parentId" to c.parentId, "rootId" to c.parentId,
        "status" to c.status, "isAuthor" to (works[c.targetId]?.authorId == c.authorId), "likeCount" to c.likes.size, "likedByMe" to (viewer != null && viewer in c.likes), "images" to c.images,
    )

    /** Posts a comment once per Idempotency-Key; a repeat of the key gets the first comment back. */
    fun addComment(key: String?, targetId: String, authorId: String, content: String, parentId: String, images: List<String>): Comment {
        key?.let { idempotent["$authorId:$it"] }?.let { return comments.getValue(it) }
        val c = Comment(commentIds.incrementAndGet().toString(), targetId, authorId, content, parentId, images)
        comments[c.id] = c
        key?.let { idempotent["$authorId:$it"] = c.id }
        return c
    }
}

private fun Work.toggle(set: MutableSet<String>, user: String, active: Boolean) = if (active) set += user else set -= user

fun Routing.worksRoutes(area: WorksArea) {
    val auth = area.auth
    get("/api/apps") {
        val p = call.request.queryParameters
        // The following feed: the works of the authors the caller follows, newest first, as a bare list.
        if (p["mode"] == "following") {
            val user = call.requireUser(auth) ?: return@get
            val size = (p["size"]?.toIntOrNull() ?: 24).coerceIn(1, 50)
            val works = area.works.values.filter { it.authorId in user.following }.sortedByDescending { it.publishedAt }
            return@get call.ok(json(works.drop((p["page"]?.toIntOrNull() ?: 0) * size).take(size).map { area.listing(it) }))
        }
        val days = p["publishedDays"]?.toIntOrNull() ?: 0
        val since = if (days > 0) java.time.Instant.now().minus(java.time.Duration.ofDays(days.toLong())) else null
        val page = area.page(p["mode"], p["q"], p["category"], 0, Int.MAX_VALUE).filter { w ->
            (since == null || java.time.Instant.parse(w.publishedAt) >= since) && (p["type"] != "APK" || w.apk) && p["mode"] != "open" &&
                (p["channel"] == null || p["channel"] == area.channel(w.category))
        }.let { if (p["order"] == "asc") it.reversed() else it }
        val size = (p["size"]?.toIntOrNull() ?: 20).coerceIn(1, 50)
        val mode = p["mode"] ?: "hot"
        // The discovery contract: the answer names the mode, order and window it was made for.
        call.ok(obj("items" to page.drop((p["page"]?.toIntOrNull() ?: 0) * size).take(size).map { area.listing(it) },
            "version" to if (mode == "selected") 2 else 1, "mode" to mode, "order" to (p["order"] ?: "desc"), "publishedDays" to days,
            "selectionOrder" to "weighted"))
    }
    get("/api/apps/author/{authorId}") {
        call.ok(json(area.works.values.filter { it.authorId == call.parameters["authorId"] }.map { area.listing(it) }))
    }
    get("/api/apps/meta/options") {
        call.ok(obj("categoryOptions" to area.categories.mapIndexed { i, (code, name) -> mapOf("id" to "${i + 1}", "code" to code, "name" to name, "channel" to area.channel(code), "children" to emptyList<Any>()) },
            "categoryCounts" to area.categories.associate { (code, _) -> code to area.works.values.count { it.category == code } }))
    }
    get("/api/apps/{id}") {
        val w = area.works[call.parameters["id"]] ?: area.works.values.firstOrNull { "work-${it.id}" == call.parameters["id"] } ?: return@get call.notFound()
        call.ok(area.listing(w, auth.userOf(call)?.id))
    }
    get("/api/apps/{id}/snapshot") {
        val w = area.works[call.parameters["id"]] ?: return@get call.notFound()
        call.ok(area.listing(w, auth.userOf(call)?.id))
    }
    get("/api/apps/{id}/versions") {
        val w = area.works[call.parameters["id"]] ?: return@get call.notFound()
        // A work has the one version it was published with (the listing's versionName).
        call.ok(json(listOf(mapOf("id" to "${w.id}-1.0.0", "versionName" to "1.0.0", "releaseNotes" to "${w.name} 首个版本", "currentVersion" to true, "publishedAt" to w.publishedAt))))
    }
    post("/api/apps/{id}/view") {
        val w = area.works[call.parameters["id"]] ?: return@post call.notFound()
        call.ok(obj("viewCount" to ++w.views))
    }
    post("/api/apps/{id}/share") {
        val w = area.works[call.parameters["id"]] ?: return@post call.notFound()
        call.ok(obj("count" to ++w.shares))
    }
    get("/api/public/apps/{id}/votes") {
        val w = area.works[call.parameters["id"]] ?: return@get call.notFound()
        call.ok(area.voteState(w, auth.userOf(call)?.id))
    }
    put("/api/apps/{id}/vote") {
        val user = call.requireUser(auth) ?: return@put
        val w = area.works[call.parameters["id"]] ?: return@put call.notFound()
        val body = call.jsonBody()
        if (body.flag("active") == false) w.votes.remove(user.id) else w.votes[user.id] = body.text("choice") ?: "GOLD"
        call.ok(area.voteState(w, user.id))
    }
    val interaction: suspend PipelineContext<Unit, ApplicationCall>.(Unit) -> Unit = {
        val user = call.requireUser(auth)
        val body = call.jsonBody()
        val w = area.works[body.text("targetId")]
        if (user != null && w == null) call.notFound()
        if (user != null && w != null) {
            val active = body.flag("active") ?: true
            val set = if (body.text("action") == "FAVORITE") w.favorites else w.likes
            w.toggle(set, user.id, active)
            call.ok(obj("active" to active, "count" to set.size))
        }
    }
    put("/api/apps/interactions", interaction)
    post("/api/apps/interactions", interaction)
    get("/api/social/state") {
        val user = call.requireUser(auth) ?: return@get
        val id = call.request.queryParameters["targetId"]
        if (call.request.queryParameters["targetType"] == "POST") return@get call.ok(area.postState(id.orEmpty(), user.id) ?: return@get call.notFound())
        val w = area.works[id]
        val c = area.comments[id]
        call.ok(obj("liked" to (user.id in (w?.likes ?: c?.likes ?: emptySet())), "favorited" to (user.id in (w?.favorites ?: emptySet()))))
    }
    get("/api/me/likes/apps") { call.requireUser(auth)?.let { u -> call.ok(json(area.works.values.filter { u.id in it.likes }.map { area.listing(it, u.id) })) } }
    get("/api/me/favorites/apps") { call.requireUser(auth)?.let { u -> call.ok(json(area.works.values.filter { u.id in it.favorites }.map { area.listing(it, u.id) })) } }
}

fun Routing.commentRoutes(area: WorksArea) {
    val auth = area.auth
    get("/api/v1/works/{id}/comments") {
        val p = call.request.queryParameters
        val page = p["page"]?.toIntOrNull() ?: 0
        val size = (p["size"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
        val sort = p["sort"] ?: "latest"
        val viewer = auth.userOf(call)?.id
        val all = area.comments.values.filter { it.targetId == call.parameters["id"] && it.status != "DELETED" }
        val ordered = if (sort == "hot") all.sortedByDescending { it.likes.size } else all.sortedByDescending { it.id.toLong() }
        call.ok(obj("sort" to sort, "page" to page, "size" to size, "total" to all.size, "publicTotal" to all.count { it.status == "VISIBLE" },
            "items" to ordered.drop(page * size).take(size).map { area.comment(it, viewer) }))
    }
    post("/api/v1/works/{id}/comments") {
        val user = call.requireUser(auth) ?: return@post
        val body = call.jsonBody()
        val content = body.text("content").orEmpty().trim()
        if (content.isEmpty()) return@post call.badRequest("评论内容不能为空")
        if (area.works[call.parameters["id"]] == null) return@post call.notFound()
        val images = (body["images"] as? kotlinx.serialization.json.JsonArray).orEmpty().map { it.toString().trim('"') }
        val c = area.addComment(call.request.header("Idempotency-Key"), call.parameters["id"]!!, user.id, content, body.text("parentCommentId").orEmpty(), images)
        call.ok(area.comment(c, user.id))
    }
    delete("/api/v1/works/{id}/comments/{commentId}") {
        val user = call.requireUser(auth) ?: return@delete
        val c = area.comments[call.parameters["commentId"]]?.takeIf { it.authorId == user.id } ?: return@delete call.notFound()
        c.status = "DELETED"
        call.ok(obj("id" to c.id, "status" to "DELETED"))
    }
    get("/api/comments/capabilities") { call.ok(obj("mentions" to true, "images" to area.commentImagesOpen)) }
    // Accounts to @-mention: those whose handle or name holds the query, 20 a page.
    get("/api/comments/mention-candidates") {
        call.requireUser(auth) ?: return@get
        val q = call.request.queryParameters["q"].orEmpty().trim()
        val page = call.request.queryParameters["page"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val found = auth.accounts.values.filter { it.kind != "GUEST" && (it.username.contains(q, true) || it.displayName.contains(q, true)) }
            .sortedBy { it.id.toLong() }
        call.ok(json(found.drop(page * 20).take(20).map { mapOf("id" to it.id, "username" to it.username, "name" to it.displayName, "avatar" to it.avatarUrl) }))
    }
    get("/api/comments") {
        val viewer = auth.userOf(call)?.id
        val target = call.request.queryParameters["targetId"]
        call.ok(obj("items" to area.comments.values.filter { it.targetId == "post:$target" && it.status != "DELETED" }.sortedBy { it.id.toLong() }.map { area.comment(it, viewer) }))
    }
    post("/api/comments") {
        val user = call.requireUser(auth) ?: return@post
        val body = call.jsonBody()
        val content = body.text("content").orEmpty().trim()
        if (content.isEmpty()) return@post call.badRequest("评论内容不能为空")
        val c = area.addComment(call.request.header("Idempotency-Key"), "post:${body.text("targetId")}", user.id, content, body.text("parentId").orEmpty(), emptyList())
        call.ok(obj("id" to c.id, "status" to "PUBLISHED", "riskScore" to 0, "duplicate" to false))
    }
    delete("/api/comments/{id}") {
        val user = call.requireUser(auth) ?: return@delete
        val c = area.comments[call.parameters["id"]]?.takeIf { it.authorId == user.id } ?: return@delete call.notFound()
        c.status = "DELETED"
        call.ok()
    }
}

// Stand-in server: the community (posts with drafts and edits, likes and favourites, views, shares,
// pins, each work's board with its followers and counts, the directory of boards) and the media
// assets that posts and direct messages upload (presign, proxy upload, a scan that blocks files
// whose bytes are not what they claim to be, publish).
package stubs.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Routing
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class Post(val id: String, val authorId: String) {
    var title = ""
    var excerpt = ""
    var contentHtml = ""
    var tags = ""
    var coverUrl = ""
    var appId = ""
    var postType = "DISCUSSION"
    var exchangeSection = "PLAYER"
    /** DRAFT until first published, then PUBLISHED; DELETED once removed. */
    var status = "DRAFT"
    var revision = 1
    var pinned = false
    var views = 0L
    var shares = 0L
    val createdAt = isoNow()
    var publishedAt = ""
    var updatedAt = createdAt
    val likes: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val favorites: MutableSet<String> = ConcurrentHashMap.newKeySet()
}

class Asset(val id: String, val ownerId: String, val filename: String, val contentType: String, val size: Long, val purpose: String) {
    var bytes: ByteArray? = null
    /** PENDING_UPLOAD, then UPLOADED once the bytes arrive, then SAFE or BLOCKED after the scan. */
    var status = "PENDING_UPLOAD"
}

class CommunityArea(val auth: AuthArea, val works: WorksArea) {
    val posts = ConcurrentHashMap<String, Post>()
    val assets = ConcurrentHashMap<String, Asset>()
    /** Followers of each work's board. */
    val followers = ConcurrentHashMap<String, MutableSet<String>>()
    private val ids = AtomicLong(7000)
    private val idempotent = ConcurrentHashMap<String, String>()
    val categories = listOf("PLAYER" to "玩家交流", "CREATOR" to "创作者交流")
    /** The origin public media addresses are given under (the HTTPS front's, once one runs); relative otherwise. */
    @Volatile var publicOrigin = ""

    init {
        // The works area answers /api/social/state; posts are known here.
        works.postState = { id, userId -> posts[id]?.let { obj("liked" to (userId in it.likes), "favorited" to (userId in it.favorites)) } }
    }

    fun newId() = ids.incrementAndGet().toString()

    /** A repeated save with the same Idempotency-Key answers the post the first one saved. */
    fun idempotentPost(userId: String, key: String): Post? = idempotent["$userId:$key"]?.let(posts::get)
    fun rememberPost(userId: String, key: String, p: Post) { idempotent["$userId:$key"] = p.id }

    fun visible(p: Post) = p.status == "PUBLISHED"

    fun commentCount(p: Post) = works.comments.values.count { it.targetId == "post:${p.id}" && it.status == "VISIBLE" }

    fun post(p: Post, viewer: String?) = obj(
        "id" to p.id, "title" to p.title, "excerpt" to p.excerpt, "contentHtml" to p.contentHtml, "format" to "HTML",
        "category" to categories.first { it.first == p.exchangeSection }.let { mapOf("code" to it.first, "name" to it.second) },
        "authorId" to p.authorId, "author" to mapOf("id" to p.authorId, "displayName" to auth.accounts[p.authorId]?.displayName.orEmpty()),
        "status" to p.status, "moderationStatus" to p.status, "tags" to p.tags,
        "createdAt" to p.createdAt, "updatedAt" to p.updatedAt, "publishedAt" to p.publishedAt.ifBlank { p.createdAt },
        "viewCount" to p.views, "likeCount" to p.likes.size, "favoriteCount" to p.favorites.size,
        "commentCount" to commentCount(p), "shareCount" to p.shares, "coverUrl" to p.coverUrl,
        "appId" to p.appId, "postType" to p.postType, "exchangeSection" to p.exchangeSection,
        "work" to works.works[p.appId]?.let { mapOf("id" to it.id, "name" to it.name, "authorId" to it.authorId) },
        "pinned" to p.pinned, "contentRevision" to p.revision,
        "viewerCanEdit" to (viewer != null && viewer == p.authorId), "viewerCanDelete" to (viewer != null && viewer == p.authorId),
        "liked" to (viewer != null && viewer in p.likes), "favorited" to (viewer != null && viewer in p.favorites),
        "likedByMe" to (viewer != null && viewer in p.likes),
    )

    fun board(id: String) = works.works[id]?.let { w ->
        mapOf("id" to w.id, "name" to w.name, "iconUrl" to "/api/public/assets/icons/${w.id}.png", "authorId" to w.authorId,
            "shortDescription" to "${w.name} 的一句话介绍")
    }

    /** Saves a post: a new one when [id] is null. Null when the saver may not edit it. */
    fun save(id: String?, userId: String, body: kotlinx.serialization.json.JsonObject, draft: Boolean): Post? {
        val p = if (id == null) Post(newId(), userId) else posts[id]?.takeIf { it.authorId == userId && it.status != "DELETED" } ?: return null
        p.title = body.text("title").orEmpty().trim()
        p.excerpt = body.text("excerpt").orEmpty()
        p.contentHtml = body.text("contentHtml").orEmpty()
        p.tags = body.text("tags").orEmpty()
        p.coverUrl = body.text("coverUrl").orEmpty()
        p.appId = body.text("appId").orEmpty()
        p.postType = body.text("postType") ?: "DISCUSSION"
        p.exchangeSection = body.text("exchangeSection")?.takeIf { s -> categories.any { it.first == s } } ?: "PLAYER"
        if (id != null) p.revision += 1
        p.updatedAt = isoNow()
        if (!draft) {
            p.status = "PUBLISHED"
            if (p.publishedAt.isBlank()) p.publishedAt = p.updatedAt
        }
        posts[p.id] = p
        return p
    }

    /** The scan: a file that claims to be an image or a video must start like one. */
    fun scan(a: Asset): String {
        val b = a.bytes ?: return "PENDING_UPLOAD"
        if (a.contentType.startsWith("video/")) {
            val mp4 = b.size > 8 && String(b, 4, 4) == "ftyp"
            val webm = b.size > 4 && b[0] == 0x1A.toByte() && b[1] == 0x45.toByte() && b[2] == 0xDF.toByte() && b[3] == 0xA3.toByte()
            return if (mp4 || webm) "SAFE" else "BLOCKED"
        }
        if (!a.contentType.startsWith("image/")) return "SAFE"
        val png = b.size > 4 && b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() && b[2] == 'N'.code.toByte()
        val jpeg = b.size > 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte()
        val gif = b.size > 3 && String(b, 0, 3) == "GIF"
        val webp = b.size > 12 && String(b, 0, 4) == "RIFF" && String(b, 8, 4) == "WEBP"
        return if (png || jpeg || gif || webp) "SAFE" else "BLOCKED"
    }
}

fun Routing.communityRoutes(area: CommunityArea) {
    val auth = area.auth
    get("/api/community/sections") { call.ok(json(area.categories.map { it.first })) }
    get("/api/community/posts") {
        val q = call.request.queryParameters
        val viewer = auth.userOf(call)?.id
        val size = q["size"]?.toIntOrNull()?.coerceIn(1, 50) ?: 20
        val page = q["page"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val workScoped = q["scope"] == "work"
        val days = q["days"]?.toIntOrNull() ?: 0
        val since = java.time.Instant.now().minusSeconds(days * 86_400L).toString()
        val text = q["q"].orEmpty().trim()
        val matched = area.posts.values.filter { p ->
            area.visible(p) &&
                (if (workScoped) p.appId == q["appId"] && (q["postType"] == null || p.postType == q["postType"] || (q["postType"] == "DISCUSSION" && p.postType == "SCORE")) else p.appId.isBlank()) &&
                (q["authorId"].isNullOrBlank() || p.authorId == q["authorId"]) &&
                (days == 0 || p.publishedAt >= since) &&
                (text.isEmpty() || p.title.contains(text, true) || p.contentHtml.contains(text, true)) &&
                (q["sort"] != "FOLLOWING" || (viewer != null && auth.accounts[viewer]?.following?.contains(p.authorId) == true))
        }.sortedWith(
            if (q["sort"] == "HOT") compareByDescending<Post> { it.pinned }.thenByDescending { it.likes.size * 3 + area.commentCount(it) * 2 + it.views }.thenByDescending { it.publishedAt }
            else compareByDescending<Post> { it.pinned }.thenByDescending { it.publishedAt },
        )
        val items = matched.drop(page * size).take(size)
        call.ok(obj(
            "items" to items.map { area.post(it, viewer) },
            "hasMore" to (matched.size > (page + 1) * size),
            "facets" to mapOf("categories" to area.categories.map { (code, name) ->
                mapOf("code" to code, "name" to name, "postCount" to area.posts.values.count { area.visible(it) && it.appId.isBlank() && it.exchangeSection == code })
            }),
        ))
    }
    get("/api/community/posts/states") {
        val u = call.requireUser(auth) ?: return@get
        val ids = call.request.queryParameters["ids"].orEmpty().split(',').filter { it.isNotBlank() }
        call.ok(json(ids.mapNotNull { id -> area.posts[id]?.let { id to (u.id in it.likes) } }.toMap()))
    }
    get("/api/community/posts/mine") {
        val u = call.requireUser(auth) ?: return@get
        call.ok(json(area.posts.values.filter { it.authorId == u.id && it.status != "DELETED" }.map { area.post(it, u.id) }))
    }
    get("/api/community/posts/author/{id}") {
        val q = call.request.queryParameters
        val size = q["size"]?.toIntOrNull()?.coerceIn(1, 50) ?: 20
        val page = q["page"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val viewer = auth.userOf(call)?.id
        val mine = area.posts.values.filter { it.authorId == call.parameters["id"] && area.visible(it) }.sortedByDescending { it.publishedAt }
        call.ok(json(mine.drop(page * size).take(size).map { area.post(it, viewer) }))
    }
    get("/api/community/posts/{id}/snapshot") {
        val viewer = auth.userOf(call)?.id
        val p = area.posts[call.parameters["id"]]?.takeIf { area.visible(it) || (it.authorId == viewer && it.status != "DELETED") }
            ?: return@get call.notFound()
        call.ok(area.post(p, viewer))
    }
    suspend fun io.ktor.server.application.ApplicationCall.savePost(id: String?, draft: Boolean) {
        val u = requireUser(auth) ?: return
        val key = request.header("Idempotency-Key")
        key?.let { area.idempotentPost(u.id, it) }?.let { return ok(obj("id" to it.id, "status" to it.status, "riskScore" to 0, "duplicate" to true, "contentRevision" to it.revision)) }
        val body = jsonBody()
        val plain = body.text("contentHtml").orEmpty().replace(Regex("<[^>]*>"), "").trim()
        val media = Regex("(?i)<(img|video)\\b").containsMatchIn(body.text("contentHtml").orEmpty())
        if (!draft && body.text("title").isNullOrBlank()) return badRequest("标题不能为空")
        if (!draft && plain.isEmpty() && !media) return badRequest("正文不能为空")
        val expected = (body["expectedContentRevision"] as? JsonPrimitive)?.intOrNull
        if (id != null && expected != null && area.posts[id]?.revision != expected) return fail(HttpStatusCode.Conflict, "CONFLICT", "帖子已在其他页面更新，请刷新后重试")
        val p = area.save(id, u.id, body, draft) ?: return notFound()
        key?.let { area.rememberPost(u.id, it, p) }
        ok(obj("id" to p.id, "status" to p.status, "moderationStatus" to p.status, "riskScore" to 0, "duplicate" to false, "contentRevision" to p.revision))
    }
    post("/api/community/posts") { call.savePost(null, false) }
    post("/api/community/posts/draft") { call.savePost(null, true) }
    put("/api/community/posts/{id}") { call.savePost(call.parameters["id"], false) }
    put("/api/community/posts/{id}/draft") { call.savePost(call.parameters["id"], true) }
    delete("/api/community/posts/{id}") {
        val u = call.requireUser(auth) ?: return@delete
        val p = area.posts[call.parameters["id"]]?.takeIf { it.authorId == u.id && it.status != "DELETED" } ?: return@delete call.notFound()
        p.status = "DELETED"
        call.ok(obj("id" to p.id, "status" to "DELETED"))
    }
    put("/api/community/posts/{id}/pin") {
        val u = call.requireUser(auth) ?: return@put
        val p = area.posts[call.parameters["id"]]?.takeIf { area.visible(it) } ?: return@put call.notFound()
        // The work's author pins on its board; in the exchange only the post's author may.
        val owner = area.works.works[p.appId]?.authorId ?: p.authorId
        if (owner != u.id) return@put call.fail(HttpStatusCode.Forbidden, "FORBIDDEN", "无权置顶")
        p.pinned = call.jsonBody().flag("active") == true
        call.ok(obj("pinned" to p.pinned))
    }
    post("/api/community/posts/{id}/share") {
        call.requireUser(auth) ?: return@post
        val p = area.posts[call.parameters["id"]]?.takeIf { area.visible(it) } ?: return@post call.notFound()
        call.ok(obj("count" to ++p.shares))
    }
    post("/api/community/posts/{id}/view") {
        val p = area.posts[call.parameters["id"]]?.takeIf { area.visible(it) } ?: return@post call.notFound()
        call.ok(obj("viewCount" to ++p.views))
    }
    put("/api/community/interactions") {
        val u = call.requireUser(auth) ?: return@put
        val body = call.jsonBody()
        val active = body.flag("active") == true
        val id = body.text("targetId")
        val set = when (body.text("targetType")) {
            "POST" -> area.posts[id]?.takeIf { area.visible(it) }?.let { if (body.text("action") == "LIKE") it.likes else it.favorites }
            "COMMENT" -> area.works.comments[id]?.takeIf { body.text("action") == "LIKE" }?.likes
            else -> null
        } ?: return@put call.notFound()
        if (active) set += u.id else set -= u.id
        call.ok(obj("active" to active, "count" to set.size))
    }
    get("/api/community/works") { call.boards(area, following = false) }
    get("/api/community/works/following") { call.boards(area, following = true) }
    get("/api/community/works/{id}") {
        val id = call.parameters["id"].orEmpty()
        val work = area.board(id) ?: return@get call.notFound()
        val viewer = auth.userOf(call)?.id
        val board = area.posts.values.filter { it.appId == id && area.visible(it) }
        call.ok(obj(
            "work" to work, "following" to (viewer != null && viewer in area.followers[id].orEmpty()),
            "followerCount" to area.followers[id].orEmpty().size, "canPublishUpdate" to (viewer == work["authorId"]),
            "counts" to listOf("DISCUSSION", "GUIDE", "UPDATE", "SCORE").associateWith { t -> board.count { it.postType == t } },
        ))
    }
    put("/api/community/works/{id}/follow") {
        val u = call.requireUser(auth) ?: return@put
        val id = call.parameters["id"].orEmpty()
        area.board(id) ?: return@put call.notFound()
        val set = area.followers.getOrPut(id) { ConcurrentHashMap.newKeySet() }
        val active = call.jsonBody().flag("active") == true
        if (active) set += u.id else set -= u.id
        call.ok(obj("active" to active, "count" to set.size))
    }
    get("/api/community/works/{id}/official-guide") {
        val id = call.parameters["id"].orEmpty()
        val work = area.works.works[id] ?: return@get call.notFound()
        val guide = area.posts.values.firstOrNull { it.appId == id && it.postType == "GUIDE" && it.authorId == work.authorId && area.visible(it) }
        call.ok(obj("post" to guide?.let { area.post(it, null) }))
    }
    assetRoutes(area)
}

private suspend fun io.ktor.server.application.ApplicationCall.boards(area: CommunityArea, following: Boolean) {
    val viewer = if (following) requireUser(area.auth)?.id ?: return else area.auth.userOf(this)?.id
    val q = request.queryParameters
    val size = q["size"]?.toIntOrNull()?.coerceIn(1, 50) ?: 20
    val page = q["page"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
    val text = q["q"].orEmpty().trim()
    val rows = area.works.works.values.filter { w ->
        (text.isEmpty() || w.name.contains(text, true)) && (!following || viewer in area.followers[w.id].orEmpty())
    }
    ok(json(rows.drop(page * size).take(size).map { area.board(it.id) }))
}

private fun Routing.assetRoutes(area: CommunityArea) {
    val auth = area.auth
    post("/api/assets/presign") {
        val u = call.requireUser(auth) ?: return@post
        val body = call.jsonBody()
        val size = (body["sizeBytes"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L
        if (size <= 0) return@post call.badRequest("文件为空")
        val a = Asset(area.newId(), u.id, body.text("filename").orEmpty(), body.text("contentType").orEmpty(), size, body.text("purpose").orEmpty())
        area.assets[a.id] = a
        call.ok(obj("assetId" to a.id, "uploadUrl" to "/api/assets/proxy-upload/${a.id}", "method" to "PUT"))
    }
    put("/api/assets/proxy-upload/{id}") {
        val u = call.requireUser(auth) ?: return@put
        val a = area.assets[call.parameters["id"]]?.takeIf { it.ownerId == u.id } ?: return@put call.notFound()
        a.bytes = call.receive<ByteArray>()
        a.status = "UPLOADED"
        call.ok()
    }
    post("/api/assets/complete") {
        val u = call.requireUser(auth) ?: return@post
        val a = area.assets[call.jsonBody().text("assetId")]?.takeIf { it.ownerId == u.id } ?: return@post call.notFound()
        if (a.bytes == null) return@post call.badRequest("请先上传文件")
        a.status = area.scan(a)
        call.ok(obj("assetId" to a.id, "status" to a.status, "objectKey" to if (a.status == "SAFE") "assets/${a.id}" else "",
            "rejectionReason" to if (a.status == "BLOCKED") "文件内容与类型不符" else ""))
    }
    // Preview addresses of the caller's scanned uploads by object key; unknown or unsafe keys answer null.
    post("/api/assets/urls") {
        val u = call.requireUser(auth) ?: return@post
        val keys = (call.jsonBody()["objectKeys"] as? kotlinx.serialization.json.JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }
        call.ok(json(keys.take(50).associateWith { key ->
            area.assets[key.removePrefix("assets/")]?.takeIf { it.ownerId == u.id && it.status == "SAFE" }?.let { "/api/public/assets/media/${it.id}" }
        }))
    }
    get("/api/assets/{id}") {
        val u = call.requireUser(auth) ?: return@get
        val a = area.assets[call.parameters["id"]]?.takeIf { it.ownerId == u.id } ?: return@get call.notFound()
        call.ok(obj("assetId" to a.id, "status" to a.status, "objectKey" to if (a.status == "SAFE") "assets/${a.id}" else "",
            "rejectionReason" to if (a.status == "BLOCKED") "文件内容与类型不符" else ""))
    }
    post("/api/assets/{id}/publish") {
        val u = call.requireUser(auth) ?: return@post
        val a = area.assets[call.parameters["id"]]?.takeIf { it.ownerId == u.id } ?: return@post call.notFound()
        if (a.status == "BLOCKED") return@post call.ok(obj("status" to "BLOCKED", "message" to "媒体未通过内容审核，请更换文件"))
        call.ok(obj("status" to "APPROVED", "url" to "${area.publicOrigin}/api/public/assets/media/${a.id}"))
    }
    get("/api/public/assets/media/{id}") {
        val a = area.assets[call.parameters["id"]]?.takeIf { it.status == "SAFE" } ?: return@get call.notFound()
        call.respondBytes(a.bytes ?: ByteArray(0), ContentType.parse(a.contentType.ifBlank { "application/octet-stream" }))
    }
}

// Stand-in server: the Me tab's endpoints — image uploads for avatar and banner (presign, bytes,
// complete), banner presets, followers/following/mutual lists, account security (password change
// and account deletion, each behind a captcha and an SMS code), developer identity and the likes an
// account's works, posts and comments received, the posts it liked or saved (grouped by target, with the people behind each).
package stubs.server

import io.ktor.http.ContentType
import io.ktor.server.application.call
import io.ktor.server.response.respondBytes
import io.ktor.server.request.receive
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import java.util.concurrent.ConcurrentHashMap

class ProfileArea(val auth: AuthArea, val works: WorksArea? = null, val community: CommunityArea? = null) {
    /** When the stand-in first counted each like: the stores keep who liked a target, not when. */
    private val likeSeen = ConcurrentHashMap<String, String>()

    /** One liked target of the owner's with its likers (the owner's own like left out), newest like first. */
    class LikeGroup(val id: String, val type: String, val targetId: String, val title: String, val excerpt: String, val likers: List<Pair<String, String>>)

    fun receivedLikes(owner: String): List<LikeGroup> {
        fun group(type: String, id: String, title: String, excerpt: String, likes: Set<String>): LikeGroup? {
            val likers = likes.filter { it != owner }
                .map { it to likeSeen.getOrPut("$type:$id:$it") { isoNow() } }
                .sortedByDescending { it.second }
            return if (likers.isEmpty()) null else LikeGroup("$type-$id", type, id, title, excerpt, likers)
        }
        val apps = works?.works?.values?.filter { it.authorId == owner }?.mapNotNull { group("APP", it.id, it.name, "", it.likes) }.orEmpty()
        val posts = community?.posts?.values?.filter { it.authorId == owner && community.visible(it) }?.mapNotNull { group("POST", it.id, it.title, it.excerpt, it.likes) }.orEmpty()
        val comments = works?.comments?.values?.filter { it.authorId == owner && it.status == "VISIBLE" }
            ?.mapNotNull { group("COMMENT", it.id, works.works[it.targetId]?.name ?: community?.posts?.get(it.targetId)?.title.orEmpty(), it.content, it.likes) }.orEmpty()
        return (apps + posts + comments).sortedWith(compareByDescending<LikeGroup> { it.likers.first().second }.thenBy { it.id })
    }

    /** The SMS code last sent to a user for a password change or account deletion (tests read it). */
    val securityCodes = ConcurrentHashMap<String, String>()
    val deleted: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val verifications = ConcurrentHashMap<String, Map<String, Any?>>()

    init {
        // The auth area's profiles count the account's works and posts and show its verification.
        works?.let { w -> auth.workCount = { id -> w.works.values.count { it.authorId == id } } }
        community?.let { c -> auth.postCount = { id -> c.posts.values.count { it.authorId == id && c.visible(it) } } }
        auth.verificationStatus = { id -> verifications[id]?.get("status") as? String ?: "UNVERIFIED" }
    }
}

private fun masked(phone: String) = if (phone.length >= 7) phone.take(3) + "****" + phone.takeLast(4) else ""

fun Routing.profileRoutes(area: ProfileArea) {
    val auth = area.auth
    put("/api/me/banner-preset") {
        val user = call.requireUser(auth) ?: return@put
        val id = call.jsonBody().text("id").orEmpty()
        if (!Regex("[a-z0-9_-]{1,40}").matches(id)) return@put call.badRequest("背景不存在")
        user.bannerUrl = "/api/public/profile-banners/$id.png"
        call.ok(obj("id" to id, "bannerUrl" to user.bannerUrl))
    }
    // A preset banner's picture: a plain placeholder image for any preset id.
    get("/api/public/profile-banners/{file}") {
        val id = call.parameters["file"].orEmpty().removeSuffix(".png")
        if (!call.parameters["file"].orEmpty().endsWith(".png") || !Regex("[a-z0-9_-]{1,40}").matches(id)) return@get call.notFound()
        call.respondBytes(java.util.Base64.getDecoder().decode(AuthArea.PIXEL_PNG.substringAfter(",")), ContentType.Image.PNG)
    }
    get("/api/social/users/{id}/{relation}") {
        val me = call.requireUser(auth) ?: return@get
        val target = auth.accounts[call.parameters["id"]] ?: return@get call.notFound()
        val followers = auth.accounts.values.filter { target.id in it.following }
        val following = target.following.mapNotNull { auth.accounts[it] }
        val list = when (call.parameters["relation"]) {
            "followers" -> followers
            "following" -> following
            "mutual" -> following.filter { it in followers }
            else -> return@get call.notFound()
        }.sortedBy { it.id }
        val page = call.request.queryParameters["cursor"]?.toIntOrNull() ?: 0
        val size = call.request.queryParameters["size"]?.toIntOrNull() ?: 30
        val slice = list.drop(page * size).take(size)
        val more = list.size > (page + 1) * size
        call.ok(obj("items" to slice.map { obj("profile" to it.toJson(auth), "followingByMe" to (it.id in me.following), "followsMe" to (me.id in it.following)) },
            "hasMore" to more, "nextCursor" to if (more) (page + 1).toString() else ""))
    }
    post("/api/me/password/sms/send") {
        val user = call.requireUser(auth) ?: return@post
        val body = call.jsonBody()
        if (!auth.takeCaptcha(body.text("challengeId"), body.text("challengeAnswer"))) return@post call.badRequest("图形验证码错误")
        area.securityCodes["password:${user.id}"] = auth.digits(6)
        call.ok(obj("requestId" to auth.token(8), "maskedPhone" to masked(user.phone), "expiresAt" to isoNow(300)))
    }
    put("/api/me/password") {
        val user = call.requireUser(auth) ?: return@put
        val body = call.jsonBody()
        val password = body.text("newPassword").orEmpty()
        if (body.text("code") == null || area.securityCodes["password:${user.id}"] != body.text("code")) return@put call.badRequest("验证码错误")
        if (password.length < 8 || password.none(Char::isDigit) || password.none(Char::isLetter)) return@put call.badRequest("密码需为 8 位以上且包含字母和数字")
        area.securityCodes.remove("password:${user.id}")
        user.password = password
        call.ok(obj("updated" to true, "loginRequired" to false))
    }
    post("/api/me/account-deletion/sms/send") {
        val user = call.requireUser(auth) ?: return@post
        val body = call.jsonBody()
        if (!auth.takeCaptcha(body.text("challengeId"), body.text("challengeAnswer"))) return@post call.badRequest("图形验证码错误")
        area.securityCodes["delete:${user.id}"] = auth.digits(6)
        call.ok(obj("requestId" to auth.token(8), "maskedPhone" to masked(user.phone), "expiresAt" to isoNow(300)))
    }
    post("/api/me/account-deletion") {
        val user = call.requireUser(auth) ?: return@post
        val body = call.jsonBody()
        if (body.text("code") == null || area.securityCodes["delete:${user.id}"] != body.text("code")) return@post call.badRequest("验证码错误")
        if (body.text("confirmation").isNullOrBlank()) return@post call.badRequest("请确认注销")
        area.securityCodes.remove("delete:${user.id}")
        area.deleted += user.id
        call.ok(obj("id" to "del-${user.id}", "status" to "PROCESSING"))
    }
    // The community posts the user liked or saved, newest first.
    get("/api/me/{kind}/posts") {
        val user = call.requireUser(auth) ?: return@get
        val community = area.community ?: return@get call.notFound()
        val of: (Post) -> Set<String> = when (call.parameters["kind"]) {
            "likes" -> { p -> p.likes }
            "favorites" -> { p -> p.favorites }
            else -> return@get call.notFound()
        }
        call.ok(json(community.posts.values.filter { community.visible(it) && user.id in of(it) }
            .sortedByDescending { it.publishedAt.ifBlank { it.createdAt } }.map { community.post(it, user.id) }))
    }
    // What the user did, newest first: posts published and comments written (with the work or post they are on).
    get("/api/me/activity") {
        val user = call.requireUser(auth) ?: return@get
        val size = (call.request.queryParameters["size"]?.toIntOrNull() ?: 50).coerceIn(1, 100)
        val community = area.community
        val posts = community?.posts?.values?.filter { it.authorId == user.id && community.visible(it) }
            ?.map { mapOf("kind" to "POST", "action" to "PUBLISHED", "targetId" to it.id, "title" to it.title, "createdAt" to it.publishedAt, "href" to "/community/${it.id}") }.orEmpty()
        val comments = area.works?.comments?.values?.filter { it.authorId == user.id && it.status == "VISIBLE" }?.map { c ->
            val postId = c.targetId.removePrefix("post:").takeIf { c.targetId.startsWith("post:") }
            val title = if (postId != null) community?.posts?.get(postId)?.title.orEmpty() else area.works.works[c.targetId]?.name.orEmpty()
            mapOf("kind" to if (postId != null) "POST" else "APP", "action" to "COMMENTED", "targetId" to (postId ?: c.targetId), "title" to title,
                "createdAt" to c.createdAt, "href" to if (postId != null) "/community/$postId" else "/app/${c.targetId}")
        }.orEmpty()
        call.ok(json((posts + comments).sortedByDescending { it["createdAt"] as String }.take(size)))
    }
    get("/api/me/received-likes") {
        val user = call.requireUser(auth) ?: return@get
        val q = call.request.queryParameters
        val all = area.receivedLikes(user.id)
        val type = q["type"] ?: "ALL"
        val list = if (type == "ALL") all else all.filter { it.type == type }
        val from = q["cursor"]?.toIntOrNull() ?: 0
        val size = (q["size"]?.toIntOrNull() ?: 30).coerceIn(1, 50)
        val more = list.size > from + size
        fun count(t: String?) = all.filter { t == null || it.type == t }.sumOf { it.likers.size }
        call.ok(obj(
            "counts" to obj("total" to count(null), "works" to count("APP"), "posts" to count("POST"), "comments" to count("COMMENT")),
            "items" to list.drop(from).take(size).map { g ->
                val (actorId, at) = g.likers.first()
                val actor = auth.accounts[actorId]
                obj("id" to g.id, "type" to g.type, "targetId" to g.targetId, "title" to g.title, "excerpt" to g.excerpt, "iconUrl" to "", "targetUrl" to "",
                    "actorId" to actorId, "actorName" to actor?.displayName.orEmpty(), "actorAvatarUrl" to actor?.avatarUrl.orEmpty(), "createdAt" to at, "likeCount" to g.likers.size)
            },
            "hasMore" to more, "nextCursor" to if (more) (from + size).toString() else "",
        ))
    }
    get("/api/me/received-likes/{groupId}/people") {
        val user = call.requireUser(auth) ?: return@get
        val group = area.receivedLikes(user.id).firstOrNull { it.id == call.parameters["groupId"] } ?: return@get call.notFound()
        val from = call.request.queryParameters["cursor"]?.toIntOrNull() ?: 0
        val size = (call.request.queryParameters["size"]?.toIntOrNull() ?: 30).coerceIn(1, 50)
        val more = group.likers.size > from + size
        call.ok(obj("total" to group.likers.size, "items" to group.likers.drop(from).take(size).map { (id, at) ->
            val actor = auth.accounts[id]
            obj("id" to "${group.id}-$id", "actorId" to id, "actorName" to actor?.displayName.orEmpty(), "actorAvatarUrl" to actor?.avatarUrl.orEmpty(), "createdAt" to at)
        }, "hasMore" to more, "nextCursor" to if (more) (from + size).toString() else ""))
    }
    get("/api/developer-verification") { call.requireUser(auth)?.let { call.ok(area.verifications[it.id]?.let(::json) ?: json(null)) } }
    post("/api/developer-verification") {
        val user = call.requireUser(auth) ?: return@post
        val body = call.jsonBody()
        val name = body.text("legalName").orEmpty().trim()
        val idNumber = body.text("identityNumber").orEmpty().trim()
        if (name.isEmpty() || !Regex("[0-9]{17}[0-9Xx]").matches(idNumber)) return@post call.badRequest("请填写正确的姓名和身份证号")
        val record = mapOf("id" to "dv-${user.id}", "status" to "PENDING", "realNameMasked" to name.take(1) + "*".repeat(name.length - 1), "idNumberMasked" to idNumber.take(3) + "***********" + idNumber.takeLast(4), "submittedAt" to isoNow())
        area.verifications[user.id] = record
        call.ok(json(record))
    }
}

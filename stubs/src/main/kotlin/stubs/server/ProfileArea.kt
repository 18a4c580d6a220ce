// Stand-in server: the Me tab's endpoints — image uploads for avatar and banner (presign, bytes,
// complete), banner presets, followers/following/mutual lists, account security (password change
// and account deletion, each behind a captcha and an SMS code) and developer identity.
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

class ProfileArea(val auth: AuthArea) {
    /** The SMS code last sent to a user for a password change or account deletion (tests read it). */
    val securityCodes = ConcurrentHashMap<String, String>()
    val deleted: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val verifications = ConcurrentHashMap<String, Map<String, Any?>>()
}

private fun masked(phone: String) = if (phone.length >= 7) phone.take(3) + "****" + phone.takeLast(4) else ""

fun Routing.profileRoutes(area: ProfileArea) {
    val auth = area.auth
    put("/api/me/banner-preset") {
        val user = call.requireUser(auth) ?: return@put
        val id = call.jsonBody().text("id").orEmpty()
        if (!Regex("[a-z0-9_-]{1,40}").matches(id)) return@put call.badRequest("背景不存在")
        user.bannerUrl = "/api/public/profile-banners/$id.png"
        call.ok(user.toJson(auth))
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
    get("/api/developer-verification") { call.requireUser(auth)?.let { call.ok(area.verifications[it.id]?.let(::json) ?: json(null)) } }
    post("/api/developer-verification") {
        val user = call.requireUser(auth) ?: return@post
        val body = call.jsonBody()
        val name = body.text("realName").orEmpty().trim()
        val idNumber = body.text("idNumber").orEmpty().trim()
        if (name.isEmpty() || !Regex("[0-9]{17}[0-9Xx]").matches(idNumber)) return@post call.badRequest("请填写正确的姓名和身份证号")
        val record = mapOf("status" to "PENDING", "realName" to name, "idNumberMasked" to idNumber.take(3) + "***********" + idNumber.takeLast(4), "submittedAt" to isoNow())
        area.verifications[user.id] = record
        call.ok(json(record))
    }
}

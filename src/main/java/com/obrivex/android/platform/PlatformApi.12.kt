package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import java.util.concurrent.CancellationException

class PlatformApi(
    private val authStore: AuthStore,
) : ComplianceApi {

    suspend fun creatorStudioSummary(): CreatorStudioSummary {
        // If data is not an array, every total in the summary is zero.
        val apps = requireSuccess(authGet("/api/apps/mine/manage"), "创作者概览加载失败").data.arrayValue ?: emptyList()
        return CreatorStudioSummary(
            publishedApps = apps.size.toLong(),
            totalRuns = apps.sumOf { long(it, "runCount", "run_count") },
            totalLikes = apps.sumOf { long(it, "likeCount") },
            totalRevenueCoins = 0,
            pendingReviews = apps.count { text(it, "status") == "PENDING_REVIEW" },
            unreadComments = 0,
        )
    }

    suspend fun listCreatorWorks(): List<CreatorWork> =
        (requireSuccess(authGet("/api/apps/mine/manage"), "创作者作品加载失败").data.arrayValue ?: emptyList())
            .map { parseCreatorWork(it, this::absoluteUrl) }

    /** Authenticated semantic creator-service action; any method other than PUT or DELETE is sent as POST. */
    internal suspend fun creatorServiceAction(path: String, method: String, body: JsonValue?): JsonValue {
        // The path and method check runs before any request, so a rejected action never reaches
        // the network.
        require(isCreatorServiceActionAllowed(path, method)) { "不支持的创作者操作" }
        val response = when (method) {
            "PUT" -> authPut(path, body)
            "DELETE" -> authDelete(path)
            else -> authPost(path, body)
        }
        return requireSuccess(response, "操作失败，请重试").data
    }

    suspend fun listCreatorDeployments(): List<CreatorDeployment> {
        // Always throws; callers must handle UnsupportedOperationException.
        throw UnsupportedOperationException("手机端暂不能开通或管理上线服务，请在电脑浏览器打开网页版创作者中心处理")
    }

    suspend fun listCreatorReleases(workId: String): List<CreatorRelease> {
        throw UnsupportedOperationException("版本与审核记录请前往网页版创作者中心查看")
    }

    suspend fun creatorWorkAudit(workId: String, releaseId: Long? = null): CreatorWorkAudit {
        throw UnsupportedOperationException("平台审核记录请在网页创作者中心查看")
    }

    suspend fun creatorDeploymentAction(
        deploymentId: Long,
        action: String,
        confirmDataDeletion: Boolean = false,
    ): String {
        throw UnsupportedOperationException("手机端暂不能管理上线服务，请在电脑浏览器打开网页版创作者中心处理")
    }

    /**
     * Fields left null keep the server's current value. Aborts if the signed-in account
     * changes before or while the current profile is loaded.
     */
    private suspend fun updateProfile(
        username: String? = null,
        nickname: String? = null,
        bio: String? = null,
        avatarUrl: String? = null,
        bannerUrl: String? = null,
        expectedSession: Long = authStore.accountVersion,
    ): JsonValue {
        if (authStore.accountVersion != expectedSession) throw CancellationException("登录状态已变化")
        val data = requireSuccess(authGet("/api/me"), "用户资料加载失败").data
        // The account is checked again after the GET because the session can change while it
        // loads; otherwise one account's profile fields could be written back under another.
        if (authStore.accountVersion != expectedSession) throw CancellationException("登录状态已变化")
        // All five fields are always sent, so each argument left null falls back to the value just
        // read from the server.
        val value = JsonValue.obj(
            mapOf(
                "username" to JsonValue.str(username ?: text(data, "username")),
                "displayName" to JsonValue.str(nickname ?: text(data, "displayName", "nickname")),
                "bio" to nullableString(bio ?: text(data, "bio")),
                "avatarUrl" to nullableString(avatarUrl ?: text(data, "avatarUrl", "avatar_url")),
                "bannerUrl" to nullableString(bannerUrl ?: text(data, "bannerUrl", "banner_url")),
            ),
        )
        return requireSuccess(authPut("/api/me", value), "资料保存失败").data
    }

    suspend fun updateProfileText(username: String, nickname: String, bio: String?): String {
        require(Regex("^[a-zA-Z0-9_]{3,16}$").matches(username)) { "Wovoon 号需为 3–16 位字母、数字或下划线" }
        // length counts UTF-16 units, so some emoji use two of the 20.
        require(!nickname.isBlank() && nickname.length <= 20) { "昵称需为 1–20 个字符" }
        val result = updateProfile(username, nickname, bio)
        // A blank or missing moderation status is reported as "APPROVED".
        return text(result, "profileModerationStatus", "profile_moderation_status").ifBlank { "APPROVED" }
    }

    /** Guest accounts always count as having a password. */
    suspend fun loginHasPassword(): Boolean {
        val data = requireSuccess(authGet("/api/me"), "密码状态加载失败，请重新登录").data
        if (text(data, "accountKind") == "GUEST") return true
        // A missing or non-boolean hasPassword throws instead of defaulting, so an unclear reply
        // never reads as having no password.
        return data.get("hasPassword")?.boolValue ?: throw RuntimeException("密码状态返回异常，请重新登录")
    }

}

package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

import io.ktor.http.encodeURLParameter

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class PlatformApi(private val gateway: GatewayClient, private val authStore: AuthStore) : ComplianceApi {
    /**
     * Serializes follow and unfollow so that each read-compare-write cycle finishes before another
     * starts.
     */
    private val followMutationMutex = Mutex()

    internal suspend fun publicSocialProfile(userId: String, requireCertification: Boolean = false): UserSocialProfile {
        val path = "/api/public/users/${userId.encodeURLParameter()}"
        val envelope = requireSuccess(gateway.get(path), "创作者资料加载失败")
        val data = envelope.data
        // With certification required, the returned id must match and creatorVerified must be a
        // boolean. Otherwise this throws IllegalStateException.
        check(!requireCertification || (data.text("id", "userId") == userId && data["creatorVerified"] is JsonValue.Bool)) { "创作者认证状态未确认，请重试" }
        return parseSocialProfile(data)
    }

    suspend fun socialProfile(userId: String): UserSocialProfile {
        if (cred() != null) {
            val relationship = authGet(
                "/api/social/users/${userId.encodeURLParameter()}/relationship",
            )
            // A 404 falls through to the public profile plus a scan of the caller's following
            // list.
            if (relationship.status != 404) {
                return parseSocialUser(requireSuccess(relationship, "关注状态加载失败").data)
            }
        }
        val profile = publicSocialProfile(userId)
        if (cred() == null) return profile
        val followingByMe = followingUserIds().contains(profile.userId)
        return profile.copy(followingByMe = followingByMe)
    }

    private fun parseSocialUser(value: JsonValue): UserSocialProfile {
        val profile = value["profile"] ?: throw RuntimeException("关注用户资料格式异常，请重试")
        val followingByMe = value["followingByMe"]?.boolValue ?: throw RuntimeException("关注状态格式异常，请重试")
        val followsMe = value["followsMe"]?.boolValue ?: throw RuntimeException("粉丝状态格式异常，请重试")
        return parseSocialProfile(profile).copy(
            followingByMe = followingByMe,
            followsMe = followsMe,
            mutual = followingByMe && followsMe,
        )
    }

    private suspend fun followingUserIds(): List<String> {
        val response = requireSuccess(authGet("/api/social/following"), "关注状态加载失败")
        val rows = response.data.arrayValue ?: throw RuntimeException("关注列表格式异常，请稍后重试")
        // One blank or non-string entry fails the whole list. Duplicate ids collapse.
        return rows.map { entry ->
            entry.stringValue?.takeIf(String::isNotBlank)
                ?: throw RuntimeException("关注用户资料格式异常，请稍后重试")
        }.distinct()
    }

    suspend fun followUser(userId: String): UserSocialProfile = setUserFollowing(userId, true)
    suspend fun unfollowUser(userId: String): UserSocialProfile = setUserFollowing(userId, false)

    private suspend fun setUserFollowing(userId: String, active: Boolean): UserSocialProfile {
        // Account version is captured before waiting for the lock so a session switch aborts the mutation.
        val startedForVersion = authStore.accountVersion
        return followMutationMutex.withLock {
            // Rechecked after every suspension point: after the lock wait, after the profile load,
            // and after the POST. A result from an earlier session is never returned.
            if (startedForVersion != authStore.accountVersion) throw CancellationException("登录会话已变更")
            val current = socialProfile(userId)
            if (startedForVersion != authStore.accountVersion) throw CancellationException("登录会话已变更")
            // Already in the requested state, so no POST is sent. This returns from inside
            // withLock, and the lock is still released.
            if (current.followingByMe == active) return current
            val path = "/api/apps/authors/${userId.encodeURLParameter()}/follow"
            val envelope = requireSuccess(
                authPost(path, JsonValue.obj(mapOf("active" to JsonValue.bool(active)))),
                if (active) "关注失败" else "取消关注失败",
            )
            val data = envelope.data
            val acknowledged = data["active"]?.boolValue
                ?: throw RuntimeException("关注状态异常，请刷新后重试")
            // The server must echo the requested state. A mismatch fails the call rather than
            // reporting the wrong state.
            if (acknowledged != active) throw RuntimeException("关注状态已变化，请刷新后重试")
            if (startedForVersion != authStore.accountVersion) throw CancellationException("登录会话已变更")
            return current.copy(
                followingByMe = acknowledged,
                totalFollowerCount = workMetricCount(data, "count"),
                mutual = acknowledged && current.followsMe,
            )
        }
    }

    suspend fun socialFollowing(userId: String, cursor: String? = null, size: Int = 30): ProfilePage<UserSocialProfile> =
        socialPage(userId, "following", cursor, size)

    suspend fun socialFollowers(userId: String, cursor: String? = null, size: Int = 30): ProfilePage<UserSocialProfile> =
        socialPage(userId, "followers", cursor, size)

    suspend fun socialMutual(userId: String, cursor: String? = null, size: Int = 30): ProfilePage<UserSocialProfile> =
        socialPage(userId, "mutual", cursor, size)

}

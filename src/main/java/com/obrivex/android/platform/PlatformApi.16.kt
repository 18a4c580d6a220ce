package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import io.ktor.http.encodeURLParameter
import java.util.concurrent.CancellationException

@Suppress("TooManyFunctions")
class PlatformApi internal constructor(
    internal val gw: GatewayClient,
    private val authStore: AuthStore,
) : ComplianceApi {
    private suspend fun socialPage(
        userId: String,
        relation: String,
        cursor: String?,
        size: Int,
    ): ProfilePage<UserSocialProfile> {
        // A non-numeric cursor gives page 0, and a negative one is clamped to 0.
        val page = cursor?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val safeSize = size.coerceIn(1, 50)
        val response = authGet("/api/social/users/${userId.encodeURLParameter()}/$relation?cursor=$page&size=$safeSize")
        // A 404 means the endpoint is missing, and the list is built locally from the caller's
        // following IDs.
        if (response.status != 404) {
            val data = requireSuccess(response, "关系列表加载失败").data
            val items = data.get("items")?.arrayValue?.map(::parseSocialUser)
                ?: throw RuntimeException("关系列表格式异常，请重试")
            val hasMore = data.get("hasMore")?.boolValue
                ?: throw RuntimeException("关系列表分页格式异常，请重试")
            return ProfilePage(items, hasMore, data.text("nextCursor").takeIf { it.isNotBlank() })
        }
        // Endpoint missing on this server: only the caller's own following list can be built locally.
        if (relation != "following") {
            throw RuntimeException("当前服务版本暂不支持此关系列表")
        }
        if (userId != authStore.currentAuth()?.userId) {
            throw RuntimeException("当前只能查看自己的关注列表")
        }
        val ids = followingUserIds()
        // Example: page 2 with size 20 skips 40 IDs. With 45 IDs the slice holds 5, end is 45, and
        // no next cursor is returned.
        val offset = page * safeSize
        val slice = ids.drop(offset).take(safeSize)
        val end = offset + slice.size
        // Every ID here comes from the caller's own following list, so followedByMe is always
        // true.
        val profiles = slice.map { id -> publicSocialProfile(id).copy(followedByMe = true) }
        return ProfilePage(
            profiles,
            end < ids.size,
            if (end < ids.size) (page + 1).toString() else null,
        )
    }

    suspend fun profilePosts(
        userId: String,
        cursor: String? = null,
        size: Int = 20,
    ): ProfilePage<CommunityPostSummary> {
        val page = cursor?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val safeSize = size.coerceIn(1, 50)
        val resp = requireSuccess(
            gw.get("/api/community/posts/author/${userId.trim().encodeURLParameter()}?size=$safeSize&page=$page"),
            "个人帖子加载失败",
        )
        val items = (resp.data.get("items")?.arrayValue ?: resp.data.arrayValue).orEmpty()
        // The server gives no flag here, so a full page is taken to mean more exist. With 40 posts
        // and size 20, a third, empty page gets requested.
        val hasMore = items.size == safeSize
        val nextCursor = if (hasMore) (page + 1).toString() else null
        val parsed = items.map(::parseCommunityPostSummary)
        // Without credentials, every post is shown as not liked.
        if (cred() == null) return ProfilePage(parsed.map { post -> post.copy(likedByMe = false) }, hasMore, nextCursor)
        if (parsed.isEmpty()) return ProfilePage(parsed, hasMore, nextCursor)
        // The like-state lookup is optional: any failure yields null rather than failing the page,
        // but cancellation is rethrown so coroutine cancellation still propagates.
        val states = try {
            requireSuccess(
                authGet("/api/community/posts/states?ids=${parsed.joinToString(",") { it.id.encodeURLParameter() }}"),
                "点赞状态加载失败",
            ).data
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // If the like-state lookup failed, each post keeps the likedByMe value parsed from the
        // list response.
        return ProfilePage(parsed.map { post -> post.copy(likedByMe = states?.get(post.id)?.boolValue ?: post.likedByMe) }, hasMore, nextCursor)
    }

    suspend fun fetchUsage(): UsageSummary =
        UsageSummary.zero

    suspend fun receivedLikes(type: String = "ALL", cursor: String? = null, size: Int = 30): ReceivedLikesPage {
        val resp = requireSuccess(
            authGet(
                "/api/me/received-likes?type=${type.encodeURLParameter()}" +
                    "&size=${size.coerceIn(1, 50)}" +
                    (cursor?.let { "&cursor=${it.encodeURLParameter()}" } ?: ""),
            ),
            "获赞暂时无法加载，请稍后重试",
        )
        val countsValue = resp.data.get("counts")
            ?: error("获赞数据格式不完整，请稍后重试")
        return ReceivedLikesPage(
            counts = ReceivedLikeCounts(
                total = countsValue.workMetricCount("total"),
                works = countsValue.workMetricCount("works"),
                posts = countsValue.workMetricCount("posts"),
                comments = countsValue.workMetricCount("comments"),
            ),
            items = resp.data.get("items")?.arrayValue.orEmpty().map { item ->
                ReceivedLike(
                    id = item.text("id"),
                    type = item.text("type"),
                    targetId = item.text("targetId"),
                    title = item.text("title"),
                    excerpt = item.text("excerpt"),
                    iconUrl = item.text("iconUrl"),
                    targetUrl = item.text("targetUrl"),
                    actorId = item.text("actorId"),
                    actorName = item.text("actorName"),
                    actorAvatarUrl = absUrl(item.text("actorAvatarUrl")),
                    createdAt = item.text("createdAt"),
                    likeCount = if (item.get("likeCount") != null) item.workMetricCount("likeCount") else 1L,
                )
            },
            nextCursor = resp.data.text("nextCursor").takeIf { it.isNotBlank() },
            hasMore = resp.data.get("hasMore")?.boolValue == true,
        )
    }

}

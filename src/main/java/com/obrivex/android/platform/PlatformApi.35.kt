package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import io.ktor.http.encodeURLParameter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

// This file shows part of the class PlatformApi. This part holds the community calls:
// works lists, a work's details, following, pinning posts, my posts and the creator section check.
// Members used here that are declared in other parts:
//   fun cred(): String?
//   fun requireSuccess(response: GwResponse, fallback: String): GwResponse
//   suspend fun authGet(path: String): GwResponse
//   suspend fun authPut(path: String, value: JsonValue, map: Map<*, *>, flag: Boolean): GwResponse (map and flag have defaults)
//   fun absUrl(u: String): String
class PlatformApi(private val gw: GatewayClient) : ComplianceApi {
    suspend fun communityWorks(
        query: String,
        page: Int,
        following: Boolean,
    ): CommunityPage<WorkCommunity> {
        val path = buildString {
            append(if (following) "/api/community/works/following" else "/api/community/works")
            // A negative page is sent as 0.
            append("?size=20&page=${page.coerceAtLeast(0)}")
            // The query is trimmed, capped at 100 characters and URL-encoded.
            append("&q=${query.trim().take(100).encodeURLParameter()}")
        }
        // The public list can be read without a login; the following list always needs one.
        val response = if (following || cred() != null) authGet(path) else gw.get(path)
        val rows = requireSuccess(response, "作品社区加载失败").data.arrayValue
            ?: error("作品社区数据异常，请重试")
        val items = rows.map { v -> parseWorkCommunity(v) }
        // More pages are assumed only when a full page of 20 comes back. A final page of exactly
        // 20 still reports more, and only a shorter page ends paging.
        val hasMore = rows.size == 20
        return CommunityPage(items, hasMore, if (rows.size == 20) (page + 1).toString() else null)
    }

    private fun parseWorkCommunity(v: JsonValue): WorkCommunity =
        WorkCommunity(
            id = v.text("id"),
            workName = v.text("name"),
            coverUrl = absUrl(v.text("iconUrl")),
            authorName = v.text("authorId"),
            description = v.text("shortDescription", "description"),
        )

    suspend fun workCommunity(id: String): WorkCommunity {
        val response = if (cred() != null) {
            authGet("/api/community/works/${id.encodeURLParameter()}")
        } else {
            gw.get("/api/community/works/${id.encodeURLParameter()}")
        }
        val data = requireSuccess(response, "作品社区加载失败").data
        val work = data["work"] ?: JsonValue.Null
        val community = parseWorkCommunity(work)
        // This rejects a body describing a different work than the one requested.
        if (community.id != id) error("作品社区数据异常，请重试")
        return community.copy(
            following = data.boolean("following"),
            followerCount = data.long("followerCount"),
            canPublishUpdate = data.boolean("canPublishUpdate"),
            counts = CommunityPostType.entries.associateWith { type -> data["counts"]?.long(type.name) ?: 0L },
        )
    }

    suspend fun followWorkCommunity(id: String, active: Boolean): Pair<Boolean, Long> {
        val data = requireSuccess(
            authPut("/api/community/works/${id.encodeURLParameter()}/follow", JsonValue.obj(mapOf("active" to JsonValue.bool(active)))),
            "关注社区失败",
        ).data
        // A missing "active" fails instead of assuming the requested state took effect.
        val followingState = data["active"]?.boolValue
            ?: error("关注结果异常，请刷新确认")
        return followingState to data.long("count")
    }

    suspend fun pinCommunityPost(id: String, active: Boolean): Boolean {
        val pinned = requireSuccess(
            authPut("/api/community/posts/${id.encodeURLParameter()}/pin", JsonValue.obj(mapOf("active" to JsonValue.bool(active)))),
            "置顶失败",
        ).data["pinned"]?.boolValue
        return pinned ?: error("置顶结果异常，请刷新确认")
    }

    suspend fun myCommunityPosts(): List<CommunityPost> {
        val response = authGet("/api/community/posts/mine?size=100")
        val posts = requireSuccess(response, "我的帖子加载失败").data.arrayValue
            ?: throw IllegalArgumentException("帖子列表返回异常，请重试")
        // Posts are mapped concurrently. If any mapping throws, the whole list fails. The result
        // is sorted newest first.
        return withContext(Dispatchers.Default) {
            posts.map { value ->
                async { mapMyCommunityPost(value) }
            }.awaitAll().sortedByDescending { it.publishedAt }
        }
    }

    /**
     * Returns only if the section list contains "CREATOR". Any failure, whether from the network,
     * the response status or a missing entry, becomes an IllegalStateException carrying the one
     * user-facing message.
     */
    private suspend fun requireCreatorExchangeSection() {
        val response = try {
            gw.get("/api/community/sections")
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Exception) {
            throw IllegalStateException(CREATOR_SECTION_UNAVAILABLE_MESSAGE, throwable)
        }
        try {
            val sections = requireSuccess(response, CREATOR_SECTION_UNAVAILABLE_MESSAGE).data.arrayValue
                .orEmpty()
            if (sections.none { it.stringValue == "CREATOR" }) {
                throw IllegalStateException(CREATOR_SECTION_UNAVAILABLE_MESSAGE)
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Exception) {
            throw IllegalStateException(CREATOR_SECTION_UNAVAILABLE_MESSAGE, throwable)
        }
    }

}

internal const val CREATOR_SECTION_UNAVAILABLE_MESSAGE = "创作者专区服务暂未就绪，请稍后重试"

package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import io.ktor.http.encodeURLParameter

class PlatformApi(
    internal val gw: GatewayClient
) : ComplianceApi {
    private suspend fun setCommunityInteractionState(id: String, targetType: String, action: String, active: Boolean): JsonValue {
        val body = JsonValue.obj(mapOf("targetId" to JsonValue.str(id), "targetType" to JsonValue.str(targetType), "action" to JsonValue.str(action), "active" to JsonValue.Bool(active)))
        var response = authPut("/api/community/interactions", body)
        if (response.status == 404 || response.status == 405) {
            // The interaction route rejected PUT: read the current state first and
            // only send POST when it differs from the requested one.
            val stateResponse = authGet(
                "/api/social/state?targetType=${targetType}&targetId=${id.encodeURLParameter()}"
            )
            val stateData = requireSuccess(stateResponse, "互动状态未确认").data
            // Any action other than "LIKE" reads the "favorited" flag.
            val field = if (action == "LIKE") "liked" else "favorited"
            val currentActive = stateData.get(field)?.boolValue
                ?: error("互动状态未确认")
            if (currentActive != active) {
                response = authPost("/api/community/interactions", body)
            } else if (targetType == "POST") {
                val snapshotResponse = authGet("/api/community/posts/${id.encodeURLParameter()}/snapshot")
                val snapshot = requireSuccess(snapshotResponse, "互动数量未确认").data
                workMetricCount(snapshot, if (action == "LIKE") "likeCount" else "favoriteCount")
                val count = checkNotNull(snapshot.get(if (action == "LIKE") "likeCount" else "favoriteCount"))
                return JsonValue.obj(
                    mapOf("active" to JsonValue.Bool(active), "count" to count)
                )
            } else {
                // Non-post targets have no snapshot to read a count from, so an already-applied
                // state fails here.
                error("评论点赞状态已生效，请刷新确认数量")
            }
        }
        val data = requireSuccess(response, "社区互动失败").data
        // The response must echo the requested state; any mismatch or missing flag throws.
        if ((data.get("active")?.boolValue != active)) {
            error("互动状态未确认，请刷新重试")
        }
        workMetricCount(data, "count")
        return data
    }

    suspend fun communityComments(
        id: String,
        cursor: String? = null,
        size: Int = 30
    ): CommunityPage<CommunityComment> {
        val path = "/api/comments?targetType=POST&targetId=${id.encodeURLParameter()}"
        // Signed-in users read the list through the authenticated route.
        val response = if (cred() != null) authGet(path) else gw.get(path)
        val data = requireSuccess(response, "帖子评论加载失败").data
        // Accepts either an object with "items" or a bare array. Anything else yields an empty
        // page.
        val array = data.get("items")?.arrayValue
            ?: data.arrayValue.orEmpty()
        val ordered = rankedCommentJson(array)
        // The cursor is a plain offset into the ranked list. A missing or non-numeric cursor
        // starts at 0. For example, 70 comments with cursor "60" and size 30 give items 60..69,
        // hasMore false and a null nextCursor.
        val start = cursor?.toIntOrNull()?.coerceIn(0, ordered.size) ?: 0
        // Page size is clamped to 1..100, so 0 still returns one item.
        val pageSize = size.coerceIn(1, 100)
        val end = (start + pageSize).coerceAtMost(ordered.size)
        val items = ordered.subList(start, end).map(::parseCommunityComment)
        return CommunityPage(
            items = items,
            hasMore = end < ordered.size,
            nextCursor = if (end < ordered.size) end.toString() else null
        )
    }

    suspend fun createCommunityComment(
        postId: String,
        content: String,
        idempotencyKey: String,
        parentId: String? = null,
        images: List<String> = emptyList(),
        mentionIds: List<String> = emptyList()
    ): CommunitySubmission {
        if (images.isNotEmpty()) requireCommentImages()
        if (mentionIds.isNotEmpty()) requireCommentMentions()
        // Replies name their parent comment; top-level comments omit parentId.
        val body = buildMap {
            put("targetId", JsonValue.str(postId))
            put("targetType", JsonValue.str("POST"))
            put("content", JsonValue.str(content))
            put("images", JsonValue.arr(images.map(JsonValue::str)))
            put("mentionIds", JsonValue.arr(mentionIds.map(JsonValue::str)))
            // A blank parentId is sent as a top-level comment.
            if (!parentId.isNullOrBlank()) put("parentId", JsonValue.str(parentId))
        }
        val response = authPost(
            "/api/comments",
            JsonValue.obj(body),
            mapOf("Idempotency-Key" to idempotencyKey.take(100))
        )
        return requireSuccess(response, "社区评论提交失败").data.let(::parseCommunitySubmission)
    }

    /**
     * Deletes a community post. The trimmed id and "DELETED" serve as fallbacks
     * when parsing the response.
     */
    suspend fun deleteCommunityPost(postId: String): CommunityDeletion {
        // The id is trimmed before the blank check, so a whitespace-only id is rejected.
        val id = postId.trim()
        require(id.isNotBlank()) { "帖子不存在" }
        val response = authDelete("/api/community/posts/${id.encodeURLParameter()}")
        return parseCommunityDeletion(
            data = requireSuccess(response, "帖子删除失败").data,
            fallbackPostId = id,
            fallbackStatus = "DELETED"
        )
    }
}

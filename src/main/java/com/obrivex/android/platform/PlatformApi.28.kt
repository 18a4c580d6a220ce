package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

import io.ktor.http.encodeURLParameter

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

class PlatformApi internal constructor(
    private val authStore: AuthStore,
) : ComplianceApi {

    suspend fun toggleLike(id: String, active: Boolean): ListingToggleResult {
        val state = voteWork(id, "GOLD", active)
        // A like is true only when the vote choice is GOLD.
        return ListingToggleResult(state.choice == "GOLD", state.goldCount, null)
    }
    suspend fun toggleFavorite(id: String, active: Boolean): ListingToggleResult =
        setWorkInteraction(id, "FAVORITE", active)

    private suspend fun setWorkInteraction(id: String, action: String, active: Boolean): ListingToggleResult {
        val body = JsonValue.obj(mapOf(
            "targetId" to JsonValue.str(id),
            "action" to JsonValue.str(action),
            "active" to JsonValue.Bool(active),
        ))
        val preferred = authPut("/api/apps/interactions", body)
        // Without PUT support, only post a toggle when the current state differs from the requested one.
        val response = if (preferred.status == 404 || preferred.status == 405) {
            val actions = myActions(id)
            val current = if (action == "LIKE") actions.first else actions.second
            if (current != active) {
                // The POST fallback reuses the PUT body with an added targetType of APP.
                authPost("/api/apps/interactions", JsonValue.obj((body.objectValue ?: emptyMap()) + ("targetType" to JsonValue.str("APP"))))
            } else {
                // The state already matches, so nothing is posted; the count comes from the
                // listing detail instead of a receipt.
                val detail = listingDetailJson(id)
                val metric = workMetricCount(detail, if (action == "LIKE") "likeCount" else "favoriteCount")
                return ListingToggleResult(active, if (action == "LIKE") metric else null, if (action == "FAVORITE") metric else null)
            }
        } else preferred
        val data = requireSuccess(response, "互动状态暂未确认，请重试").data
        val confirmed = data["active"]?.boolValue ?: throw IllegalStateException("互动回执不完整")
        // The server's echoed state must match the request; a mismatch means another change
        // happened in between, so this throws instead of returning a state the caller did not ask
        // for.
        if (confirmed != active) throw IllegalStateException("互动状态已变化，请刷新后重试")
        val metric = workMetricCount(data, "count")
        return ListingToggleResult(confirmed, if (action == "LIKE") metric else null, if (action == "FAVORITE") metric else null)
    }

    suspend fun myActions(id: String): Pair<Boolean, Boolean> {
        val data = requireSuccess(authGet("/api/social/state?targetType=APP&targetId=${id.encodeURLParameter()}"), "互动状态加载失败").data
        // Both flags are required; the error names liked first when both are missing.
        return data["liked"]?.boolValue?.let { liked ->
            data["favorited"]?.boolValue?.let { favorited -> liked to favorited }
        } ?: throw IllegalStateException(if (data["liked"]?.boolValue == null) "点赞状态回执不完整" else "收藏状态回执不完整")
    }

    suspend fun reviewStats(listingId: String): ReviewStats {
        // Only one comment is fetched, just to read total; the average stays 0.0.
        val value = workComments(listingId, 0, 1, WorkCommentOrder.LATEST)
        return ReviewStats(long(value, "total"), 0.0)
    }

    suspend fun listReviews(listingId: String, sort: String = "latest", filter: String = "all", page: Int = 1, size: Int = 10): ReviewPage {
        val pageIndex = (page - 1).coerceAtLeast(0)
        // Out-of-range sizes are clamped, e.g. 500 becomes 100 and 0 becomes 1.
        val pageSize = size.coerceIn(1, 100)
        val root = workComments(listingId, pageIndex, pageSize, if (sort == "hot") WorkCommentOrder.HOT else WorkCommentOrder.LATEST)
        // Accepts either an object with items or a bare array.
        val rows = root["items"]?.arrayValue ?: root.arrayValue.orEmpty()
        val total = root["total"]?.intValue ?: rows.size.toLong()
        // The server page is zero-based and is turned back into one-based, e.g. page 1 is sent as
        // 0 and returned as 1.
        val currentPage = ((root["page"]?.intValue ?: pageIndex.toLong()) + 1L).toInt()
        val currentSize = (root["size"]?.intValue ?: size.toLong()).toInt()
        return ReviewPage(rows.map { parseReview(it, listingId) }, total, currentPage, currentSize)
    }

    suspend fun submitReview(listingId: String, rating: Int, content: String): AppReview {
        val created = submitWorkComment(listingId, content)
        // Only the id comes from the server; the other fields are local or blank, and rating is
        // not sent.
        return AppReview(text(created, "id"), listingId, authStore.currentAuth()?.userId.orEmpty(), "", "", "", 0, content, "", 0L, false, false, "", 0, false)
    }

    suspend fun updateReview(reviewId: String, rating: Int, content: String): AppReview =
        throw UnsupportedOperationException("已提交评论不可直接编辑")

    suspend fun deleteReview(reviewId: String): Boolean = false
    suspend fun toggleReviewLike(reviewId: String, active: Boolean): Boolean =
        toggleCommentLike(reviewId, active).first

    suspend fun reportReview(reviewId: String, reason: String): Boolean = false

    suspend fun listReviewReplies(reviewId: String): List<AppReviewReply> = emptyList()
    suspend fun submitReviewReply(reviewId: String, content: String, replyToReplyId: String? = null, replyToUserId: String? = null): AppReviewReply =
        throw UnsupportedOperationException("作品评论暂不支持楼中楼回复")
    suspend fun deleteReviewReply(reviewId: String, replyId: String): Boolean = false
    suspend fun toggleReplyLike(reviewId: String, replyId: String): Boolean = false
    suspend fun reportReply(reviewId: String, replyId: String, reason: String): Boolean = false

}

package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import io.ktor.http.encodeURLParameter
import java.util.concurrent.CancellationException

class PlatformApi(private val authStore: AuthStore) : ComplianceApi {
    private suspend fun workComments(listingId: String, page: Int, size: Int, order: WorkCommentOrder): JsonValue =
        sortedWorkCommentPage(page, size, order) { pageIndex, pageSize, pageOrder ->
            workCommentsPage(listingId, pageIndex, pageSize, pageOrder)
        }

    private suspend fun submitWorkComment(
        listingId: String,
        content: String,
        parentCommentId: String? = null,
        images: List<String> = emptyList(),
        mentionIds: List<String> = emptyList()
    ): JsonValue {
        val response = authPost(
            "/api/v1/works/${listingId.encodeURLParameter()}/comments",
            JsonValue.obj(
                buildMap<String, JsonValue> {
                    put("content", JsonValue.str(content))
                    put("images", JsonValue.arr(images.map { JsonValue.str(it) }))
                    put("mentionIds", JsonValue.arr(mentionIds.map { JsonValue.str(it) }))
                    // A blank or whitespace-only parent id is left out, so the comment is posted
                    // at top level.
                    parentCommentId?.trim()?.takeIf { it.isNotEmpty() }?.let { put("parentCommentId", JsonValue.str(it)) }
                }
            ),
            mapOf("Idempotency-Key" to mobileIdempotencyKey("work-comment"))
        )
        return requireSuccess(response, "评论提交失败").data
    }

    suspend fun listBullets(
        listingId: String,
        page: Int = 1,
        size: Int = 50,
        order: WorkCommentOrder = WorkCommentOrder.MIXED
    ): BulletCommentPage {
        // MIXED is handed to mixedBulletPage, which calls back into this method with the order it
        // supplies.
        if (order == WorkCommentOrder.MIXED) {
            return mixedBulletPage(page) { listBullets(listingId, page, size, it) }
        }
        // Pages are 1-based here and the server offset is 0-based, so page 3 becomes offset 2.
        // Page 0 or a negative page clamps to offset 0, and the returned page adds the 1 back.
        val offset = (page - 1).coerceAtLeast(0)
        val data = workComments(listingId, offset, size, order)
        // Accepts either an object with an "items" array or a bare array; anything else yields an
        // empty page.
        val items = (data["items"]?.arrayValue ?: data.arrayValue ?: emptyList()).map { parseBullet(it, listingId) }
        return BulletCommentPage(
            items = items,
            total = data["total"]?.intValue ?: items.size.toLong(),
            page = (data["page"]?.intValue ?: offset.toLong()).toInt() + 1,
            size = (data["size"]?.intValue ?: size.toLong()).toInt(),
            publicTotal = workMetricCount(data, "publicTotal")
        )
    }

    suspend fun submitBullet(
        listingId: String,
        content: String,
        parentCommentId: String? = null,
        images: List<String> = emptyList(),
        mentionIds: List<String> = emptyList()
    ): BulletComment {
        // Read the account version before the suspending capability checks so that an account
        // switch during them is caught below.
        val version = authStore.accountVersion
        if (images.isNotEmpty()) requireCommentImages()
        if (mentionIds.isNotEmpty()) requireCommentMentions()
        // Abort when the signed-in account changed while the checks were running.
        if (authStore.accountVersion != version) throw CancellationException("账号已切换")
        val data = submitWorkComment(listingId, content, parentCommentId, images, mentionIds)
        return BulletComment(
            id = data.text("id"),
            bookId = listingId,
            userId = authStore.currentAuth()?.userId ?: "",
            username = "",
            nickname = "",
            authorAvatarURL = "",
            content = content,
            isOwner = true,
            isAuthor = false,
            displayTime = "",
            parentId = parentCommentId.orEmpty(),
            publicationStatus = data.text("status"),
            images = images
        )
    }

    suspend fun deleteBullet(listingId: String, bulletId: String): Boolean {
        val response = authDelete("/api/v1/works/${listingId.trim().encodeURLParameter()}/comments/${bulletId.trim().encodeURLParameter()}")
        val data = requireSuccess(response, "评论删除失败").data
        // Returns true only when the response echoes this id and its status is DELETED in any
        // letter case.
        return data.text("id") == bulletId && data.text("status").uppercase() == "DELETED"
    }

    /**
     * Each field accepts both snake_case and camelCase keys. Ownership compares the author with
     * the signed-in user.
     */
    private fun parseBullet(v: JsonValue, listingId: String) = BulletComment(
        id = v.text("public_id", "id"),
        bookId = listingId,
        userId = v.text("author_id", "authorId"),
        username = "",
        nickname = v.text("author"),
        authorAvatarURL = absUrl(v.text("author_avatar_url", "authorAvatarUrl")),
        content = v.text("content"),
        isOwner = isSameCommunityUser(authStore.currentAuth()?.userId, v.text("author_id", "authorId")),
        isAuthor = v.boolean("is_author", "isAuthor"),
        displayTime = displayTime(v.text("created_at", "createdAt")),
        rawTime = v.text("created_at", "createdAt"),
        parentId = v.text("parent_comment_id", "parentCommentId"),
        replyToNickname = v.text("reply_to_author", "replyToAuthor", "replyToNickname"),
        publicationStatus = commentPublicationStatus(v),
        likeCount = v.long("likeCount", "like_count"),
        likedByMe = v["likedByMe"]?.boolValue ?: v["liked_by_me"]?.boolValue,
        images = (v["images"]?.arrayValue.orEmpty()).mapNotNull { it.stringValue?.let(::absUrl) }
    )

    /**
     * Only id, author, content and time come from the payload; every other field is a fixed
     * default.
     */
    private fun parseReview(v: JsonValue, listingId: String) = AppReview(
        id = v.text("public_id", "id"),
        bookId = listingId,
        authorId = "",
        authorUsername = "",
        authorNickname = v.text("author"),
        authorAvatarURL = "",
        rating = 0,
        content = v.text("content"),
        geneClass = "",
        geneBonus = 0,
        instantGene = false,
        likedByMe = false,
        displayTime = displayTime(v.text("created_at", "createdAt")),
        likeCount = 0,
        isAuthor = false
    )
}

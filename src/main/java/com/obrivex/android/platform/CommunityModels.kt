/*
 * Helpers that decide who owns and may edit community posts and comments, check uploaded media,
 * find a comment's thread root, and merge interaction results. Every ownership check goes through
 * isSameCommunityUser, so edit rights and comment flags use one id-matching rule.
 */
package com.obrivex.android.platform

/**
 * Only the author may edit. A PENDING_REVIEW moderation status blocks editing, and WITHDRAWN posts
 * stay editable, but both exceptions apply only to the OFFICIAL_GUIDE and FORMAL_RELEASE formal
 * types.
 */
fun CommunityPost.editableBy(userId: String): Boolean =
    isSameCommunityUser(author.id, userId) &&
        (formalType in setOf("OFFICIAL_GUIDE", "FORMAL_RELEASE") || moderationStatus != "PENDING_REVIEW") &&
            (status in setOf(CommunityModerationStatus.DRAFT, CommunityModerationStatus.PUBLISHED, CommunityModerationStatus.REJECTED) ||
                (formalType in setOf("OFFICIAL_GUIDE", "FORMAL_RELEASE") && status == CommunityModerationStatus.WITHDRAWN))

/**
 * Returns null when the file is accepted, otherwise a user-facing message. The type is checked
 * first, so an empty file of an unlisted type gets the type message.
 */
fun validateCommunityMedia(mime: String, size: Long, videoMaxMb: Long = 200): String? {
    if (mime !in setOf("image/jpeg", "image/png", "image/webp", "image/gif", "video/mp4", "video/webm", "video/quicktime")) return "图片支持 JPG、PNG、WebP、GIF，视频支持 MP4、WebM、MOV"
    if (size <= 0) return "文件为空，请重新选择"
    // Images are capped at 20 MB, which is 20,971,520 bytes. With the default, videos are capped
    // at 200 × 1024 × 1024 = 209,715,200 bytes.
    val limit = (if (mime.startsWith("image/")) 20L else videoMaxMb) * 1024 * 1024
    return if (size > limit) if (mime.startsWith("image/")) "单张图片不能超过 20 MB" else "单个视频不能超过 $videoMaxMb MB" else null
}

fun isSameCommunityUser(first: String?, second: String?): Boolean {
    val normalizedFirst = first?.trim().orEmpty()
    val normalizedSecond = second?.trim().orEmpty()
    if (normalizedFirst.isEmpty() || normalizedSecond.isEmpty()) return false
    // Numeric ids compare by value, so "007" matches "7", but "0" never matches anything. When the
    // first id is not a number, the ids are compared as exact trimmed strings.
    return normalizedFirst.toLongOrNull()?.let { firstId -> firstId > 0L && firstId == normalizedSecond.toLongOrNull() } ?: (normalizedFirst == normalizedSecond)
}

fun CommunityComment.withOwnership(
    viewerUserId: String?,
    postAuthorUserId: String?
): CommunityComment = copy(
    mineDeletable = isSameCommunityUser(viewerUserId, author.id),
    isAuthor = isSameCommunityUser(postAuthorUserId, author.id)
)

fun CommunityComment.isReply(): Boolean = parentId.isNotBlank()

fun communityCommentThreadRoot(
    comment: CommunityComment,
    commentsById: Map<String, CommunityComment>
): String {
    // A stored rootId is trusted only if that comment is loaded. Otherwise the parent chain is
    // walked upward.
    comment.rootId?.takeIf(commentsById::containsKey)?.let { return it }
    var root = comment.id
    var parentId: String? = comment.parentId
    // Guards against cycles in the parent chain.
    val visited = mutableSetOf(comment.id)
    while (parentId != null) {
        // A parent missing from the map ends the walk, and the topmost comment reached is
        // returned.
        val parent = commentsById[parentId] ?: break
        if (!visited.add(parent.id)) break
        root = parent.id
        parentId = parent.parentId
    }
    return root
}

fun communityCommentIdsRemovedByDelete(
    comments: List<CommunityComment>,
    targetId: String
): Set<String> = setOf(targetId)

/**
 * Null fields in the result keep the current values.
 */
fun CommunityPost.applyInteraction(result: CommunityInteraction): CommunityPost = copy(
    likeCount = result.likeCount ?: likeCount,
    favoriteCount = result.favoriteCount ?: favoriteCount,
    liked = result.liked ?: liked,
    favorited = result.favorited ?: favorited
)

/**
 * Summaries have no favorited flag, so result.favorited is dropped here.
 */
fun CommunityPostSummary.applyInteraction(result: CommunityInteraction): CommunityPostSummary = copy(
    likeCount = result.likeCount ?: likeCount,
    favoriteCount = result.favoriteCount ?: favoriteCount,
    likedByMe = result.liked ?: likedByMe
)

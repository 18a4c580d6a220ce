package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import io.ktor.http.encodeURLParameter

// This file is one part of the PlatformApi class. It holds the community comment,
// interaction, post parsing and post editing operations. Members used here but
// declared elsewhere in the class:
//
//   fun requireSuccess(response: GwResponse, fallback: String): GwResponse
//   suspend fun authGet(path: String): GwResponse
//   suspend fun authDelete(path: String, flag: Boolean = false): GwResponse
//   fun absUrl(u: String): String
//   private suspend fun setCommunityInteractionState(id: String, targetType: String, action: String, active: Boolean): JsonValue
//   private fun communityImageUrls(v: JsonValue): List<String>

class PlatformApi : ComplianceApi {
    // 删除社区评论
    suspend fun deleteCommunityComment(commentId: String): CommunityDeletion {
        // The trimmed id is the one encoded into the path and returned. A blank id fails before
        // any request.
        val safeId = commentId.trim()
        require(safeId.isNotBlank()) { "评论不存在" }
        requireSuccess(authDelete("/api/comments/${safeId.encodeURLParameter()}"), "评论删除失败")
        // DELETED is set locally, not read from the response.
        return CommunityDeletion(id = safeId, status = "DELETED")
    }

    // 切换社区互动状态（点赞、收藏）
    suspend fun toggleCommunityInteraction(postId: String, kind: CommunityInteractionKind, active: Boolean): CommunityInteraction {
        val data = setCommunityInteractionState(id = postId, targetType = "POST", action = kind.wireValue, active = active)
        // The returned count belongs only to the toggled kind, so the other kind's count and flag
        // stay null.
        val count = data.workMetricCount("count")
        return CommunityInteraction(
            kind = kind,
            active = active,
            likeCount = if (kind == CommunityInteractionKind.LIKE) count else null,
            favoriteCount = if (kind == CommunityInteractionKind.FAVORITE) count else null,
            likedByMe = if (kind == CommunityInteractionKind.LIKE) active else null,
            favoritedByMe = if (kind == CommunityInteractionKind.FAVORITE) active else null,
        )
    }

    // 解析社区分类
    private fun JsonValue.parseCommunityCategory(): CommunityCategory {
        return CommunityCategory(
            key = text("code"),
            displayName = text("name"),
            description = text("description"),
            postCount = long("post_count", "postCount"),
        )
    }

    private fun JsonValue.parseCommunityAuthor(): CommunityAuthor {
        // Nested author fields are preferred, and flat authorX fields fill in whichever nested
        // value is blank.
        val author = this["author"] ?: JsonValue.Null
        return CommunityAuthor(
            id = author.text("id").ifBlank {
                text("authorId", "author_id")
            },
            displayName = author.text("displayName", "nickname").ifBlank {
                text("authorName", "author_name")
            },
            avatarUrl = absUrl(
                author.text("avatarUrl", "avatar_url").ifBlank {
                    text("authorAvatarUrl", "author_avatar_url")
                },
            ),
        )
    }

    private fun JsonValue.parseCommunityTags(): List<CommunityTag> {
        // Array tags may be objects with a name or bare strings, and a comma-separated "tags"
        // string is appended. The two sources are concatenated without removing duplicates.
        return this["tags"]?.arrayValue.orEmpty()
            .mapNotNull { item ->
                (item.text("name").takeIf { it.isNotBlank() } ?: item.stringValue)
                    ?.takeIf { it.isNotBlank() }
                    ?.let { CommunityTag(id = item.text("id"), name = it) }
            }
            .plus(
                text("tags").split(',').map { it.trim() }.filter { it.isNotBlank() }.map {
                    CommunityTag(name = it)
                },
            )
    }

    internal fun JsonValue.parseCommunityPostSummary(): CommunityPostSummary {
        // Each tag becomes a space and entities are left encoded. "<p>Hi</p>" gives "Hi" after the
        // trim, cut to 120 characters.
        val excerpt = text("excerpt").ifBlank {
            // HTML 正文摘录：去掉 HTML 标签后取前 120 个字符
            text("contentHtml").replace(Regex("<[^>]*>"), " ").trim().take(120)
        }
        return CommunityPostSummary(
            id = text("id"),
            title = text("title"),
            excerpt = excerpt,
            category = this["category"]?.takeIf { !it.isNull }?.parseCommunityCategory()
                ?: CommunityCategory(key = text("category"), displayName = text("category")),
            author = parseCommunityAuthor(),
            status = CommunityModerationStatus.fromWire(text("status", "moderation_status")),
            tags = parseCommunityTags(),
            createdAt = text("createdAt", "created_at").displayTime(),
            updatedAt = text("updatedAt", "updated_at").displayTime(),
            publishedAt = text("publishedAt", "published_at").displayTime(),
            viewCount = publicWorkMetric("viewCount", "view_count").takeIf { it >= 0L },
            likeCount = publicWorkMetric("likeCount", "like_count"),
            favoriteCount = publicWorkMetric("favoriteCount", "favorite_count"),
            commentCount = publicWorkMetric("commentCount", "comment_count"),
            shareCount = publicWorkMetric("shareCount", "share_count").takeIf { it >= 0L },
            thumbnailUrl = communityImageUrls(this).firstOrNull().orEmpty(),
            imageUrls = communityImageUrls(this),
            appId = text("appId"),
            postType = CommunityPostType.fromWire(text("postType")),
            exchangeSection = text("exchangeSection").ifBlank { "PLAYER" },
            workName = this["work"]?.text("name").orEmpty(),
            pinned = boolean("pinned"),
            formalType = communityFormalType(),
            badgeType = run {
                val formalType = communityFormalType()
                // Any non-COMMUNITY formal type becomes the badge as is. Only plain community
                // posts get the derived badges below.
                if (formalType != "COMMUNITY") {
                    formalType
                } else if (text("postType") == "GUIDE" && text("authorId").isNotBlank() && text("authorId") == this["work"]?.text("authorId")) {
                    "OFFICIAL_GUIDE"
                } else {
                    if (text("postType") == "UPDATE" && text("appId").isNotBlank()) "UPDATE_PREVIEW" else "COMMUNITY"
                }
            },
            sourceVersionName = text("sourceVersionName"),
            contentRevision = this["contentRevision"]?.intValue,
            mediaIncomplete = Regex("(?i)<video\\b").containsMatchIn(text("contentHtml")),
            likedByMe = this["likedByMe"]?.boolValue,
        )
    }

    private fun JsonValue.communityFormalType(): String {
        val explicit = text("formalType")
        if (explicit.isNotBlank()) return explicit
        val appId = text("appId")
        if (appId.isBlank()) return "COMMUNITY"
        val sourceKey = text("sourceKey")
        val sourceVersionName = text("sourceVersionName")
        return when {
            // An explicit formalType always wins. Otherwise a post with no appId is always
            // COMMUNITY, and a GUIDE counts as official when sourceKey is "guide:<appId>" (appId
            // "42" gives "guide:42"), or when sourceKey is blank but a version name is set.
            text("postType") == "GUIDE" && (sourceKey == "guide:$appId" || sourceKey.isBlank() && sourceVersionName.isNotBlank()) ->
                "OFFICIAL_GUIDE"
            // An UPDATE needs a version name and a sourceKey of "release:<appId>:<version>" (for
            // example "release:42:1.3.0") or a blank sourceKey.
            text("postType") == "UPDATE" && sourceVersionName.isNotBlank() &&
                (sourceKey == "release:$appId:$sourceVersionName" || sourceKey.isBlank()) ->
                "FORMAL_RELEASE"
            else -> "COMMUNITY"
        }
    }

    // 获取可编辑的社区帖子详情
    suspend fun editableCommunityPost(id: String, viewerId: String): CommunityPost {
        val data = requireSuccess(authGet("/api/community/posts/${id.encodeURLParameter()}/snapshot"), "帖子加载失败").data
        val post = data.parseCommunityPost()
        // This rejects a snapshot whose id differs from the requested one, and any viewer who may
        // not edit the post.
        check(post.id == id && post.editableBy(viewerId)) { "当前帖子不可编辑，请确认作者身份及审核状态" }
        // Unreviewed pending edits are shown only while the post is REJECTED or PENDING_REVIEW, so
        // the author edits their latest draft rather than the published text.
        val restored = if (data.text("pendingContentHtml").isNotBlank() &&
            post.moderationStatus in setOf("REJECTED", "PENDING_REVIEW")
        ) {
            post.copy(
                title = data["pendingTitle"]?.stringValue ?: post.title,
                contentHtml = data.text("pendingContentHtml"),
                excerpt = data["pendingExcerpt"]?.stringValue ?: post.excerpt,
                thumbnailUrl = data["pendingCoverUrl"]?.stringValue ?: post.thumbnailUrl,
                tags = data.text("pendingTags")
                    .split(',')
                    .filter { it.isNotBlank() }
                    .map { CommunityTag(name = it.trim()) },
            )
        } else post
        return restored
    }

    /**
     * The detail reuses the summary parse but reads likedByMe from "liked", not the summary's
     * "likedByMe".
     */
    internal fun JsonValue.parseCommunityPost(): CommunityPost {
        val summary = parseCommunityPostSummary()
        return CommunityPost(
            id = summary.id,
            title = summary.title,
            excerpt = summary.excerpt,
            contentHtml = text("contentHtml", "content"),
            format = text("format").ifBlank { "HTML" },
            category = summary.category,
            author = summary.author,
            status = summary.status,
            tags = summary.tags,
            createdAt = summary.createdAt,
            updatedAt = summary.updatedAt,
            publishedAt = summary.publishedAt,
            viewCount = summary.viewCount,
            likeCount = summary.likeCount,
            favoriteCount = summary.favoriteCount,
            commentCount = summary.commentCount,
            shareCount = summary.shareCount,
            thumbnailUrl = summary.thumbnailUrl,
            likedByMe = boolean("liked"),
            favoritedByMe = boolean("favorited"),
            appId = summary.appId,
            postType = summary.postType,
            exchangeSection = summary.exchangeSection,
            workName = summary.workName,
            pinned = summary.pinned,
            formalType = summary.formalType,
            badgeType = summary.badgeType,
            sourceVersionName = summary.sourceVersionName,
            contentRevision = summary.contentRevision,
            moderationStatus = text("moderationStatus"),
        )
    }
}

package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import io.ktor.http.encodeURLParameter
import java.util.concurrent.CancellationException

class PlatformApi(
    private val authStore: AuthStore,
) : ComplianceApi {
    suspend fun saveCommunityPost(
        payload: CommunityPostPayload,
        draft: Boolean,
        id: String,
        requestKey: String,
    ): CommunitySubmission {
        val body = JsonValue.obj(mapOf(
            "exchangeSection" to JsonValue.str(
                if (payload.appId.isBlank()) payload.exchangeSection else "PLAYER",
            ),
            "title" to JsonValue.str(payload.title.trim()),
            "excerpt" to JsonValue.str(payload.excerpt),
            "contentHtml" to JsonValue.str(payload.html),
            "editorSource" to JsonValue.str(""),
            "tags" to JsonValue.str(payload.tags.joinToString(",")),
            "coverUrl" to payload.coverUrl.takeIf { it.isNotBlank() }?.let { JsonValue.str(it) }.orNull(),
            "appId" to payload.appId.takeIf { it.isNotBlank() }?.let { JsonValue.str(it) }.orNull(),
            "postType" to JsonValue.str(payload.postType.name),
            "expectedContentRevision" to payload.expectedContentRevision?.let { JsonValue.int(it) }.orNull(),
        ))
        // Examples: blank id with draft gives "/api/community/posts/draft"; id "42" without draft
        // gives "/api/community/posts/42".
        val path = "/api/community/posts${if (id.isBlank()) "" else "/${id.encodeURLParameter()}"}${if (draft) "/draft" else ""}"
        val response = try {
            if (id.isBlank()) authPost(path, body, mapOf("Idempotency-Key" to requestKey))
            else authPut(path, body, mapOf("Idempotency-Key" to requestKey))
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation is not reported as an unconfirmed save.
            throw error
        } catch (_: Exception) {
            throw CommunitySubmissionUnconfirmedException()
        }
        // A 5xx or 408 may mean the write still landed, so the result is reported as unconfirmed
        // rather than failed, leaving the caller free to retry with the same Idempotency-Key.
        if (response.status >= 500 || response.status == 408) throw CommunitySubmissionUnconfirmedException()
        val data = requireSuccess(response, "帖子保存失败").data
        val parsed = parseCommunitySubmission(data).let { submission ->
            if (text(data, "moderationStatus") == "PENDING_REVIEW") submission.copy(status = CommunityModerationStatus.MANUAL_REVIEW) else submission
        }
        // A 2xx reply counts only if its id is non-blank, matches on update and has a known
        // status. Drafts must come back DRAFT; other saves must not be DRAFT or NOT_SUBMITTED.
        val plausible = parsed.id.isNotBlank() &&
            (id.isBlank() || parsed.id == id) &&
            parsed.status != CommunityModerationStatus.UNKNOWN &&
            if (draft) parsed.status == CommunityModerationStatus.DRAFT
            else parsed.status !in setOf(CommunityModerationStatus.DRAFT, CommunityModerationStatus.NOT_SUBMITTED)
        if (!plausible) throw CommunitySubmissionUnconfirmedException()
        return parsed
    }

    private fun JsonValue?.orNull(): JsonValue = this ?: JsonValue.Null

    internal suspend fun searchCommentMentions(query: String, page: Int): List<CommentMention> {
        requireCommentMentions()
        return requireSuccess(
            authGet("/api/comments/mention-candidates?q=${query.encodeURLParameter()}&page=$page"),
            "作者加载失败",
        ).data.arrayValue.orEmpty().map {
            CommentMention(text(it, "id"), text(it, "username"), text(it, "name"))
        }
    }

    suspend fun requireCommentMentions() {
        // A missing or non-true "mentions" flag counts as unavailable.
        check(requireSuccess(authGet("/api/comments/capabilities"), "当前服务尚未开放 @ 提醒，请稍后重试").data["mentions"]?.boolValue == true) {
            "当前服务尚未开放 @ 提醒，请稍后重试"
        }
    }

    suspend fun requireCommentImages(onProgress: (Int, String) -> Unit = { _, _ -> }) {
        val response = retryMediaRequest(onProgress) { authGet("/api/comments/capabilities") }
        check(requireSuccess(response, "当前服务尚未开放图片评论，请稍后重试").data["images"]?.boolValue == true) {
            "当前服务尚未开放图片评论，请稍后重试"
        }
    }

    suspend fun uploadCommentImage(transfer: CommentImageTransfer, onProgress: (Int, String) -> Unit): String {
        val file = transfer.file
        val version = authStore.accountVersion
        // A transfer stays bound to the account version it first ran under.
        if (transfer.accountVersion != null && transfer.accountVersion != version) {
            error("账号已切换，请移除后重新选择图片")
        }
        transfer.accountVersion = version
        onProgress(0, "正在确认图片功能")
        requireCommentImages(onProgress)
        // The account may switch during the capability check, so the upload stops.
        if (authStore.accountVersion != version) throw CancellationException("账号已切换")
        require(file.mime.startsWith("image/")) { "评论仅支持图片" }
        val validation = validationError(file)
        if (validation != null) throw IllegalArgumentException(validation)
        transfer.checkpoint()
        return uploadCheckedMedia(
            file,
            if (transfer.transferred) transfer.assetId else "",
            false,
            { assetId ->
                transfer.assetId = assetId
                transfer.transferred = true
                transfer.checkpoint()
            },
            onProgress,
            transfer,
        )
    }
}

package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import io.ktor.http.encodeURLParameter

// This file shows part of the PlatformApi class: its direct message, content report,
// model list and author works calls. Members used here and declared in other parts:
//   fun cred(): String
//   fun requireSuccess(response: GwResponse, fallback: String): GwResponse
//   suspend fun authGet(path: String): GwResponse
//   suspend fun authPost(path: String, value: JsonValue, headers: Map<String, String>?, ...): GwResponse
//   suspend fun authPut(path: String, value: JsonValue, headers: Map<String, String>?, ...): GwResponse
class PlatformApi(
    private val gw: GatewayClient
) : ComplianceApi {

    suspend fun directMessageRealtimeTicket(): DirectMessageRealtimeTicket {
        val response = authGet("/api/messages/realtime-ticket")
        val data = requireSuccess(response, "私信实时票据获取失败").data
        val ticket = data.text("ticket")
        val websocketPath = data.text("websocketPath", "websocket_path")
        val expiresAt = data.text("expiresAt", "expires_at")
        // The ticket is rejected unless its path is exactly "/ws/messages", so a server-supplied
        // path never redirects the socket elsewhere.
        if (ticket.isBlank() || websocketPath != "/ws/messages") {
            throw RuntimeException("私信实时连接票据无效")
        }
        return DirectMessageRealtimeTicket(ticket, expiresAt, websocketPath)
    }

    suspend fun collectDirectMessageRealtime(
        ticket: DirectMessageRealtimeTicket,
        onEvent: suspend (DirectMessageRealtimeEvent) -> Unit
    ) {
        // coroutineScope returns only after every coroutine started by the collection finishes,
        // and a failure in one cancels the rest.
        kotlinx.coroutines.coroutineScope { directMessageRealtimeCollection(ticket, onEvent) }
    }

    /** GET /api/messages/policy/{userId}. */
    suspend fun directMessagePolicy(userId: String): DirectMessagePolicy {
        val response = authGet("/api/messages/policy/${userId.trim().encodeURLParameter()}")
        // A 404 is not an error here. It yields an unavailable policy marked retryable, while
        // other failures throw from requireSuccess.
        if (response.status == 404) {
            return DirectMessagePolicy.unavailable.copy(errorCode = "POLICY_UNAVAILABLE", retryable = true)
        }
        return parseDirectMessagePolicy(requireSuccess(response, "私信权限加载失败").data, ::directMessagePolicyCallback)
    }

    private suspend fun directMessagePolicyOrUnavailable(peer: DirectMessagePeer): DirectMessagePolicy {
        return try {
            val policy = directMessagePolicy(peer.userId)
            policy.copy(peer = policy.peer ?: peer)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (_: Exception) {
            // Any other load failure becomes an unavailable policy tied to the requested peer, so
            // callers never see an exception here.
            DirectMessagePolicy.unavailable.copy(errorCode = "POLICY_LOAD_FAILED", peer = peer)
        }
    }

    /** PUT /api/messages/blocks/{userId} with blocked=true/false. */
    suspend fun setDirectMessageBlock(userId: String, blocked: Boolean): DirectMessagePolicy {
        val response = authPut(
            "/api/messages/blocks/${userId.trim().encodeURLParameter()}",
            JsonValue.obj(mapOf("blocked" to JsonValue.bool(blocked)))
        )
        return parseDirectMessagePolicy(requireSuccess(response, "私信拉黑设置失败").data, ::setDirectMessageBlockCallback)
    }

    /** POST /api/reports with a client-generated Idempotency-Key header. */
    suspend fun submitContentReport(request: ContentReportRequest): ContentReportReceipt {
        // Both comment kinds share the "COMMENT" wire type, and WORK is sent as "APP".
        val targetType = when (request.targetType) {
            ContentReportTargetType.WORK -> "APP"
            ContentReportTargetType.WORK_COMMENT,
            ContentReportTargetType.COMMUNITY_COMMENT -> "COMMENT"
            ContentReportTargetType.COMMUNITY_POST -> "POST"
            ContentReportTargetType.USER -> "USER"
        }
        val fields = mutableMapOf(
            "targetType" to JsonValue.str(targetType),
            "targetId" to JsonValue.str(request.targetId.trim()),
            "reason" to JsonValue.str(request.reason.code)
        )
        // A null, empty or whitespace-only detail is dropped here and replaced by the fixed text
        // below, so the body always carries detail.
        request.detail?.trim()?.takeIf { it.isNotBlank() }?.let { fields["detail"] = JsonValue.str(it) }
        if (!fields.containsKey("detail")) {
            fields["detail"] = JsonValue.str("来自移动端的内容举报")
        }
        val body = JsonValue.obj(fields)
        // Only the first 128 characters of requestKey are sent, so a retry with the same
        // requestKey sends the same key.
        val rawData = requireSuccess(
            authPost(
                "/api/reports",
                body,
                mapOf("Idempotency-Key" to request.requestKey.take(128))
            ),
            "举报提交失败"
        ).data
        val id = rawData.text("id")
        val status = ContentReportStatus.fromWire(rawData.text("status"))
        // A blank id or an unrecognised status throws instead of returning a partial receipt.
        if (id.isBlank() || status == ContentReportStatus.UNKNOWN) {
            throw RuntimeException("举报提交结果异常，请稍后查看")
        }
        return ContentReportReceipt(
            id = id,
            status = status,
            duplicate = rawData.boolean("duplicate"),
            submittedAt = rawData.text("submittedAt", "submitted_at", "createdAt", "created_at"),
            message = rawData.text("message")
        )
    }

    private fun isInternalSkillModel(id: String): Boolean {
        val lower = id.lowercase()
        // Blank ids count as internal, so they are dropped too. Matching ignores case.
        return lower.isEmpty() ||
            lower.contains("doubao-vision") ||
            lower.contains("doubao-image-generation")
    }

    /** Fetches the model list, leaving out internal skill models. */
    suspend fun fetchModelsV1(): List<LlmModelInfo> {
        val headers = gw.auth(cred())
        val result = gw.get("/api/llm/v1/models", headers)
        // Accepts a "data" array, a nested "data.data" array or a top-level array, and gives an
        // empty list for any other shape.
        val data = result.body.get("data")?.arrayValue
            ?: result.body.get("data")?.get("data")?.arrayValue
            ?: result.body.arrayValue.orEmpty()
        return data
            .mapNotNull { it.get("id")?.stringValue }
            .filterNot(::isInternalSkillModel)
            .map { modelId -> LlmModelInfo(id = modelId, label = modelId, contextWindow = 128_000) }
    }

    /** Lists an author's public works. */
    suspend fun publicAuthorWorks(authorId: String): List<AppListing> {
        // Fails with IllegalArgumentException before any request is sent.
        require(authorId.isNotBlank()) { "作者信息不完整" }
        val result = gw.get("/api/apps/author/${authorId.encodeURLParameter()}", mapOf("Cache-Control" to "no-cache"))
        val payload = requireSuccess(result, "作者作品统计暂未同步").data
        // A non-array payload throws, while an empty array gives an empty list.
        return payload.arrayValue?.let { rows ->
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
                rows.map { row ->
                AppListing(
                    id = row.text("id"),
                    displayName = row.text("displayName", "display_name", "name"),
                    description = "",
                    emoji = "",
                    authorName = "",
                    authorId = row.text("authorId", "author_id"),
                authorRating = 0.0,
                category = row.text("category"),
                sizeBytes = 0L,
                packageVersion = 0,
                downloadCount = row.int("downloadCount", "download_count"),
                voteCount = row.int("voteCount", "vote_count"),
                rating = 0.0,
                ratingCount = row.int("ratingCount", "rating_count"),
                listingType = row.text("listingType", "listing_type"),
                metadataVisibility = "content-visible",
                status = row.text("status"),
                sourceMode = "",
                isLightApp = false,
                createdAt = "",
                updatedAt = "",
                displayOrder = 0
                )
                }
            }
        } ?: error("作者作品统计数据不完整")
    }

}

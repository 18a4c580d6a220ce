package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import io.ktor.client.HttpClient
import io.ktor.http.Url
import io.ktor.http.encodeURLParameter
import java.util.concurrent.CancellationException

class PlatformApi(
    private val client: HttpClient?,
    private val deviceId: String,
    private val db: PostDatabase,
    private val rootClient: HttpClient,
    private val sessions: SessionStorage,
    baseUrl: String,
    private val tokenClient: HttpClient,
    clientSource: HttpClient,
) : ComplianceApi {

    suspend fun directConversation(
        conversationId: String,
        before: String,
        size: Int,
    ): DirectMessagePage {
        val data = requireSuccess(
            authGet("/api/messages/conversations/${conversationId.trim().encodeURLParameter()}"),
            "聊天记录加载失败",
        ).data
        val rawItems = data["items"]?.arrayValue ?: data.arrayValue.orEmpty()
        val conversation = directConversations(size = 100).items.find { it.id == conversationId }
            ?: throw RuntimeException("会话不存在")
        val items = rawItems.map(::parseDirectMessage)
        return DirectMessagePage(
            conversation = conversation,
            messages = items,
            nextCursor = null,
            hasMore = false,
            policy = directMessagePolicyOrUnavailable(conversation.peer),
        )
    }

    suspend fun sendDirectMessage(
        recipientId: String,
        content: String,
        idempotencyKey: String,
        attachmentReference: String = "",
    ): DirectMessageSendResult {
        val conversation = parseDirectMessageConversation(
            requireSuccess(
                authPost(
                    path = "/api/messages/conversations",
                    body = JsonValue.obj(mapOf("participantId" to JsonValue.str(recipientId.trim()))),
                ),
                "私信会话创建失败",
            ).data,
            { it == deviceId },
        )
        val message = parseDirectMessage(
            requireSuccess(
                authPost(
                    path = "/api/messages/conversations/${conversation.id.encodeURLParameter()}",
                    body = JsonValue.obj(
                        mapOf(
                            "content" to JsonValue.str(content),
                            "attachmentUrl" to JsonValue.str(attachmentReference),
                        ),
                    ),
                    headers = mapOf("Idempotency-Key" to idempotencyKey),
                ),
                "私信发送失败",
            ).data,
        )
        return DirectMessageSendResult(
            message = message,
            conversation = if (message.status == "PUBLISHED") {
                conversation.copy(
                    lastMessage = message,
                    lastMessageAt = message.createdAt,
                    preview = message.content,
                )
            } else {
                conversation
            },
            policy = directMessagePolicyOrUnavailable(conversation.peer),
            false,
        )
    }

    suspend fun markDirectConversationRead(conversationId: String): Boolean {
        val result = runCatching {
            requireSuccess(
                response = authGet("/api/messages/conversations/${conversationId.trim().encodeURLParameter()}"),
                fallback = "私信已读状态更新失败",
            )
        }
        // Cancellation must still propagate to the caller.
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        return result.isSuccess
    }

    suspend fun setDirectConversationMuted(conversationId: String, muted: Boolean): Boolean {
        throw UnsupportedOperationException("平台暂未提供私信免打扰设置")
    }

    suspend fun hideDirectConversation(conversationId: String): Boolean {
        throw UnsupportedOperationException("平台暂未提供会话隐藏功能")
    }

    suspend fun recallDirectMessage(messageId: String): Boolean {
        val id = messageId.trim().takeIf(String::isNotBlank)
            ?: throw IllegalArgumentException("消息尚未同步，无法撤回")
        return requireSuccess(
            response = authPost(
                path = "/api/messages/${id.encodeURLParameter()}/recall",
                body = JsonValue.obj(emptyMap()),
            ),
            fallback = "消息撤回失败",
        ).data.boolValue == true
    }

    suspend fun directMessageAttachment(messageId: String): String {
        val id = messageId.trim().takeIf(String::isNotBlank)
            ?: throw IllegalArgumentException("消息尚未同步")
        val url = requireSuccess(
            response = authGet("/api/messages/${id.encodeURLParameter()}/attachment"),
            fallback = "附件加载失败",
        ).data.text("url")
        // Only plain https addresses with a host and no embedded credentials are accepted.
        val parsed = runCatching { Url(url) }.getOrNull()
        require(
            parsed != null && parsed.protocol.name == "https" && parsed.host.isNotBlank() &&
                parsed.user == null && parsed.password == null,
        ) { "附件地址无效，请重试" }
        return url
    }

    suspend fun unreadDirectMessageCount(): Long {
        var total = 0L
        for (conversation in directConversations(size = 100).items) {
            total += conversation.unreadCount
        }
        return total
    }
}

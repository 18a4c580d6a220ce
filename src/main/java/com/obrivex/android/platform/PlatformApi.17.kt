package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import io.ktor.http.encodeURLParameter

class PlatformApi : ComplianceApi {
    /**
     * A blank nextCursor becomes null, and hasMore is true only when the server sends true.
     */
    suspend fun receivedLikePeople(groupId: String, cursor: String?): ReceivedLikePeoplePage { var path = "/api/me/received-likes/${groupId.encodeURLParameter()}/people?size=30"; if (cursor != null) path += "&cursor=${cursor.encodeURLParameter()}"; val d = requireSuccess(authGet(path), "点赞者暂时无法加载，请重试").data; return ReceivedLikePeoplePage(d.workMetricCount("total"), d["items"]?.arrayValue.orEmpty().map { ReceivedLikePerson(it.text("id"), it.text("actorId"), it.text("actorName"), absUrl(it.text("actorAvatarUrl")), it.text("createdAt")) }, d.text("nextCursor").takeIf { it.isNotBlank() }, d["hasMore"]?.boolValue == true) }
    /**
     * Size is clamped to 1..100, so 0 becomes 1 and 500 becomes 100; the response may be an object
     * with items or a bare array.
     */
    suspend fun notifications(size: Int = 50): List<PlatformNotification> { val d = requireSuccess(authGet("/api/notifications?size=${size.coerceIn(1, 100)}"), "通知加载失败").data; return (d["items"]?.arrayValue ?: d.arrayValue.orEmpty()).map { it.toNotification() } }
    // Walks the unread pages until the server stops reporting more, then drops duplicate ids.
    suspend fun unreadNotifications(): List<PlatformNotification> { val out = mutableListOf<PlatformNotification>(); var page = 0; while (true) { val d = requireSuccess(authGet("/api/notifications/page?filter=unread&page=$page&size=100"), "未读通知加载失败").data; out += d["items"]?.arrayValue.orEmpty().map { it.toNotification() }; page++; if (d["hasMore"]?.boolValue != true) break }; return out.distinctBy { it.id } }
    /**
     * A blank type is stored as SYSTEM, and a notification counts as read as soon as any non-blank
     * readAt value is present.
     */
    private fun JsonValue.toNotification(): PlatformNotification = PlatformNotification(text("id"), text("type").ifBlank { "SYSTEM" }, text("title"), text("content", "body"), text("targetUrl", "target_url"), displayTime(text("createdAt", "created_at")), text("readAt", "read_at").isNotBlank())
    suspend fun unreadNotificationCount(): Long = requireSuccess(authGet("/api/notifications/unread-count"), "未读通知数量加载失败").data.long("count")
    /**
     * The id is trimmed before encoding, so surrounding whitespace never reaches the path.
     */
    suspend fun markNotificationRead(id: String): PlatformNotification { val d = requireSuccess(authPut("/api/notifications/${id.trim().encodeURLParameter()}/read", JsonValue.obj(emptyMap())), "通知已读状态更新失败").data; return d.toNotification() }
    suspend fun markAllNotificationsRead() { requireSuccess(authPut("/api/notifications/read-all", JsonValue.obj(emptyMap())), "通知已读状态更新失败") }
    suspend fun deleteNotification(id: String) { requireSuccess(authDelete("/api/notifications/${id.trim().encodeURLParameter()}"), "通知删除失败") }
    suspend fun directConversations(cursor: String? = null, size: Int = 30): DirectConversationPage { val d = requireSuccess(authGet("/api/messages/conversations"), "私信会话加载失败").data; return DirectConversationPage((d["items"]?.arrayValue ?: d.arrayValue.orEmpty()).map { it.parseDirectMessageConversation(::absUrl) }, null, false) }
}

/*
 * Turns lenient JSON from the direct-message service into message, peer, policy and conversation
 * models, accepting both camelCase and snake_case keys through the private dm lookup helpers at
 * the end. It also validates outgoing attachments, computes reconnect delays and the switch to a
 * fallback for the realtime channel, and parses realtime frames while carrying an authenticated
 * flag from frame to frame. Mute and hide edits to conversation lists return new lists rather than
 * changing the input.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

/**
 * Returns null when the file is acceptable, otherwise a user-facing error message; checks run in
 * order, so a wrong media type is reported before an empty or oversized file.
 */
fun validateDirectMessageAttachment(file: CommunityMediaFile): String? {
    return when {
        !file.mime.startsWith("image/") && !file.mime.startsWith("video/") && !file.mime.startsWith("audio/") ->
            "私信附件仅支持图片、视频和音频"
        file.size <= 0 -> "不能上传空文件"
        // 50 MB
        file.size > 52_428_800L -> "单个私信附件不能超过 50 MB"
        else -> null
    }
}

/**
 * The delay doubles from one second per failure, is capped at 60 s, and gets jitter on top; e.g.
 * failureCount 3 with jitterRatio 0.3 gives base 4000 and jitter 1200, so 5200 ms.
 */
internal fun directMessageRealtimeBackoffMillis(failureCount: Int, jitterRatio: Double): Long {
    // Counts of zero or below behave like the first failure, and the exponent stops at 6.
    val exponent = (failureCount - 1).coerceIn(0, 6)
    // At exponent 6 the shift gives 64000, which the cap cuts to 60000.
    val base = (1_000L shl exponent).coerceAtMost(60_000L)
    // Ratios outside 0.20–0.55 are clamped, so the result lies between 1.2 and 1.55 times the
    // base, rounded down, at most 93000 ms.
    val jitter = (base.toDouble() * jitterRatio.coerceIn(0.20, 0.55)).toLong()
    return base + jitter
}

/**
 * The fallback starts once the failure count reaches 5.
 */
internal fun shouldUseDirectMessageFallback(failureCount: Int): Boolean = failureCount >= 5

internal fun parseDirectMessageRealtimeFrame(
    raw: String,
    authenticated: Boolean,
): DirectMessageRealtimeFrameResult {
    // An unparseable frame yields no event and keeps the authenticated flag as passed in.
    val root = JsonValue.parseLenient(raw)
        ?: return DirectMessageRealtimeFrameResult(authenticated = authenticated, event = null)
    val type = root.dmText("type")
    // An AUTHENTICATED frame marks the connection authenticated whatever the incoming flag was.
    if (type == "AUTHENTICATED") {
        return DirectMessageRealtimeFrameResult(
            authenticated = true,
            event = DirectMessageRealtimeEvent(type = type),
        )
    }
    // Message events are surfaced only after authentication; any other type, or a message type
    // before authentication, is dropped without changing the flag.
    return if (authenticated && type.startsWith("DIRECT_MESSAGE_")) {
        // A missing data object becomes JsonValue.Null so the id lookups still run on a non-null
        // receiver.
        val data = root.get("data") ?: JsonValue.Null
        val event = DirectMessageRealtimeEvent(
            type = type,
            conversationId = data.dmText("conversationId", "conversation_id"),
            messageId = data.dmText("messageId", "message_id"),
        )
        DirectMessageRealtimeFrameResult(authenticated = true, event = event)
    } else {
        DirectMessageRealtimeFrameResult(authenticated = authenticated, event = null)
    }
}

/**
 * Keys are tried left to right, so id beats userId and displayName beats nickname; a blank name
 * falls back to a fixed default, and absoluteUrl is called even when no avatar key is present.
 */
fun parseDirectMessagePeer(value: JsonValue, absoluteUrl: (String) -> String): DirectMessagePeer {
    return DirectMessagePeer(
        userId = value.dmText("id", "userId", "user_id"),
        nickname = value.dmText("displayName", "display_name", "nickname", "name", "username")
            .ifBlank { "Wovoon 用户" },
        avatarUrl = absoluteUrl(value.dmText("avatarUrl", "avatar_url")),
    )
}

/**
 * Status defaults to PUBLISHED and is upper-cased, with VISIBLE mapped to PUBLISHED, so "visible"
 * becomes "PUBLISHED"; a non-blank read time marks the message read even when the flag is false,
 * and a recall time forces hasAttachment to false.
 */
fun parseDirectMessage(value: JsonValue): DirectMessage {
    return DirectMessage(
        id = value.dmText("id"),
        conversationId = value.dmText("conversationId", "conversation_id"),
        senderId = value.dmText("senderId", "sender_id"),
        recipientId = value.dmText("recipientId", "recipient_id"),
        content = value.dmText("content"),
        status = value.dmText("status").ifBlank { "PUBLISHED" }.uppercase().let { if (it == "VISIBLE") "PUBLISHED" else it },
        riskScore = value.dmNullableInt("riskScore", "risk_score"),
        createdAt = value.dmText("createdAt", "created_at"),
        readByRecipient = value.dmText("readAt", "read_at").isNotBlank() || value.dmBoolean("readByRecipient", "read_by_recipient"),
        readAt = value.dmText("readAt", "read_at"),
        recalledAt = value.dmText("recalledAt", "recalled_at"),
        hasAttachment = value.dmBoolean("hasAttachment", "has_attachment") && value.dmText("recalledAt", "recalled_at").isBlank(),
    )
}

/**
 * Missing flags read as false; peer stays null when the key is absent or explicitly JSON null, and
 * absoluteUrl defaults to returning the URL unchanged.
 */
fun parseDirectMessagePolicy(value: JsonValue, absoluteUrl: (String) -> String = { it }): DirectMessagePolicy {
    return DirectMessagePolicy(
        mutual = value.dmBoolean("mutual"),
        introAvailable = value.dmBoolean("introAvailable", "intro_available"),
        introConsumed = value.dmBoolean("introConsumed", "intro_consumed"),
        blockedByMe = value.dmBoolean("blockedByMe", "blocked_by_me"),
        blockedByPeer = value.dmBoolean("blockedByPeer", "blocked_by_peer"),
        canSend = value.dmBoolean("canSend", "can_send"),
        reason = value.dmText("reason"),
        peer = value.get("peer")?.takeIf { !it.isNull }?.let { parseDirectMessagePeer(it, absoluteUrl) },
        blockSupported = value.dmBoolean("blockSupported", "block_supported"),
    )
}

fun parseDirectMessageConversation(value: JsonValue, absoluteUrl: (String) -> String): DirectMessageConversation {
    // The peer comes from peer, else participant; with neither, it is parsed from JsonValue.Null.
    val peer = value.get("peer") ?: value.get("participant") ?: JsonValue.Null
    // The last message is parsed only when present and not equal to JsonValue.Null; updatedAt
    // falls back to the last-message time keys.
    val lastMessage = value.get("lastMessage") ?: value.get("last_message")
    return DirectMessageConversation(
        id = value.dmText("id"),
        peer = parseDirectMessagePeer(peer, absoluteUrl),
        lastMessage = lastMessage?.takeIf { it != JsonValue.Null }?.let(::parseDirectMessage),
        unreadCount = value.dmLong("unreadCount", "unread_count"),
        mutual = value.dmBoolean("mutual"),
        introAvailable = value.dmBoolean("introAvailable", "intro_available"),
        blockedByMe = value.dmBoolean("blockedByMe", "blocked_by_me"),
        blockedByPeer = value.dmBoolean("blockedByPeer", "blocked_by_peer"),
        muted = value.dmBoolean("muted"),
        updatedAt = value.dmText("updatedAt", "updated_at", "lastMessageAt", "last_message_at"),
        lastMessagePreview = value.dmText("lastMessagePreview", "last_message_preview"),
    )
}

/**
 * Only conversations with the matching id get the new muted flag; an unknown id leaves every entry
 * as it was.
 */
internal fun applyDirectConversationMuted(
    conversations: List<DirectMessageConversation>,
    conversationId: String,
    muted: Boolean,
): List<DirectMessageConversation> = conversations.map { conversation ->
    if (conversation.id == conversationId) conversation.copy(muted = muted) else conversation
}

/**
 * Removes every conversation with that id, duplicates included.
 */
internal fun hideDirectConversation(
    conversations: List<DirectMessageConversation>,
    conversationId: String,
): List<DirectMessageConversation> = conversations.filterNot { it.id == conversationId }

// First non-blank string or integer among the given keys, else "".
private fun JsonValue.dmText(vararg names: String): String {
    // A key that is present but blank or of another type does not stop the search; the next key is
    // tried.
    names.forEach { name ->
        val value = get(name) ?: return@forEach
        value.stringValue?.takeIf { it.isNotBlank() }?.let { return it }
        // An integer is returned in decimal form, so 0 yields "0" rather than the empty fallback.
        value.intValue?.let { return it.toString() }
    }
    return ""
}

/**
 * Only integer values count; numeric strings are skipped, and the default is 0.
 */
private fun JsonValue.dmLong(vararg names: String): Long {
    names.forEach { name ->
        get(name)?.intValue?.let { return it }
    }
    return 0L
}

/**
 * Like dmLong, but narrows the first integer with toInt and returns null when none is found.
 */
private fun JsonValue.dmNullableInt(vararg names: String): Int? {
    names.forEach { name ->
        get(name)?.intValue?.let { return it.toInt() }
    }
    return null
}

/**
 * Checks for a boolean, then an integer (nonzero means true), then a case-insensitive "true" or
 * "false" string; any other string, such as "yes", moves on to the next key, and nothing found
 * gives false.
 */
private fun JsonValue.dmBoolean(vararg names: String): Boolean {
    names.forEach { name ->
        val value = get(name) ?: return@forEach
        value.boolValue?.let { return it }
        value.intValue?.let { return it != 0L }
        value.stringValue?.let {
            if (it.equals("true", ignoreCase = true)) return true
            if (it.equals("false", ignoreCase = true)) return false
        }
    }
    return false
}

/*
 * Sorts messages newest first by a string key built from their time label, groups them by source,
 * then filters the groups by unread state and by a text query. The key is normalized so that plain
 * string order follows time order.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.formatDateTime
import com.obrivex.android.platform.parseComplianceInstant

internal fun SystemMessage.notificationSortKey(): String =
    messageTimeSortKey(timeLabel.ifBlank { formatDateTime(time) })

/**
 * Turns a time label into a string that sorts chronologically.
 * Empty or purely numeric labels yield an empty key.
 */
internal fun messageTimeSortKey(raw: String): String {
    val value = raw.trim()
    // An all-digit label, such as a raw epoch count, gets an empty key, which sorts after every
    // other key when sorting descending.
    if (value.isEmpty() || value.all(Char::isDigit)) return ""
    // The double modulo keeps milliseconds in 0..999 even for negative instants. For example, -1
    // gives -1 + 1000 = 999.
    val normalized = parseComplianceInstant(value)?.let { instant ->
        val milliseconds = ((instant % 1_000L) + 1_000L) % 1_000L
        "${formatDateTime(instant)}.${milliseconds.toString().padStart(3, '0')}"
    } ?: value
    return normalized.replace('/', '-').replace('T', ' ')
}

internal fun groupSystemNotifications(
    messages: List<SystemMessage>,
    query: String = "",
    unreadOnly: Boolean = false,
): List<SystemNotificationGroup> {
    // A blank query matches every group, and the unread filter is applied in either case.
    val needle = query.trim()
    return messages
        .sortedByDescending(SystemMessage::notificationSortKey)
        .groupBy(::notificationSource)
        .map { (source, items) -> SystemNotificationGroup(source, items) }
        .filter { group ->
            (!unreadOnly || group.unreadCount > 0) &&
                (needle.isBlank() ||
                    group.source.contains(needle, ignoreCase = true) ||
                    group.messages.any {
                        it.title.contains(needle, ignoreCase = true) ||
                            it.body.contains(needle, ignoreCase = true)
                    })
        }
}

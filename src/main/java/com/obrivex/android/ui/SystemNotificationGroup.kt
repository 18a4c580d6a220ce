/*
 * Bundles the messages from one source. latest takes the first element, so the list must be
 * non-empty and ordered newest first.
 */
package com.obrivex.android.ui

data class SystemNotificationGroup(
    val source: String,
    val messages: List<SystemMessage>,
) {
    val latest: SystemMessage get() = messages.first()
    val unreadCount: Long get() = messages.count { !it.read }.toLong()
    val sortKey: String get() = latest.notificationSortKey()
}

/*
 * Describes where a push should open for one recipient; belongsTo is false for a null user.
 */
package com.obrivex.android.platform

data class PushDestination(
    val recipientUserId: String,
    val conversationId: String? = null,
    val announcementId: String? = null,
) {
    fun belongsTo(userId: String?): Boolean = userId != null && recipientUserId == userId
}

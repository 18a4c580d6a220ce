/*
 * Holds one direct message: server fields plus local send state, error text, read and recall
 * times, and attachment data, with defaults that describe a synced message.
 */
package com.obrivex.android.platform

data class DirectMessage(
    val id: String,
    val conversationId: String,
    val senderId: String,
    val recipientId: String,
    val content: String,
    val status: String,
    val riskScore: Int?,
    val createdAt: String,
    val readByRecipient: Boolean = false,
    val localState: DirectMessageLocalState = DirectMessageLocalState.Synced,
    val requestKey: String = "",
    val clientError: String = "",
    val readAt: String = "",
    val recalledAt: String = "",
    val hasAttachment: Boolean = false,
    val localAttachment: CommunityMediaFile? = null,
    val attachmentAssetId: String = "",
) {
    /**
     * While id is blank, the id is built from requestKey, so requestKey "r1" gives "local:r1".
     */
    val stableId: String
        get() = id.ifBlank { "local:$requestKey" }

    val isRecalled: Boolean
        get() = recalledAt.isNotBlank()

    /**
     * A blank userId never matches, even when senderId is blank too.
     */
    fun isSentBy(userId: String): Boolean =
        userId.isNotBlank() && senderId == userId
}

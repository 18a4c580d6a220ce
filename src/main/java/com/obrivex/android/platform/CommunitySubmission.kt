/*
 * Moderation result for one community submission; risk score and revision are optional.
 */
package com.obrivex.android.platform

data class CommunitySubmission(
    val id: String,
    val status: CommunityModerationStatus,
    val riskScore: Int? = null,
    val duplicate: Boolean = false,
    val contentRevision: Long? = null
)

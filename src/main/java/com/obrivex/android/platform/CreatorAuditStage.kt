/*
 * Holds one stage's record within a numbered audit attempt: its status, an optional risk score,
 * the engine name and version, a receipt-verified flag and the duration in milliseconds.
 */
package com.obrivex.android.platform

data class CreatorAuditStage(
    val attempt: Int,
    val stage: String,
    val status: String,
    val riskScore: Int?,
    val engine: String,
    val engineVersion: String,
    val receiptVerified: Boolean,
    val durationMs: Long,
    val createdAt: String
)

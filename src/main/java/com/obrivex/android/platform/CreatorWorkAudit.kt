/*
 * Records one audit job for a release as an immutable value, pairing the final decision and retry
 * details with the list of CreatorAuditStage results.
 */
package com.obrivex.android.platform

data class CreatorWorkAudit(
    val jobId: String,
    val releaseId: Long,
    val status: String,
    val attempts: Int,
    val lastError: String,
    val policyVersion: String,
    val assuranceLevel: String,
    val finalDecision: String,
    val decisionReason: String,
    val completedAt: String,
    val stages: List<CreatorAuditStage>,
)

/*
 * Holds one creator release, with its version, notes, audit outcome, timestamps kept as strings,
 * cover and the artifacts built for it.
 */
package com.obrivex.android.platform

data class CreatorRelease(
    val releaseId: Long,
    val versionName: String,
    val releaseNotes: String,
    val status: String,
    val auditJobStatus: String,
    val auditAssuranceLevel: String,
    val auditDecision: String,
    val auditReason: String,
    val createdAt: String,
    val decidedAt: String,
    val publishedAt: String,
    val coverUrl: String,
    val artifacts: List<CreatorReleaseArtifact>
)

/*
 * Holds one creator work as an immutable value: listing details, play, like and favorite counts,
 * and a flattened summary of the latest release, the published version and the audit result.
 */
package com.obrivex.android.platform

/**
 * Data-class equality and copy cover every field, so snapshots differing only in a counter compare
 * unequal.
 */
data class CreatorWork(
    val id: String,
    val title: String,
    val description: String,
    val storeChannel: String,
    val categoryCode: String,
    val categoryName: String,
    val workType: String,
    val openSource: Boolean,
    val status: String,
    val playCount: Long,
    val likeCount: Long,
    val favoriteCount: Long,
    val coverUrl: String,
    val latestReleaseId: Long,
    val latestVersion: String,
    val latestReleaseStatus: String,
    val publishedVersion: String,
    val auditJobStatus: String,
    val auditAssuranceLevel: String,
    val auditDecision: String,
    val auditReason: String,
    val createdAt: String,
    val publishedAt: String,
)

/*
 * Describes one deployment of a work: the current and pending release ids, plan and status, domain
 * and runtime URL, CPU, memory and storage sizes, entitlement, and the deployed and latest
 * versions with an update flag.
 */
package com.obrivex.android.platform

data class CreatorDeployment(
    val id: Long,
    val workId: Long,
    val releaseId: Long,
    val pendingReleaseId: Long,
    val planCode: String,
    val status: String,
    val domain: String,
    val runtimeUrl: String,
    val cpuMillis: Int,
    val memoryMb: Int,
    val storageGb: Int,
    val entitlementId: Long,
    val createdAt: String,
    val deployedVersion: String,
    val latestVersion: String,
    val updateAvailable: Boolean
)

/*
 * Snapshot of a user's compliance state. It covers identity verification, age and minor flags,
 * whether play is allowed and why, remaining time, and charge limits in cents.
 */
package com.obrivex.android.platform

data class ComplianceStatus(
    val identityStatus: ComplianceIdentityStatus,
    val age: Int?,
    val minor: Boolean,
    val playAllowed: Boolean,
    val reasonCode: String,
    val message: String,
    val serverTime: String,
    val nextAllowedAt: String?,
    val remainingSeconds: Long,
    val singleChargeLimitCents: Long?,
    val monthlyChargeLimitCents: Long?,
    val monthlySpentCents: Long,
    val agreementVersion: String,
    val realNameMasked: String?,
    val identityNumberMasked: String?,
    val agePolicyRevision: Long = 0,
    val ageRules: ComplianceAgeRules = ComplianceAgeRules(),
) {
    /**
     * PENDING and UNVERIFIED both read as false.
     */
    val verified: Boolean get() = identityStatus == ComplianceIdentityStatus.VERIFIED
}

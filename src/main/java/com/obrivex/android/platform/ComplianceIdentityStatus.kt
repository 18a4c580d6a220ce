/*
 * Identity verification states. ComplianceStatus.verified is true only for VERIFIED.
 */
package com.obrivex.android.platform

enum class ComplianceIdentityStatus { UNVERIFIED, PENDING, VERIFIED }

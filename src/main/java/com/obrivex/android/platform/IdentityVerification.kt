/*
 * Holds masked identity-verification details, all defaulting to empty; verified is true only for
 * status APPROVED or VERIFIED, in any letter case.
 */
package com.obrivex.android.platform

data class IdentityVerification(
    val id: String = "",
    val realNameMasked: String = "",
    val idNumberMasked: String = "",
    val status: String = "",
    val provider: String = "",
    val submittedAt: String = "",
    val reviewedAt: String = "",
    val rejectReason: String = "",
) {
    val verified: Boolean
        get() = status.equals("APPROVED", ignoreCase = true) ||
            status.equals("VERIFIED", ignoreCase = true)
}

/*
 * Holds age thresholds with defaults; construction throws unless every age is 1–100, paidFromAge <
 * higherPaymentAge < minorAgeLimit, and guardianConsentBelowAge ≤ guardianMinimumAge.
 */
package com.obrivex.android.platform

data class ComplianceAgeRules(
    val minorAgeLimit: Int = 18,
    val guardianConsentBelowAge: Int = 14,
    val guardianMinimumAge: Int = 18,
    val paidFromAge: Int = 8,
    val higherPaymentAge: Int = 16
) {
    init {
        require(listOf(minorAgeLimit, guardianConsentBelowAge, guardianMinimumAge,
            paidFromAge, higherPaymentAge).all { it in 1..100 } &&
            paidFromAge < higherPaymentAge && higherPaymentAge < minorAgeLimit &&
            guardianConsentBelowAge <= guardianMinimumAge)
    }
}

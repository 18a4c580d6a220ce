/*
 * Reports whether legal terms are accepted, with the required and still-missing documents.
 */
package com.obrivex.android.platform

data class LegalConsentStatus(
    val accepted: Boolean,
    val required: List<PublicLegalDocument>,
    val missing: List<PublicLegalDocument>,
)

/*
 * Holds the identity and agreement details a user submits and builds the JSON request body from
 * them. Names are trimmed and identity numbers are trimmed and uppercased. Guardian fields are
 * added only when non-null.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

class ComplianceIdentityInput(
    val legalName: String,
    val identityNumber: String,
    val agreementAccepted: Boolean,
    val agreementVersion: String,
    val guardianConsent: Boolean,
    val guardianName: String? = null,
    val guardianIdentityNumber: String? = null
) {
    /**
     * Keeps personal details out of logs and string output.
     */
    override fun toString(): String = "ComplianceIdentityInput([redacted])"

    internal fun body(): JsonValue = JsonValue.obj(buildMap {
        put("legalName", JsonValue.str(legalName.trim()))
        put("identityNumber", JsonValue.str(identityNumber.trim().uppercase()))
        put("agreementAccepted", JsonValue.bool(agreementAccepted))
        put("agreementVersion", JsonValue.str(agreementVersion))
        put("guardianConsent", JsonValue.bool(guardianConsent))
        guardianName?.let { put("guardianName", JsonValue.str(it.trim())) }
        guardianIdentityNumber?.let { put("guardianIdentityNumber", JsonValue.str(it.trim().uppercase())) }
    })
}

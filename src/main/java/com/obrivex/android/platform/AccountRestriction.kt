/*
 * Describes an account suspension: id, reason, optional expiry and optional appeal token.
 */
package com.obrivex.android.platform

class AccountRestriction(
    val suspensionId: String,
    val reason: String,
    val expiresAt: String?,
    val appealToken: String?,
)

/*
 * Compliance gate screen state; gateRequired combines login, check progress and status.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.ComplianceStatus

data class ComplianceUiState(
    val authenticated: Boolean = false,
    val status: ComplianceStatus? = null,
    val checking: Boolean = false,
    val submitting: Boolean = false,
    val error: String? = null,
    val verificationRequested: Boolean = false,
) {
    /**
     * False while checking or when status is null; needs an explicit verified == false.
     */
    val gateRequired: Boolean
        get() = authenticated && !checking && status?.verified == false
}

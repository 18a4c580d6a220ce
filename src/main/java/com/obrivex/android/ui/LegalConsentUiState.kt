/*
 * Immutable consent state that defaults to accepted and idle, with no missing documents and no
 * error.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.PublicLegalDocument

internal data class LegalConsentUiState(
    val accepted: Boolean = true,
    val checking: Boolean = false,
    val submitting: Boolean = false,
    val missing: List<PublicLegalDocument> = emptyList(),
    val error: String? = null,
)

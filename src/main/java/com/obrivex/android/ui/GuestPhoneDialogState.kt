/*
 * Immutable values for a phone and SMS-code dialog, with a default for every field.
 */
package com.obrivex.android.ui

/**
 * Calling GuestPhoneDialogState() with no arguments gives empty strings, false flags, zero
 * countdown and null outcomeState.
 */
data class GuestPhoneDialogState(
    val phone: String = "",
    val code: String = "",
    val smsSent: Boolean = false,
    val countdown: Int = 0,
    val busy: Boolean = false,
    val outcomeState: String? = null,
    val acknowledged: Boolean = false,
    val uncertain: Boolean = false,
    val error: String = "",
    val developmentCode: String = "",
)

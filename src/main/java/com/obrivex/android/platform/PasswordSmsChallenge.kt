/*
 * Holds an SMS challenge's request id, masked phone, expiry and an optional development code.
 */
package com.obrivex.android.platform

data class PasswordSmsChallenge(
    val requestId: String,
    val maskedPhone: String,
    val expiresAt: String,
    val developmentCode: String = "",
)

/*
 * Holds the credential, user id, tokens and expiry times of a signed-in session, and overrides
 * toString so that printing or logging an instance shows no secret.
 */
package com.obrivex.android.platform

data class PlatformAuthInfo(
    val clientCredential: String,
    val clientCredentialId: Long = 0,
    val userId: String,
    val loggedInAt: Long,
    val refreshToken: String = "",
    val expiresAtEpochMillis: Long = 0L,
    val rememberedLoginToken: String? = null,
    val rememberedLoginExpiresAtMillis: Long = 0L,
    val accountKind: String? = null,
    val guestRecoveryToken: String? = null,
    val guestRecoveryExpiresAtMillis: Long = 0L,
) {
    override fun toString(): String = "PlatformAuthInfo[credentials=redacted]"
}

/*
 * Reports whether the password was updated, how many sessions were revoked, and whether to
 * reauthenticate.
 */
package com.obrivex.android.platform

data class PasswordChangeResult(
    val updated: Boolean,
    val sessionsRevoked: Int,
    val reauthenticationRequired: Boolean,
)

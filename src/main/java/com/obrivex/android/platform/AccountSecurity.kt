/*
 * Account security summary: masked phone, password state, optional identity check and moderation
 * mode, all with defaults.
 */
package com.obrivex.android.platform

data class AccountSecurity(
    val maskedPhone: String = "",
    val hasPassword: Boolean = false,
    val passwordUpdatedAt: String = "",
    val identity: IdentityVerification? = null,
    val moderationMode: String = "",
)

/*
 * Pairs a user id with a numeric revision for an account session.
 */
package com.obrivex.android.platform

data class AccountSessionIdentity(
    val userId: String,
    val revision: Long,
)

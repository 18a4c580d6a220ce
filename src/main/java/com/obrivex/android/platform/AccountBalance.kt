/*
 * Immutable snapshot of an account's balances, top-up and consumption totals, and membership
 * period.
 */
package com.obrivex.android.platform

data class AccountBalance(
    val availableTotal: Int,
    val mainBalance: Int,
    val voucherBalance: Int,
    val totalTopup: Int,
    val totalConsume: Int,
    val memberValid: Boolean,
    val memberStartAt: String,
    val memberExpireAt: String,
) {
    companion object {
        /**
         * Default with every amount zero, no membership and empty dates.
         */
        val zero = AccountBalance(0, 0, 0, 0, 0, false, "", "")
    }
}

/*
 * Illegal-state exception with a fixed message that carries the account's suspension details.
 */
package com.obrivex.android.platform

class AccountSuspendedFailure(
    val restriction: AccountRestriction,
) : IllegalStateException("账号已封禁，请查看原因并提交申诉")

/*
 * Renders the signed-in account's info rows from profile and security snapshots read out of the
 * two held states.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.obrivex.android.platform.AccountSecurity
import com.obrivex.android.platform.UserProfile

internal class AccountSecurityPageRows(
    private val profileState: State<UserProfile?>,
    private val securityState: State<AccountSecurity?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        InfoRow("状态", "已登录")
        accountSecurityPageProfile(profileState)?.let { profile ->
            InfoRow("昵称", profile.nickname.ifEmpty { profile.username })
            // A blank username shows a dash; otherwise one leading @ is stripped and then
            // re-added, so ann and @ann both read @ann.
            InfoRow("Wovoon 号", profile.username.takeIf { it.isNotBlank() }?.let { "@${it.removePrefix("@")}" } ?: "—")
        }
        // The phone number comes first from the security record's masked number, then from the
        // profile's phone, and otherwise reads as not bound.
        InfoRow("手机号", accountSecurityPageSecurity(securityState)?.maskedPhone?.takeIf { it.isNotBlank() }
            ?: accountSecurityPageProfile(profileState)?.phone?.takeIf { it.isNotBlank() }
            ?: "未绑定")
    }
}

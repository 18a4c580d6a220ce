/*
 * Renders the login-password section: whether a password exists, when it was last changed, and an
 * action that opens the password flow.
 */
package com.obrivex.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Password
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.obrivex.android.platform.AccountSecurity

internal class AccountSecurityPasswordRows(
    private val securityState: State<AccountSecurity?>,
    private val showPasswordState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        InfoRow("登录密码", if (accountSecurityPageSecurity(securityState)?.hasPassword == true) "已设置" else "尚未设置")
        accountSecurityPageSecurity(securityState)?.passwordUpdatedAt?.takeIf { it.isNotBlank() }?.let {
            // Replaces the T separator with a space and keeps the first 16 characters, which for
            // an ISO-style value is the date plus hours and minutes.
            InfoRow("最近修改", it.replace('T', ' ').take(16))
        }
        // Tapping sets the shared show-password state to true, and the label depends on
        // hasPassword.
        Item(
            Icons.Default.Password,
            if (accountSecurityPageSecurity(securityState)?.hasPassword == true) "修改密码" else "设置登录密码",
        ) { accountSecurityPageShowPassword(showPasswordState, true) }
    }
}

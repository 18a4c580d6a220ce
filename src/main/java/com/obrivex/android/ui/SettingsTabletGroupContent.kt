/*
 * Renders tablet settings rows that open the account and privacy pages by passing a string key to
 * onOpen, plus a logout row that appears only in compact landscape while logged in. The caller
 * owns navigation and logout; this class only maps clicks to those callbacks.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Logout
import androidx.compose.runtime.Composable

internal class SettingsTabletGroupContent(
    private val compactLandscape: Boolean,
    private val onOpen: (String) -> Unit,
    private val loggedIn: Boolean,
    private val onLogout: () -> Unit
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The key passed to onOpen identifies the page to open; the account and privacy rows use
        // fixed literal keys.
        SettingsTabletItem(icon = Icons.Default.AccountCircle, title = "\u8d26\u53f7\u4e0e\u5b89\u5168", subtitle = "\u767b\u5f55\u3001\u5bc6\u7801\u3001\u516c\u5f00\u8d44\u6599", compactLandscape = compactLandscape, onClick = {
            onOpen("account")
        })
        SettingsTabletItem(icon = Icons.Default.Lock, title = "\u9690\u79c1\u8bbe\u7f6e", subtitle = "\u4e92\u52a8\u4e0e\u8d44\u6599\u53ef\u89c1\u6027", compactLandscape = compactLandscape, onClick = {
            onOpen("privacy")
        })
        // In any other layout, or when logged out, no logout row is rendered here.
        if (compactLandscape && loggedIn) {
            // compactLandscape is written as true, which matches the field anyway because this
            // branch requires it.
            SettingsTabletItem(icon = Icons.Default.Logout, title = "\u9000\u51fa\u767b\u5f55", subtitle = "\u6e05\u9664\u672c\u673a\u767b\u5f55\u72b6\u6001", compactLandscape = true, onClick = {
                onLogout()
            })
        }
    }
}

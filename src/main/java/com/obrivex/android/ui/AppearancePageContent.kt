/*
 * Binds a view model and login flag so the appearance page can be called as a column-scoped
 * composable.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

private class AppearancePageContent(
    private val vm: AppViewModel,
    private val loggedIn: Boolean,
) {
    @Composable
    operator fun ColumnScope.invoke() { AppearancePage(vm, loggedIn) }
}

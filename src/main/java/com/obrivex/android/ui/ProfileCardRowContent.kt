/*
 * Binds one row value to a composable lambda, so invoking it renders that row.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable

private class ProfileCardRowContent(
    private val content: @Composable (Any?) -> Unit,
    private val row: Any?,
) {
    @Composable
    operator fun invoke() {
        content(row)
    }
}

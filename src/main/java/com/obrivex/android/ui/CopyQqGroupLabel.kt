/*
 * Composable button label that shows a fixed prefix followed by the given group number; the row
 * scope is not used.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CopyQqGroupLabel(
    private val number: String,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text("复制 QQ 群号：$number")
    }
}

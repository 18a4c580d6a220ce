/*
 * Wraps a filing string as composable RowScope content, so it can be passed where row content is
 * expected and drawn as small 12 sp text.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class AboutDialogFilingLabel(
    private val filing: String,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(filing, fontSize = 12.sp)
    }
}

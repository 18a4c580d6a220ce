/*
 * Shows the error message followed by a tap-to-retry suffix inside a button row; a null error is
 * rendered as the text null.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ProfileSocialRetryLabel(
    private val error: String?
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text("${error}，点此重试")
    }
}

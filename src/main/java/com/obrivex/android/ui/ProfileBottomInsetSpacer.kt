/*
 * Adds vertical space equal to the bottom inset plus 28dp; for example, a 48dp inset gives a 76dp
 * spacer.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
internal fun BottomSpacer(bottomInset: Dp) {
    Spacer(Modifier.height(bottomInset + 28.dp))
}

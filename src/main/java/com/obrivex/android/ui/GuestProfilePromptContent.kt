/*
 * Shows the guest profile prompt with fixed 16dp horizontal and 14dp vertical padding, passing
 * both callbacks through unchanged.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun SignInFooter(onRequestLogin: () -> Unit, onGoHome: () -> Unit) {
    ProfilePartGuestProfilePrompt(onRequestLogin, onGoHome, Modifier.padding(horizontal = 16.dp, vertical = 14.dp))
}

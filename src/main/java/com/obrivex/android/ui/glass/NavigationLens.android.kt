/*
 * Picks the full lens on Android 13 and later and the blur-only legacy lens otherwise, remembered
 * so recompositions reuse one instance.
 */
package com.obrivex.android.ui.glass

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberNavigationLens(): NavigationLens =
    remember {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AndroidNavigationLens()
        } else {
            LegacyNavigationLens()
        }
    }

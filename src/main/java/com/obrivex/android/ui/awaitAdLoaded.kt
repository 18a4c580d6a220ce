/*
 * Suspends until GroMoreAdState.loaded reads true, and returns at once if it already does.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

suspend fun awaitAdLoaded(): Boolean = snapshotFlow { GroMoreAdState.loaded }.first { it }

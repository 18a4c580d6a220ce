/*
 * Holds Compose-observable state for one entry, keyed by an immutable token; assigning any var
 * recomposes whatever reads it.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class RecommendationAdEntry(
    val token: String,
) {
    var afterWorkId by mutableStateOf<String?>(null)
    var countdown by mutableStateOf(AdVisibleCountdown())
    var dismissed by mutableStateOf(false)
}

/*
 * Tracks how many regions are held and bumps a revision on every begin, end or pulse, so observers
 * recompose; the held count never goes below zero.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue

class RecommendationOverlayInteractions {
    var revision by mutableLongStateOf(0L); private set
    var heldRegions by mutableIntStateOf(0); private set
    fun pulse() {
        revision += 1
    }

    fun begin() {
        heldRegions += 1; pulse()
    }

    fun end() {
        heldRegions = (heldRegions - 1).coerceAtLeast(0); pulse()
    }
}

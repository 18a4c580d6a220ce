/*
 * Wraps the overlay interactions' pulse call as a plain lambda.
 */
package com.obrivex.android.ui

private class PulseOverlayAction(
    private val interactions: RecommendationOverlayInteractions,
) : () -> Unit {
    override fun invoke() {
        interactions.pulse()
    }
}

/*
 * Function object that forwards each call to receiver.pulse().
 */
package com.obrivex.android.ui

private class RecommendationMediaPulseReference(
    private val receiver: RecommendationOverlayInteractions,
) : () -> Unit {
    override fun invoke() = receiver.pulse()
}

/*
 * Function object that forwards each Float it receives to receiver.updateRatio.
 */
package com.obrivex.android.ui

private class RecommendationMediaRatioReference(
    private val receiver: RecommendationVideoState,
) : (Float) -> Unit {
    override fun invoke(value: Float) = receiver.updateRatio(value)
}

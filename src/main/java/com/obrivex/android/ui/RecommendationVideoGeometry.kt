/*
 * Shares one video ratio cache and the rule for reserving header space.
 */
package com.obrivex.android.ui

val RecommendationVideoRatios: RecommendationVideoRatioCache = RecommendationVideoRatioCache()
/**
 * The header is dropped only when the video is centered and the ratio lies in (0, 1].
 */
fun recommendationReservesHeader(centeredFeedVideo: Boolean, ratio: Float): Boolean = !centeredFeedVideo || ratio.isInfinite() || ratio.isNaN() || ratio <= 0f || ratio > 1f

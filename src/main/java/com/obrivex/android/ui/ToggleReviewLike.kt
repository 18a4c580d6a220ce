/*
 * Flips a review's like by passing the opposite of the current liked state to toggleCommentLike.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.PlatformApi

internal suspend fun PlatformApi.toggleReviewLike(reviewId: String, liked: Boolean) =
    toggleCommentLike(reviewId, !liked)

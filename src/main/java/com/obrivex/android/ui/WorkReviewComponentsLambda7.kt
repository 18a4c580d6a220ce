/*
 * Holds the review, its replies, the preload flag and the nine callbacks of the review details
 * screen, along with two words of changed flags. This lets the screen be redrawn later with the
 * same inputs and no outside state.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composer
import com.obrivex.android.platform.AppReview

// Captures the review details screen arguments and hands them back to it together with the composer.
class `WorkReviewComponentsLambda7`(private val review: AppReview, private val replies: List<AppReview>, private val lazyListPreloadMore: Boolean, private val onBack: () -> Unit, private val onWorkReview: () -> Unit, private val onReplyReviewClick: (AppReview) -> Unit, private val onMachineSummary: () -> Unit, private val onPreloadMoreReplies: () -> Unit, private val onReplyToApplication: () -> Unit, private val onLikeReview: (String) -> Unit, private val onImageViewer: (AppReview) -> Unit, private val onFollowReviewAuthor: (AppReview) -> Unit, private val changedFlags: Int, private val changedFlags1: Int) : (Composer, Int) -> Unit {
    /**
     * Every captured field goes to restartWorkReviewDetailsScreen unchanged and in declaration
     * order, then changedFlags and changedFlags1, and then the composer and changed bits supplied
     * by the caller.
     */
    override fun invoke(composer: Composer, changed: Int) = restartWorkReviewDetailsScreen(review, replies, lazyListPreloadMore, onBack, onWorkReview, onReplyReviewClick, onMachineSummary, onPreloadMoreReplies, onReplyToApplication, onLikeReview, onImageViewer, onFollowReviewAuthor, changedFlags, changedFlags1, composer, changed)
}

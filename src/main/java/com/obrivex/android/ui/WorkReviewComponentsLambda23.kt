/*
 * Captures every argument of the author profile page: the content state, the view model, the
 * fallback listing, the optional profile override, the reviews, the loading, error, refresh and
 * pull-progress values, and the callbacks. Two flag words, changedFlags and changedFlags1, are
 * kept because the page has too many parameters for one Int of changed bits. Invoking the object
 * re-runs the page with exactly these values.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composer
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.AppReview
import com.obrivex.android.platform.UserSocialProfile

// Captures the author profile page arguments and hands them back to it together with the composer.
class `WorkReviewComponentsLambda23`(private val content: PublicAuthorContentState, private val viewModel: AppViewModel, private val appStateChanges: () -> Unit, private val fallbackApp: AppListing, private val profileOverride: UserSocialProfile?, private val authorReviews: List<AppReview>, private val showStateLoading: Boolean, private val errorMessage: String, private val refreshing: Boolean, private val canReview: Boolean, private val pullProgress: Float, private val onRefresh: () -> Unit, private val onFollow: () -> Unit, private val onMessage: () -> Unit, private val onShowEarlier: () -> Unit, private val onRefreshReviews: () -> Unit, private val onOpenReviews: (AppReview) -> Unit, private val changedFlags: Int, private val changedFlags1: Int) : (Composer, Int) -> Unit {
    /**
     * Arguments are forwarded in the order they were captured, with both stored flag words before
     * the composer and changed value given at call time. Reordering either list would send values
     * to the wrong parameters of restartHomeStoreAuthorProfilePage.
     */
    override fun invoke(composer: Composer, changed: Int) = restartHomeStoreAuthorProfilePage(content, viewModel, appStateChanges, fallbackApp, profileOverride, authorReviews, showStateLoading, errorMessage, refreshing, canReview, pullProgress, onRefresh, onFollow, onMessage, onShowEarlier, onRefreshReviews, onOpenReviews, changedFlags, changedFlags1, composer, changed)
}

/*
 * Asks the view model for the listing author's follow state only when the login state currently
 * reads true.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.State

import com.obrivex.android.platform.AppListing

private suspend fun AppViewModel.loadAuthorFollowIfLoggedIn(
    listing: AppListing,
    loggedIn: State<Boolean>
) {
    if (loggedIn.value) loadAuthorFollow(listing.authorId)
}

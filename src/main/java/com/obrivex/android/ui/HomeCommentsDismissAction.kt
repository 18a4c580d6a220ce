/*
 * Wraps dismissHomeComments in a lambda that captures both states, so callers can hand dismissal
 * over as a callback.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.AppListing

internal fun homeCommentsDismissAction(
    homeCommentListing: MutableState<AppListing?>,
    commentsFullscreen: MutableState<Boolean>
): () -> Unit = {
    dismissHomeComments(homeCommentListing, commentsFullscreen)
}

/*
 * Wraps the home-comment dismissal as a no-argument function object that forwards its two captured
 * states each time it is invoked.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

import com.obrivex.android.platform.AppListing

internal class DismissHomeCommentsFunction(
    private val homeCommentListing: MutableState<AppListing?>,
    private val commentsFullscreen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        dismissHomeComments(homeCommentListing, commentsFullscreen)
    }

}

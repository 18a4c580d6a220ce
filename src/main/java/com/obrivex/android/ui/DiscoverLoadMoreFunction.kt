/*
 * Wraps a feed controller as a no-argument callback that calls its loadMore.
 */
package com.obrivex.android.ui

/** Reference to [DiscoveryFeedController.loadMore]. */
private class DiscoverLoadMoreFunction(private val controller: DiscoveryFeedController) :
    () -> Unit {
    override fun invoke() {
        controller.loadMore()
    }
}

/*
 * Sends the visible listing's work id and author id to the view model together.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing

internal class SyncVisibleWorkAction(
    private val vm: AppViewModel,
    private val listing: AppListing
) {
    suspend operator fun invoke() {
        vm.syncVisibleWork(listing.id, listing.authorId)
    }
}

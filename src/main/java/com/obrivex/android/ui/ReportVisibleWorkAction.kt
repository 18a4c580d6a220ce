/*
 * Records a view of the listing's work through reportVisibleWorkView, but only when the view is
 * eligible.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing

internal class ReportVisibleWorkAction(
    private val viewEligible: Boolean,
    private val vm: AppViewModel,
    private val listing: AppListing
) {
    suspend operator fun invoke() {
        if (viewEligible) {
            reportVisibleWorkView { vm.recordWorkView(listing.id) }
        }
    }
}

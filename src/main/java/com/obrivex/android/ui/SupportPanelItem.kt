/*
 * Shows the work-profile support panel for one app listing inside a lazy list, followed by a 10dp
 * gap. It passes the listing's id and package formats, the availability, the loading flag and the
 * APK support result straight to `WorkPlaySupportPanel`. The open-source flag comes from the
 * loaded detail, and a retry reloads that detail through the view model.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.AppDetail
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.WorkAvailability

internal class SupportPanelItem(
    private val listing: AppListing,
    private val detail: AppDetail?,
    private val availability: WorkAvailability,
    private val loading: Boolean,
    private val vm: AppViewModel,
    private val bothActionsUnavailable: Boolean,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val currentAppId = listing.id
        val supportsApk = supportsWorkApkDownload()
        // The loaded detail only counts when it belongs to the listing shown here.
        val openSource = detail?.listing?.takeIf { it.id == listing.id }?.openSource
        WorkPlaySupportPanel(
            workId = currentAppId,
            availability = availability,
            isChecking = loading,
            playSupported = supportsApk,
            openSource = openSource,
            onRetry = remember(vm, listing) { { vm.loadListingDetail(listing.id) } },
            formats = listing.packageFormats,
        )
        Spacer(Modifier.height(10.dp))
    }
}

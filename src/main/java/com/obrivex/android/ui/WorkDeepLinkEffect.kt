package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.WorkDeepLink
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.filterNotNull

/**
 * A work link received by the activity (wovoon://app/<token>) is consumed here: the work is read
 * from the platform and handed to [onOpen]; a link that can't be read leaves the shell where it is.
 */
@Composable
internal fun WorkDeepLinkEffect(appVm: AppViewModel, onOpen: (AppListing) -> Unit) {
    val open by rememberUpdatedState(onOpen)
    // Not keyed on the link: consuming it clears the pending link, which must not cancel the read
    // that follows.
    LaunchedEffect(appVm) {
        WorkDeepLink.destination.filterNotNull().collect { link ->
            if (!WorkDeepLink.consume(link)) return@collect
            val listing: AppListing = try {
                appVm.notificationListing(link.slug)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                showToast("作品暂时无法打开")
                return@collect
            }
            open(listing)
        }
    }
}

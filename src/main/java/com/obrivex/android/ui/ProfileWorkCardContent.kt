package com.obrivex.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.obrivex.android.platform.AppListing

internal class ProfileWorkCardContent(
    private val onOpenWork: (AppListing) -> Unit,
) : (AppListing, Composer, Int) -> Unit {
    /**
     * This never checks composer.skipping, so the card is always called. Only the work's change
     * bits (0xe) are forwarded.
     */
    override fun invoke(work: AppListing, composer: Composer, changedBits: Int) {
        if (isTraceInProgress()) {
            traceEventStart(
                786480818,
                changedBits,
                -1,
                "com.obrivex.android.ui.ProfileScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ProfileScreen.kt:493)",
            )
        }
        ProfilePartProfileListingCard(
            work,
            onOpenWork,
            composer,
            changedBits and 0xe,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

}

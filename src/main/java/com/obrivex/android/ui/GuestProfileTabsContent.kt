package com.obrivex.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Tab bar for guests. It shows no counts, and tapping a tab asks for login instead of changing the
 * selection.
 */
internal class GuestProfileTabsContent(
    private val onRequestLogin: () -> Unit,
    private val selectedTabDelegate: MutableState<ProfilePartProfileTab>,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changedBits: Int) {
        if (changedBits and 0x3 == 0x2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -265882668,
                    changedBits,
                    -1,
                    "com.obrivex.android.ui.ProfileScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ProfileScreen.kt:449)",
                )
            }
            // The current tab is still read so the bar highlights it. This class never writes
            // selectedTabDelegate.
            val tab = selectedTabDelegate.value
            composer.startReplaceGroup(-1669432019)
            // onRequestLogin is the only value the lambda captures, so it is the only key for
            // rebuilding it.
            val invalid = composer.changed(onRequestLogin)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                // Guests are asked to log in instead of switching tabs.
                remembered = { _: ProfilePartProfileTab -> onRequestLogin() }
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val loginRequiredTab = remembered as (ProfilePartProfileTab) -> Unit
            composer.endReplaceGroup()
            ProfilePartProfileTabs(
                tab,
                null,
                null,
                null,
                null,
                null,
                loginRequiredTab,
                composer,
                224688,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

}

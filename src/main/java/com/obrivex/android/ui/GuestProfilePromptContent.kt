package com.obrivex.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shown to guests in place of profile content, with a login action and a way back home.
 */
internal class GuestProfilePromptContent(
    private val onRequestLogin: () -> Unit,
    private val onGoHome: () -> Unit,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changedBits: Int) {
        if (changedBits and 0x3 == 0x2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    686185483,
                    changedBits,
                    -1,
                    "com.obrivex.android.ui.ProfileScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ProfileScreen.kt:460)",
                )
            }
            // Both callbacks are passed straight through with no remembered wrapper. The prompt
            // gets 16.dp horizontal and 14.dp vertical padding.
            ProfilePartGuestProfilePrompt(
                onRequestLogin,
                onGoHome,
                Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                composer,
                384,
                0,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

}

package com.obrivex.android.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Trailing list item that keeps the last row clear of the bottom inset.
 */
internal class ProfileBottomInsetSpacer(
    private val bottomInset: Dp,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, composer: Composer, changedBits: Int) {
        if (changedBits and 0x11 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1568473931,
                    changedBits,
                    -1,
                    "com.obrivex.android.ui.ProfileScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ProfileScreen.kt:663)",
                )
            }
            // Adds 28.dp on top of the inset. For example, a 24.dp inset gives a 52.dp spacer.
            Spacer(Modifier.height(bottomInset + 28.dp), composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

}

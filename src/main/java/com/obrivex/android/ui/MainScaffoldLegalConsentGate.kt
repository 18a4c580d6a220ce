package com.obrivex.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Gate content that takes no parameters, so only a forced recomposition or disabled skipping
 * re-runs it.
 */
internal class MainScaffoldLegalConsentGate(val appVm: AppViewModel) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Low bits equal to 2 mean no forced recomposition, so the body may be skipped.
        if ((changed and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -64671680,
                    changed,
                    -1,
                    "com.obrivex.android.ui.MainScaffold.<anonymous>.<anonymous> (MainScaffold.kt:167)"
                )
            }
            LegalConsentGate(appVm, false, null, composer, 0, 6)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}

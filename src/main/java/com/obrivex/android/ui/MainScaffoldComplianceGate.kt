package com.obrivex.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class MainScaffoldComplianceGate(val appVm: AppViewModel) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        if ((changed and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1507845687,
                    changed,
                    -1,
                    "com.obrivex.android.ui.MainScaffold.<anonymous>.<anonymous> (MainScaffold.kt:174)"
                )
            }
            // The controller handed to ComplianceGate is read once here. The dismiss callback
            // reads appVm.compliance separately below.
            val compliance = appVm.compliance
            val appVm = appVm
            // Remember the logout callback for as long as the view model instance is the same
            composer.startReplaceGroup(730084178)
            // changedInstance compares by identity, so a new AppViewModel instance rebuilds the
            // callback even if it is equal.
            val invalid = composer.changedInstance(appVm)
            var value = composer.rememberedValue()
            // Empty means nothing has been remembered yet, as on first composition.
            if (invalid || value === Composer.Companion.Empty) {
                value = LogoutFunction(appVm)
                composer.updateRememberedValue(value)
            }
            // This unchecked cast holds because the slot only ever receives the LogoutFunction
            // written above.
            val logout = value as Function0<Unit>
            composer.endReplaceGroup()
            val compliance2 = appVm.compliance
            // Remember the dismiss callback for as long as the compliance controller is the same
            composer.startReplaceGroup(730084682)
            val invalid2 = composer.changedInstance(compliance2)
            var value2 = composer.rememberedValue()
            if (invalid2 || value2 === Composer.Companion.Empty) {
                value2 = ComplianceDismissVerificationFunction(compliance2)
                composer.updateRememberedValue(value2)
            }
            val dismissVerification = value2 as Function0<Unit>
            composer.endReplaceGroup()
            // ComplianceGate receives the same callback objects across recompositions while their
            // captured instances stay the same.
            ComplianceGate(compliance, logout, dismissVerification, composer, 0, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}

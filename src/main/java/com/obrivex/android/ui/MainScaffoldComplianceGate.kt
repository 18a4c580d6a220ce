package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** The shell's real-name / play-time gate (MainScaffold.kt:174). */
@Composable
internal fun MainScaffoldComplianceGate(appVm: AppViewModel) {
    // The controller handed to ComplianceGate is read once here.
    val compliance = appVm.compliance
    // The callbacks stay the same objects while the view model and the controller stay the same.
    val logout = remember(appVm) { LogoutFunction(appVm) }
    val dismissVerification = remember(compliance) { ComplianceDismissVerificationFunction(compliance) }
    ComplianceGate(compliance, logout, dismissVerification)
}

package com.obrivex.android.ui

import androidx.compose.runtime.Composable

/**
 * The shell's legal-consent gate (MainScaffold.kt:167): updated legal documents for the signed-in
 * account, with no pending login and the gate's own cancel action.
 */
@Composable
internal fun MainScaffoldLegalConsentGate(appVm: AppViewModel) {
    LegalConsentGate(appVm)
}

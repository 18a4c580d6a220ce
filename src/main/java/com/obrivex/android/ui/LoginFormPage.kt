/*
 * Derives guest-entry visibility, artwork visibility and a navigation depth from login-page flags;
 * the initial-password flag overrides all the others.
 */
package com.obrivex.android.ui

/**
 * Snapshot of which login page is shown, with its navigation depth.
 */
internal data class LoginFormPage(
    val choosingMethod: Boolean,
    val passwordFallback: Boolean,
    val registerMode: Boolean,
    val codeStep: Boolean,
    val captchaStep: Boolean,
    val needsInitialPassword: Boolean,
) {
    val showGuestEntry: Boolean get() = choosingMethod && !needsInitialPassword
    val showArtwork: Boolean get() = showGuestEntry || (!needsInitialPassword && !passwordFallback)
    val depth: Int
        get() = when {
            // Checked first, so depth is 4 even when choosingMethod or codeStep is also set.
            needsInitialPassword -> 4
            choosingMethod -> 0
            codeStep -> 3
            captchaStep || passwordFallback || registerMode -> 2
            else -> 1
        }
}

/*
 * Callback object whose invoke calls dismissVerification on the held compliance controller.
 */
package com.obrivex.android.ui

internal class DismissVerificationFunction(val compliance: ComplianceController) : Function0<Unit> {
    override fun invoke() {
        compliance.dismissVerification()
    }
}

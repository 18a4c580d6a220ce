/*
 * Zero-argument callback that forwards each call to the compliance controller's
 * dismissVerification.
 */
package com.obrivex.android.ui

internal class ComplianceDismissVerificationFunction(val compliance: ComplianceController) : Function0<Unit> {
    override fun invoke() {
        compliance.dismissVerification()
    }
}

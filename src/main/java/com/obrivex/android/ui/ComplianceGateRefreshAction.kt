/*
 * Adapts controller.refresh() into a () -> Unit click handler; each invocation triggers one
 * refresh.
 */
package com.obrivex.android.ui

private class ComplianceGateRefreshAction(
    private val controller: ComplianceController,
) : () -> Unit {
    override fun invoke() {
        controller.refresh()
    }
}

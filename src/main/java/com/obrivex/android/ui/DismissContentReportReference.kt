/*
 * A function object that calls dismissContentReport on the held view model each time it is
 * invoked.
 */
package com.obrivex.android.ui

internal class DismissContentReportReference(private val appVm: AppViewModel) : () -> Unit {
    override fun invoke() {
        appVm.dismissContentReport()
    }
}

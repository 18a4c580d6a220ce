/*
 * Wraps vm.refreshAccount as a plain callback that takes no arguments.
 */
package com.obrivex.android.ui

private class RefreshAccountAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() {
        vm.refreshAccount()
    }

}

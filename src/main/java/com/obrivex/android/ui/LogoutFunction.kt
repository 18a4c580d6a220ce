/*
 * Callback object whose invoke logs the user out through appVm.logout.
 */
package com.obrivex.android.ui

internal class LogoutFunction(val appVm: AppViewModel) : Function0<Unit> {
    override fun invoke() {
        appVm.logout()
    }
}

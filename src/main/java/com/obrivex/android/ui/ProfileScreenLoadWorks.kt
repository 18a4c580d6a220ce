/*
 * A no-argument callback that starts the view model's profile works load each time it is invoked.
 */
package com.obrivex.android.ui

private class ProfileScreenLoadWorks(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadProfileWorks()
    }
}

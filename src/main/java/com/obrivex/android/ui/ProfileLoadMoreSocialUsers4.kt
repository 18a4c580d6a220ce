/*
 * A no-argument callback that asks the view model to load more social users each time it runs.
 */
package com.obrivex.android.ui

private class ProfileLoadMoreSocialUsers4(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadMoreSocialUsers()
    }
}

/*
 * Turns AppViewModel.loadMoreCommunityComments into a no-argument function value for callback
 * parameters.
 */
package com.obrivex.android.ui

class LoadMoreCommunityCommentsFunction(
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.loadMoreCommunityComments()
    }
}

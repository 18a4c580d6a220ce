/*
 * Wraps AppViewModel.retryCommunityComments as a no-argument function value for use as a callback.
 */
package com.obrivex.android.ui

class RetryCommunityCommentsFunction(
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.retryCommunityComments()
    }
}

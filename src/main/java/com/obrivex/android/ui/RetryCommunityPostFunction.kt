/*
 * Wraps AppViewModel.retryCommunityPost as a no-argument function value.
 */
package com.obrivex.android.ui

class RetryCommunityPostFunction(
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.retryCommunityPost()
    }
}

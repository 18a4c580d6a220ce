/*
 * Exposes AppViewModel.deleteCommunityPost as a function value, forwarding the string and the
 * result callback unchanged.
 */
package com.obrivex.android.ui

class DeleteCommunityPostFunction(
    private val vm: AppViewModel,
) : (String, (Boolean, String?) -> Unit) -> Unit {
    override fun invoke(p1: String, p2: (Boolean, String?) -> Unit) {
        vm.deleteCommunityPost(p1, p2)
    }
}

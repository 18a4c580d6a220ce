/*
 * Exposes AppViewModel.newCommunityRequestKey as a (String) -> String function, returning its
 * result unchanged.
 */
package com.obrivex.android.ui

class NewCommunityRequestKeyFunction(
    private val vm: AppViewModel,
) : (String) -> String {
    override fun invoke(p1: String): String = vm.newCommunityRequestKey(p1)
}

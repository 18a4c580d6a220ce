/*
 * Wraps AppViewModel.deleteCommunityComment as a three-argument function value, passing both
 * strings and the callback through unchanged and in order.
 */
package com.obrivex.android.ui

class DeleteCommunityCommentFunction(
    private val vm: AppViewModel,
) : (String, String, (Boolean, String?) -> Unit) -> Unit {
    override fun invoke(p1: String, p2: String, p3: (Boolean, String?) -> Unit) {
        vm.deleteCommunityComment(
            p1,
            p2,
            p3,
        )
    }
}

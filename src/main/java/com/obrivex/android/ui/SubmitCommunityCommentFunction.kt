/*
 * Adapts AppViewModel.submitCommunityComment to a five-argument function type and forwards all
 * arguments in order. The arguments are three strings with the third nullable, then a string, then
 * a callback taking a nullable CommunitySubmission and a nullable String.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CommunitySubmission

class SubmitCommunityCommentFunction(
    private val vm: AppViewModel,
) : (String, String, String?, String, (CommunitySubmission?, String?) -> Unit) -> Unit {
    override fun invoke(
        p1: String,
        p2: String,
        p3: String?,
        p4: String,
        p5: (CommunitySubmission?, String?) -> Unit,
    ) {
        vm.submitCommunityComment(
            p1,
            p2,
            p3,
            p4,
            p5,
        )
    }
}

package com.obrivex.android.ui

import com.obrivex.android.platform.CommunityPost
import com.obrivex.android.platform.CommunityPostPayload
import com.obrivex.android.platform.CommunitySubmission
import com.obrivex.android.platform.WorkCommunity

/**
 * Community requests used by the composer; [live] binds them to an [AppViewModel].
 */
class ComposerRequests(
    val work: suspend (workId: String) -> WorkCommunity,
    val edit: suspend (postId: String, accountToken: String) -> CommunityPost,
    val mine: suspend () -> List<CommunityPost>,
    val save: suspend (payload: CommunityPostPayload, draft: Boolean, submissionId: String, idempotencyKey: String) -> CommunitySubmission,
    val refresh: () -> Unit,
) {
    companion object {
        /**
         * Each lambda reaches into vm only when invoked, so requests see the view model's state at
         * call time rather than when live ran. Only work is sent without requireLogin = true.
         */
        fun live(vm: AppViewModel): ComposerRequests = ComposerRequests(
            work = { id -> communityRead { vm.communityRequest { it.workCommunity(id) } } },
            edit = { id, account ->
                communityRead { vm.communityRequest(requireLogin = true) { it.editableCommunityPost(id, viewerId = account) } }
            },
            mine = { communityRead { vm.communityRequest(requireLogin = true) { it.myCommunityPosts() } } },
            save = { payload, draft, submissionId, key ->
                vm.communityRequest(requireLogin = true) {
                    // Save alone skips communityRead, unlike the three reads; submissionId and the
                    // idempotency key pass through unchanged.
                    it.saveCommunityPost(payload, draft = draft, id = submissionId, requestKey = key)
                }
            },
            refresh = { vm.refreshCommunity() },
        )
    }
}

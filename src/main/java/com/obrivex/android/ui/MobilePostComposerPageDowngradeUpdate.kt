/*
 * Turns an update post into a discussion when the loaded work community cannot take updates,
 * passing the new draft to change along with the view model, receipt, error and notice.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.CommunitySubmission
import com.obrivex.android.platform.WorkCommunity

internal class MobilePostComposerPageDowngradeUpdate(
    private val work: MutableState<WorkCommunity?>,
    private val draft: MutableState<MobilePostDraft>,
    private val vm: AppViewModel,
    private val receipt: MutableState<CommunitySubmission?>,
    private val error: MutableState<String>,
    private val notice: MutableState<String>,
) {
    operator fun invoke() {
        // Nothing happens until the work community has loaded.
        val community = work.value ?: return
        // Applies only to the draft's own app and only when its destination is not locked.
        if (community.id == draft.value.appId && !community.canPublishUpdate &&
            draft.value.postType == CommunityPostType.UPDATE && !draft.value.lockedDestination
        ) {
            change(vm, draft, receipt, error, notice, draft.value.copy(postType = CommunityPostType.DISCUSSION))
        }
    }
}

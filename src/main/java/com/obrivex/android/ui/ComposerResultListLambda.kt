/*
 * Holds everything the result list needs and, when invoked with a LazyListScope, passes all stored
 * values plus that scope to composerResultListContent and returns whatever that call returns.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyListScope
import com.obrivex.android.platform.CommunitySubmission
import com.obrivex.android.platform.WorkCommunity

// Captures the result page's arguments and fills its list.
internal class ComposerResultListLambda(
    val submission: CommunitySubmission,
    val message: Pair<String, String>,
    val draft: MobilePostDraft,
    val community: WorkCommunity?,
    val onPrimaryAction: () -> Unit,
    val onSecondaryAction: () -> Unit,
    val onDismiss: () -> Unit,
) : Function1<LazyListScope, Any?> {

    /**
     * The call is positional, so the order here must match composerResultListContent's parameters,
     * with the scope last.
     */
    override fun invoke(scope: LazyListScope): Any? {
        return composerResultListContent(submission, message, draft, community, onPrimaryAction, onSecondaryAction, onDismiss, scope)
    }
}

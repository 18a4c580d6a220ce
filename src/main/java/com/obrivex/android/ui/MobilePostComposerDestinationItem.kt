/*
 * Renders a lazy-list row naming where the draft will be posted. It shows the community icon, or
 * an empty string when none is loaded, and a detail line: an optional prefix (only when appId is
 * blank), the post-type label and a not-yet-submitted suffix.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obrivex.android.platform.WorkCommunity

@Composable
internal fun LazyItemScope.MobilePostComposerDestinationItem(
    name: String,
    workState: MutableState<WorkCommunity?>,
    draftState: MutableState<MobilePostDraft>,
) {
    ComposerDestination(
        name = name,
        icon = workState.value?.iconUrl.orEmpty(),
        detail = (if (draftState.value.appId.isBlank()) "丸家讨论 · " else "") + composerPostTypeLabel(draftState.value.postType, draftState.value, workState.value) + " · 尚未提交",
    )
}

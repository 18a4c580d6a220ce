package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.CommunityInteractionKind
import com.obrivex.android.platform.CommunityPost

import kotlinx.coroutines.CoroutineScope

/**
 * Returns the footer as a composable slot. Nothing is built until the caller invokes it.
 */
internal fun CommunityPostDetailFooter(
    openEditor: () -> Unit,
    commentDraft: WorkCommentDraft,
    post: CommunityPost,
    onToggleInteraction: (CommunityInteractionKind) -> Unit,
    detailScope: CoroutineScope,
    notificationListState: LazyListState,
): @Composable (() -> Unit) {
    return {
        // maxWidth is read inside the padding. A 432dp-wide footer leaves 400dp, which at
        // fontScale 1.15 counts as about 348dp, so the layout stacks.
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            val input = commentInput(openEditor, commentDraft)
            val actions = postActions(post, onToggleInteraction, detailScope, notificationListState)
            // Stack input and actions vertically when the font-scaled width is narrow
            if (maxWidth / LocalDensity.current.fontScale < 400.dp) {
                Column(Modifier.fillMaxWidth()) {
                    input(Modifier.fillMaxWidth())
                    actions(Modifier.fillMaxWidth())
                }
            } else {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The weight lets the input take whatever width is left after the actions are
                    // measured at their own size.
                    input(Modifier.weight(1f))
                    actions(Modifier)
                }
            }
        }
    }
}

/*
 * Lays out the recommendation comment panel as a column with a draggable header, a divider, the
 * comment list filling the middle, and the input area at the bottom. Drags on the header and on
 * the list both feed commentsLayout through dragBy and finishDrag, and the release velocity picks
 * between going fullscreen and dismissing. The author-only flag is one shared MutableState: the
 * header body receives the state itself, while the list reads only its current value. Replies
 * started from the list go into the same draft that the input area edits.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.CommentImageTransfer
import com.obrivex.android.platform.CommentMention
import com.obrivex.android.platform.WorkCommentOrder

/**
 * When commentsLayout is null, drags move nothing, but a release still runs the
 * fullscreen-or-dismiss choice on its velocity.
 */
@Composable
internal fun RecommendationCommentPanelContent(
    coversTop: Boolean,
    commentsLayout: RecommendationCommentsState?,
    fullscreen: Boolean,
    onToggleFullscreen: () -> Unit,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    onDismiss: () -> Unit,
    bullets: List<BulletComment>,
    viewerUserId: String,
    loading: Boolean,
    error: String?,
    hasMore: Boolean,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit,
    draft: WorkCommentDraft,
    loggedIn: Boolean,
    onRequestLogin: () -> Unit,
    onDelete: (BulletComment, (Boolean) -> Unit) -> Unit,
    onReport: (BulletComment) -> Unit,
    listState: LazyListState,
    order: WorkCommentOrder,
    onSend: (String, String, List<String>, List<String>, (Boolean, String?) -> Unit) -> Unit,
    searchMentions: suspend (String, Int) -> List<CommentMention>,
    uploadImage: suspend (CommentImageTransfer, (Int, String) -> Unit) -> String,
    total: Long,
    authorOnlyState: MutableState<Boolean>,
    listingTitle: String,
) {
    // Horizontal safe-drawing insets always apply. Status bar padding is added only when coversTop
    // is true, so a panel that reaches the top of the screen keeps its header below the status
    // bar.
    val modifier = Modifier.fillMaxSize()
        .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
        .let { if (coversTop) it.statusBarsPadding() else it }
    Column(
        modifier = modifier,
    ) {
        // Flinging the header up expands the panel to fullscreen, flinging it down dismisses it.
        val headerDragModifier = Modifier.fillMaxWidth().commentHeaderGesture(
            onDrag = { amount: Float -> commentsLayout?.dragBy(amount) ?: Unit },
            onRelease = { velocity: Float ->
                commentsLayout?.finishDrag()
                when {
                    // Velocity is negative for an upward fling because the y axis points down. The
                    // fullscreen check keeps an upward fling from toggling an already fullscreen
                    // panel back to its smaller size. At exactly 0f neither branch matches, and
                    // the panel only finishes the drag.
                    velocity < 0f && !fullscreen -> onToggleFullscreen()
                    // Any downward fling dismisses, even in fullscreen. The focus manager and
                    // keyboard are passed along with onDismiss as the hide action.
                    velocity > 0f -> dismissRecommendationCommentPanel(
                        focusManager = focusManager,
                        keyboard = keyboard,
                        hide = onDismiss,
                    )
                }
            },
        )
        // The gesture modifier comes before the 12dp padding, so the padded edges of the header
        // also respond to drags.
        BoxWithConstraints(modifier = headerDragModifier.padding(horizontal = 12.dp)) {
            RecommendationCommentPanelBody(
                fullscreen = fullscreen,
                onToggleFullscreen = onToggleFullscreen,
                focusManager = focusManager,
                keyboard = keyboard,
                onDismiss = onDismiss,
                total = total,
                authorOnly = authorOnlyState,
                listingTitle = listingTitle,
            )
        }
        HorizontalDivider(color = Color(0xFFE9ECF2))
        // Keying remember on draft, loggedIn and onRequestLogin keeps the reply lambda the same
        // object across recompositions. It is rebuilt when any of the three changes, so it never
        // keeps an old login state.
        val onReply = remember(draft, loggedIn, onRequestLogin) {
            { comment: BulletComment ->
                openWorkCommentReply(
                    draft = draft,
                    comment = comment,
                    loggedIn = loggedIn,
                    onRequestLogin = onRequestLogin,
                )
            }
        }
        // weight(1f) gives the list all the height left between the header and the input area. A
        // release here can only dismiss: an upward fling does not expand the panel as it does on
        // the header. As with the header, the gesture sits outside the padding, so the padded
        // border also takes drags.
        WorkCommentList(
            comments = bullets,
            authorOnly = authorOnlyState.value,
            viewerUserId = viewerUserId,
            loading = loading,
            error = error,
            hasMore = hasMore,
            onLoadMore = onLoadMore,
            onRetry = onRetry,
            onReply = onReply,
            onDelete = onDelete,
            onReport = onReport,
            modifier = Modifier.weight(1f).fillMaxWidth()
                .commentHeaderGesture(
                    onDrag = { amount: Float -> commentsLayout?.dragBy(amount) ?: Unit },
                    onRelease = { velocity: Float ->
                        commentsLayout?.finishDrag()
                        if (velocity > 0f) {
                            dismissRecommendationCommentPanel(
                                focusManager = focusManager,
                                keyboard = keyboard,
                                hide = onDismiss,
                            )
                        }
                    },
                    // The list only hands drags to the panel while it is scrolled to the top.
                    canStart = {
                        !listState.canScrollBackward
                    },
                )
                .padding(horizontal = 16.dp, vertical = 8.dp),
            listState = listState,
            order = order,
        )
        // The input area shares the draft with onReply, so a reply opened from the list is written
        // through this input area.
        WorkCommentInputArea(
            draft = draft,
            loggedIn = loggedIn,
            onRequestLogin = onRequestLogin,
            onSend = onSend,
            mention = searchMentions,
            uploadImage = uploadImage,
        )
    }
}

/*
 * Draws a full-size white comment panel for a listing. RecommendationCommentPanel gathers the
 * draft, the list scroll state, the author-only filter and the focus and keyboard handles, then
 * passes them with its callbacks to RecommendationCommentPanelContent. The header row puts the
 * title and comment tabs beside the fullscreen and close buttons. Both dismissal paths clear focus
 * and hide the keyboard before calling the caller's dismiss callback. FullscreenCornerIcon draws
 * the toggle's glyph as eight line segments scaled to its canvas, so it fits any size.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.CommentImageTransfer
import com.obrivex.android.platform.CommentMention
import com.obrivex.android.platform.WorkCommentOrder

/**
 * searchMentions and uploadImage default to lambdas that throw IllegalStateException, so mention
 * search and image upload fail when invoked unless the caller supplies them. total defaults to the
 * number of loaded bullets, so it counts only what has been fetched unless a count is passed.
 * title defaults to listingTitle.
 */
@Composable
fun RecommendationCommentPanel(
    listingTitle: String,
    bullets: List<BulletComment>,
    isLoading: Boolean,
    listingId: String?,
    currentTimeMs: Long,
    hasMore: Boolean,
    onLoadMore: () -> Unit,
    allowComments: Boolean,
    viewerUserId: String,
    onDismiss: () -> Unit,
    onSend: (
        content: String,
        bulletType: String,
        mentionUserIds: List<String>,
        imageObjectKeys: List<String>,
        callback: (Boolean, String) -> Unit,
    ) -> Unit,
    onDelete: (BulletComment, (Boolean) -> Unit) -> Unit,
    onReport: (BulletComment) -> Unit,
    onRetry: () -> Unit,
    onRequestLogin: () -> Unit,
    showHeader: Boolean,
    isFullscreen: Boolean,
    onToggleFullscreen: () -> Unit,
    title: String = listingTitle,
    order: WorkCommentOrder = WorkCommentOrder.MIXED,
    searchMentions: suspend (query: String, limit: Int) -> List<CommentMention> = { _, _ ->
        throw IllegalStateException("作者搜索不可用")
    },
    uploadImage: suspend (CommentImageTransfer, (Int, String) -> Unit) -> String = { _, _ ->
        throw IllegalStateException("图片上传不可用")
    },
    error: String? = null,
    total: Long = bullets.size.toLong(),
) {
    // The draft key joins title, viewer id and comment permission with colons, as in
    // "Title:u42:true", so a change to any of the three passes a different key.
    val draft = rememberWorkCommentDraft("$title:$viewerUserId:$allowComments")
    var showInput by rememberSaveable { mutableStateOf(false) }
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Read from a composition local and passed on as commentsLayout.
    val commentsState = LocalRecommendationComments.current
    val listState = rememberLazyListState()
    // Keyed on listingId, so opening another listing starts with the filter off. Being saveable,
    // the choice survives activity recreation. This same MutableState object is what the header
    // tabs read and write.
    val authorOnly = rememberSaveable(listingId) { mutableStateOf(false) }

    // Jump back to the top whenever the input toggles or the sort order changes.
    LaunchedEffect(showInput, order) {
        listState.scrollToItem(0)
    }

    // Uses the same order as dismissRecommendationCommentPanel. It is handed to the content as a
    // function reference, so every close goes through it.
    fun dismissPanel() {
        focusManager.clearFocus()
        keyboard?.hide()
        onDismiss()
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        shape = RoundedCornerShape(0.dp),
        color = Color.White,
    ) {
        // allowComments arrives as loggedIn, and the title parameter, not listingTitle, becomes
        // the header text. onSend is wrapped in a lambda that forwards all four values and relays
        // the (ok, message) result to the content's callback unchanged.
        RecommendationCommentPanelContent(
            // Fullscreen, the panel covers the top of the screen.
            coversTop = isFullscreen,
            fullscreen = isFullscreen,
            commentsLayout = commentsState,
            onToggleFullscreen = onToggleFullscreen,
            focusManager = focusManager,
            keyboard = keyboard,
            onDismiss = ::dismissPanel,
            bullets = bullets,
            viewerUserId = viewerUserId,
            loading = isLoading,
            error = error,
            hasMore = hasMore,
            onLoadMore = onLoadMore,
            onRetry = onRetry,
            draft = draft,
            loggedIn = allowComments,
            onRequestLogin = onRequestLogin,
            onDelete = onDelete,
            onReport = onReport,
            listState = listState,
            order = order,
            onSend = { content, bulletType, mentionUserIds, imageObjectKeys, callback ->
                onSend(content, bulletType, mentionUserIds, imageObjectKeys) { ok, message -> callback(ok, message) }
            },
            searchMentions = searchMentions,
            uploadImage = uploadImage,
            total = total,
            authorOnlyState = authorOnly,
            listingTitle = title,
        )
    }
}

/**
 * The panel's header: the work's title, the comment tabs (all with the total, or the author's only),
 * then the fullscreen toggle and close.
 */
@Composable
internal fun RecommendationCommentPanelBody(
    fullscreen: Boolean,
    onToggleFullscreen: () -> Unit,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    onDismiss: () -> Unit,
    total: Long,
    authorOnly: MutableState<Boolean>,
    listingTitle: String,
) {
    // The weighted column takes only the width left after the buttons, so a long title ellipsizes
    // on one line instead of pushing the buttons off the row.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(listingTitle, fontSize = 13.sp, color = Color(0xFF4D5562), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The tabs show authorOnly.value and write the chosen tab straight back into the
            // shared state, so the panel's filter follows the tab.
            WorkCommentTabs(total, authorOnly.value) { authorOnly.value = it }
        }
        // RecommendationCommentButtons returns a composable lambda, which the trailing () invokes
        // in place within this row.
        RecommendationCommentButtons(fullscreen, onToggleFullscreen, focusManager, keyboard, onDismiss)()
    }
}

/** Clears focus and hides the keyboard before the panel goes, so the IME does not outlive it. */
internal fun dismissRecommendationCommentPanel(focusManager: FocusManager, keyboard: SoftwareKeyboardController?, hide: () -> Unit) {
    focusManager.clearFocus()
    keyboard?.hide()
    hide()
}

/**
 * The 48dp surface gives a full touch target around a 24dp glyph. Because the glyph is drawn on a
 * Canvas, the semantics block supplies the accessibility label, switching with expanded. The click
 * handler is noRippleClickable.
 */
@Composable
internal fun HeaderFullscreenButton(
    expanded: Boolean,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .size(48.dp)
            .semantics {
                contentDescription = if (expanded) "退出评论全屏" else "全屏评论"
            }
            .noRippleClickable(onClick = onClick),
        shape = CircleShape,
        color = Color.Transparent,
        contentColor = Color(0xFF4D5562),
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            FullscreenCornerIcon(
                expanded = expanded,
                modifier = Modifier.size(24.dp),
            )
        }
    }
}

/**
 * This uses the same 48dp transparent circle as the fullscreen button, but with a 20dp vector icon
 * whose label comes from Icon's own contentDescription.
 */
@Composable
internal fun HeaderIconButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .size(48.dp)
            .noRippleClickable(onClick = onClick),
        shape = CircleShape,
        color = Color.Transparent,
        contentColor = Color(0xFF4D5562),
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

/**
 * Every coordinate is a fraction of the canvas, so the shape scales with the modifier's size.
 */
@Composable
fun FullscreenCornerIcon(
    expanded: Boolean,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        // The stroke is converted to pixels once per draw, so its width stays 2.1dp whatever the
        // canvas size.
        val stroke = 2.1.dp.toPx()
        val color = Color(0xFF4D5562)
        // This multiplies the fractions by the canvas dimensions. On a 24dp canvas, 0.22 lands at
        // about 5.3dp. Square caps extend each end by half the stroke, so the two arms of a corner
        // meet without a notch.
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) {
            drawLine(
                color = color,
                start = Offset(size.width * x1, size.height * y1),
                end = Offset(size.width * x2, size.height * y2),
                strokeWidth = stroke,
                cap = StrokeCap.Square,
            )
        }

        // When collapsed, four brackets sit with their elbows at the outer corners (0.22 and 0.78)
        // and arms 0.2 long running toward the centre.
        if (!expanded) {
            line(.22f, .42f, .22f, .22f); line(.22f, .22f, .42f, .22f)
            line(.58f, .22f, .78f, .22f); line(.78f, .22f, .78f, .42f)
            line(.22f, .58f, .22f, .78f); line(.22f, .78f, .42f, .78f)
            line(.58f, .78f, .78f, .78f); line(.78f, .78f, .78f, .58f)
        } else {
            // When expanded, the elbows move inward to 0.38 and 0.62 and the arms run outward
            // toward 0.18 and 0.82, turning the corners toward the centre.
            line(.18f, .38f, .38f, .38f); line(.38f, .18f, .38f, .38f)
            line(.62f, .18f, .62f, .38f); line(.62f, .38f, .82f, .38f)
            line(.18f, .62f, .38f, .62f); line(.38f, .62f, .38f, .82f)
            line(.62f, .62f, .82f, .62f); line(.62f, .62f, .62f, .82f)
        }
    }
}

/*
 * Renders the comment tabs in a lazy list item and decides whether they should be marked as the
 * notification comment target. The highlight flag comes from the focus, the loading state, this
 * listing's entry in commentPages and the loaded comments. It is then handed, with the focus
 * request, to notificationCommentTarget on the enclosing column.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.BulletCommentPage

@Composable
internal fun LazyItemScope.CommentTabsItem(
    focus: NotificationCommentFocus?,
    commentsLoading: Boolean,
    listing: AppListing,
    comments: List<BulletComment>,
    commentPages: State<Map<String, BulletCommentPage>>,
    authorOnly: MutableState<Boolean>
) {
    // The tabs become the notification target when the focused comment id is blank, or when
    // loading has finished, no further page remains and the comment is not in the loaded list.
    val shouldHighlightCommentTabs = focus != null && (
        focus.commentId.isBlank() || (
            !commentsLoading &&
                commentPages.value[listing.id].let { page -> page == null || !page.hasNextCommentPage() } &&
                comments.none { it.id == focus.commentId }
            )
        )
    // The target modifier sits on the whole column, so whatever notificationCommentTarget applies
    // covers both the tabs and the trailing spacer.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .notificationCommentTarget(
                shouldHighlightCommentTabs,
                focus?.request
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The change callback writes straight into authorOnly, so toggling the tab updates the
        // caller's shared state and recomposes this item with the new value.
        WorkCommentTabs(
            listing.commentCount,
            authorOnly.value,
            { authorOnly.value = it }
        )
        Spacer(Modifier.height(8.dp))
    }
}

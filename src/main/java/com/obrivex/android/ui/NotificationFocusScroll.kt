/*
 * Scrolls the notification list to the comment thread holding the focused comment, or requests
 * another page of comments when that comment is not loaded yet.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToNotificationFocus(
    focus: NotificationCommentFocus?,
    commentsLoading: Boolean,
    commentsLoadingMore: Boolean,
    commentContent: WorkCommentListContent,
    notificationListState: LazyListState,
    commentsHasMore: Boolean,
    commentsError: String?,
    onLoadMoreComments: () -> Unit,
) {
    // While a load is in flight nothing is searched or requested, so the call only takes effect
    // once it runs again after loading finishes.
    if (focus == null ||
        commentsLoading ||
        commentsLoadingMore
    ) {
        return
    }

    val roots =
        commentContent.threads
    // A thread matches on its root or any reply; for example, a reply inside the third thread
    // gives index 2, which scrolls to item 4.
    val threadIndex =
        roots.indexOfFirst { thread ->
            thread.root.id ==
                focus.commentId ||
                thread.replies.any { reply ->
                    reply.id ==
                        focus.commentId
                }
        }
    if (threadIndex >= 0) {
        // The list has two leading items before the comment threads.
        notificationListState.scrollToItem(
            threadIndex + 2,
        )
        return
    }

    // A blank id, no further pages, or a failed load stops the search without retrying.
    if (
        focus.commentId.isNotBlank() &&
        commentsHasMore &&
        commentsError == null
    ) {
        onLoadMoreComments()
    }
}

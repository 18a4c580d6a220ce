/*
 * Scrolls the work-detail list to a comment named by a notification, at most once per focus
 * request. It finds the thread whose root or a reply has the comment id. It scrolls only when that
 * thread is found, the id is blank, or comment loading has finished; otherwise it does nothing, so
 * a later call can retry.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.BulletCommentPage

internal suspend fun scrollToCommentFocus(
    notificationFocus: NotificationCommentFocus?,
    commentContent: WorkCommentListContent,
    commentsLoading: Boolean,
    commentsError: String?,
    listing: AppListing,
    mediaCount: Int,
    detailListState: LazyListState,
    focusedCommentRequest: MutableState<Long?>,
    commentPages: State<Map<String, BulletCommentPage>>,
) {
    val focus = notificationFocus ?: return
    if (focusedCommentRequest.value == focus.request) return
    val threadIndex = commentContent.threads.indexOfFirst { thread ->
        thread.root.id == focus.commentId ||
            thread.replies.any { reply -> reply.id == focus.commentId }
    }
    // A missing page entry gives null, not false, so comments count as finished only once this
    // listing has a page reporting no next page.
    val commentsReady = !commentsLoading &&
        commentsError == null &&
        commentPages.value[listing.id]?.hasNextCommentPage() == false
    if (threadIndex >= 0 || focus.commentId.isBlank() || commentsReady) {
        // Fixed header rows precede the comment threads; the media row adds one more when present.
        val mediaOffset = if (mediaCount > 0) 1 else 0
        val targetIndex = if (threadIndex >= 0) {
            // With media and thread 3 the index is 9 + 1 + 3 = 13.
            9 + mediaOffset + threadIndex
        } else {
            // An unfound or blank comment lands on a fixed index: 8 without media, 9 with it.
            7 + mediaOffset + 1
        }
        detailListState.scrollToItem(targetIndex)
        // Recording the request stops later calls for the same focus from scrolling again.
        focusedCommentRequest.value = focus.request
    }
}

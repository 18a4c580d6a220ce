/*
 * Draws the post detail body as one lazy list: the post itself, a comments header, then the
 * comment items. The constructor captures screen state and callbacks, and each invocation receives
 * the current comment content to render. The same LazyListState drives the list and the effect
 * that scrolls toward a notification's comment, so both act on one scroll position. The post and
 * header always come first, ahead of every comment item.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.CommunityPost
import com.obrivex.android.platform.CommunityPostType

/**
 * A composable function object. The constructor values stay fixed for this instance, while the
 * comment content can change with each call.
 */
internal class PostDetailCommentsContent(private val notificationFocus: NotificationCommentFocus?, private val commentsLoading: Boolean, private val commentsLoadingMore: Boolean, private val notificationListState: LazyListState, private val commentsHasMore: Boolean, private val commentsError: String?, private val onLoadMoreComments: () -> Unit, private val thisColumn: ColumnScope, private val post: CommunityPost, private val onCategoryClick: (String) -> Unit, private val onTagClick: (String) -> Unit, private val onCommunityClick: (String, CommunityPostType) -> Unit, private val postImages: List<String>, private val imageViewerStartIndex: MutableState<Int?>, private val authorOnly: MutableState<Boolean>) : @Composable (WorkCommentListContent) -> Unit {
    @Composable
    override fun invoke(commentContent: WorkCommentListContent) {
        // The effect restarts, cancelling the previous run, whenever the focus target, the thread
        // list or either loading flag changes. A change only to commentsHasMore or commentsError
        // does not relaunch it.
        LaunchedEffect(notificationFocus, commentContent.threads, commentsLoading, commentsLoadingMore) { scrollToNotificationFocus(notificationFocus, commentsLoading, commentsLoadingMore, commentContent, notificationListState, commentsHasMore, commentsError, onLoadMoreComments) }

        LazyColumn(
            modifier = with(thisColumn) {
                Modifier
                    .weight(1f)
                    .widthIn(max = 760.dp)
                    .fillMaxWidth()
                    .align(Alignment.CenterHorizontally)
            }.background(MaterialTheme.colorScheme.background),
            state = notificationListState,
            contentPadding = PaddingValues(top = 14.dp, bottom = 16.dp)
        ) {
            // Fixed keys keep item identity stable across recompositions. They must not clash with
            // any key used by the comment items, since Compose rejects duplicate keys.
            item(key = "detail_author") {
                CommunityPostDetailItem(
                    post = post,
                    onCategoryClick = onCategoryClick,
                    onTagClick = onTagClick,
                    onCommunityClick = onCommunityClick,
                    postImages = postImages,
                    imageViewerStartIndex = imageViewerStartIndex
                )
            }
            item(key = "detail_comments_header") {
                // The state holder itself is passed, not a snapshot of its value.
                PostDetailCommentsHeader(post, authorOnly)
            }
            // The comment items come after the two fixed items, so the first comment item sits at
            // index 2.
            workCommentItems(commentContent)
        }
    }
}

/*
 * Renders a work's comment threads followed by one status row that shows an error, a spinner, a
 * scroll hint, an empty message or a load/retry button. WorkCommentList refreshes a shared clock
 * every 30 seconds, waits for the verified-creator lookup to be ready, and only then groups
 * comments into threads with workCommentThreads. Paging works by watching whether the item keyed
 * "work-comment-status" is visible in the paging list, so any host list must keep that key, as
 * workCommentItems does. Output goes to a caller-supplied content block, to a LazyColumn when
 * listState is given, or else to a plain Column.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.WorkCommentOrder
import com.obrivex.android.platform.nowEpochMillis

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Adds the threads and the status row to a caller's lazy list, for use inside the custom content
 * block. Thread keys carry a "work-comment:" prefix, but the status key is left bare because the
 * paging effect in WorkCommentList matches exactly "work-comment-status".
 */
internal fun LazyListScope.workCommentItems(
    content: WorkCommentListContent,
) {
    items(
        items = content.threads,
        key = { thread -> "work-comment:${thread.root.id}" },
        contentType = { "work-comment" },
    ) { thread ->
        content.thread(thread)
        // This Spacer gives the gap that the LazyColumn path gets from Arrangement.spacedBy; the
        // status row gets no trailing spacer.
        Spacer(Modifier.height(WorkCommentThreadSpacing))
    }
    item(key = "work-comment-status") {
        content.status()
    }
}

@Composable
internal fun WorkCommentList(
    comments: List<BulletComment>,
    authorOnly: Boolean,
    viewerUserId: String,
    loading: Boolean,
    error: String?,
    hasMore: Boolean,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit,
    onReply: (BulletComment) -> Unit,
    onDelete: (BulletComment, (Boolean) -> Unit) -> Unit,
    onReport: (BulletComment) -> Unit,
    modifier: Modifier = Modifier,
    listState: LazyListState? = null,
    focus: NotificationCommentFocus? = null,
    content: (@Composable WorkCommentListContent.() -> Unit)? = null,
    pagingState: LazyListState? = listState,
    order: WorkCommentOrder = WorkCommentOrder.MIXED,
    header: (@Composable () -> Unit)? = null,
) {
    // Shared clock for every thread's timestamps. It starts at the current time and is reassigned
    // every 30 seconds while composed, so time-based labels can lag by up to 30 seconds.
    val commentNow by produceState(nowEpochMillis()) {
        while (true) {
            delay(30_000)
            value = nowEpochMillis()
        }
    }
    val creatorState = rememberVerifiedCommentCreators(comments)
    val verifiedCreators = creatorState.verified
    val commentsReady = creatorState.ready
    // Threads stay empty until the creator lookup reports ready, so no thread is shown before
    // verifiedCreators is known; the status row shows a spinner meanwhile.
    val threads = remember(comments, authorOnly, order, commentsReady) {
        if (commentsReady) workCommentThreads(comments, authorOnly, order) else emptyList()
    }
    // Lets the paging collector call the newest onLoadMore without restarting the effect when the
    // caller passes a new lambda.
    val currentLoadMore by rememberUpdatedState(onLoadMore)

    // The effect restarts whenever loading, comments, error or the filters change, and exits early
    // while a load runs, an error is shown or no pages remain. The snapshotFlow first emits the
    // current visibility, so if the status row is still on screen after a page arrives, another
    // load starts at once. For example, three short threads that leave the row visible keep
    // loading until it scrolls off or hasMore turns false. After that first emission, only a
    // change from hidden to visible triggers a load.
    LaunchedEffect(pagingState, comments, loading, hasMore, error, order, authorOnly, commentsReady) {
        if (!creatorState.ready) return@LaunchedEffect
        val hostState = pagingState ?: return@LaunchedEffect
        if (!hasMore || loading || error != null) return@LaunchedEffect
        snapshotFlow {
            hostState.layoutInfo.visibleItemsInfo.any { item ->
                item.key == "work-comment-status"
            }
        }
            .distinctUntilChanged()
            .collect { visible ->
                if (visible) currentLoadMore()
            }
    }
    // With authorOnly, a page can hold no author comments and yield zero threads. This requests
    // the next page directly and repeats each time comments change, until a thread appears,
    // hasMore is false or an error is set.
    LaunchedEffect(authorOnly, comments, loading, hasMore, error, commentsReady) {
        if (!creatorState.ready) return@LaunchedEffect
        if (authorOnly && threads.isEmpty() && hasMore && !loading && error == null) {
            onLoadMore()
        }
    }

    // The three render paths are tried in order: a custom block receives thread and status lambdas
    // that close over this call's state, then a LazyColumn when listState is non-null, then an
    // eager Column. Only the LazyColumn path uses header.
    content?.let { customContent ->
        WorkCommentListContent(
            threads = threads,
            thread = {
                thread(
                    thread = it,
                    viewerUserId = viewerUserId,
                    onReply = onReply,
                    onDelete = onDelete,
                    onReport = onReport,
                    focus = focus,
                    authorOnly = authorOnly,
                    verifiedCreators = verifiedCreators,
                    commentNow = commentNow,
                )
            },
            status = {
                status(
                    error = error,
                    creatorState = creatorState,
                    loading = loading,
                    hasMore = hasMore,
                    pagingState = pagingState,
                    onLoadMore = onLoadMore,
                    onRetry = onRetry,
                    threads = threads,
                    authorOnly = authorOnly,
                )
            },
        ).customContent()
    } ?: listState?.let { state ->
        LazyColumn(
            modifier = modifier,
            state = state,
            verticalArrangement = Arrangement.spacedBy(WorkCommentThreadSpacing),
        ) {
            // The header is a list item, so it scrolls with the threads and sits above them.
            header?.let { item(key = "work-comment-header") { it() } }
            // Keys here are raw root ids, unlike the prefixed keys used by workCommentItems.
            items(
                items = threads,
                key = { it.root.id },
            ) {
                thread(
                    thread = it,
                    viewerUserId = viewerUserId,
                    onReply = onReply,
                    onDelete = onDelete,
                    onReport = onReport,
                    focus = focus,
                    authorOnly = authorOnly,
                    verifiedCreators = verifiedCreators,
                    commentNow = commentNow,
                )
            }
            // This key must stay "work-comment-status", because the paging effect matches it to
            // detect that the end of the list is visible.
            item(key = "work-comment-status") {
                status(
                    error = error,
                    creatorState = creatorState,
                    loading = loading,
                    hasMore = hasMore,
                    pagingState = pagingState,
                    onLoadMore = onLoadMore,
                    onRetry = onRetry,
                    threads = threads,
                    authorOnly = authorOnly,
                )
            }
        }
    } ?: Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(WorkCommentThreadSpacing),
    ) {
        // Every thread is composed at once. Keying on the root id keeps each thread's remembered
        // state with its thread when threads are added, removed or reordered.
        threads.forEach {
            key(it.root.id) {
                thread(
                    thread = it,
                    viewerUserId = viewerUserId,
                    onReply = onReply,
                    onDelete = onDelete,
                    onReport = onReport,
                    focus = focus,
                    authorOnly = authorOnly,
                    verifiedCreators = verifiedCreators,
                    commentNow = commentNow,
                )
            }
        }
        // In this path pagingState is null unless the caller passed one explicitly, so status
        // falls through to an explicit load-more button while pages remain.
        status(
            error = error,
            creatorState = creatorState,
            loading = loading,
            hasMore = hasMore,
            pagingState = pagingState,
            onLoadMore = onLoadMore,
            onRetry = onRetry,
            threads = threads,
            authorOnly = authorOnly,
        )
    }
}

/**
 * Thin adapter that forwards to WorkCommentThreadView, renaming verifiedCreators to
 * verifiedCreatorIds and commentNow to nowMillis.
 */
@Composable
private fun thread(
    thread: WorkCommentThread,
    viewerUserId: String,
    onReply: (BulletComment) -> Unit,
    onDelete: (BulletComment, (Boolean) -> Unit) -> Unit,
    onReport: (BulletComment) -> Unit,
    focus: NotificationCommentFocus?,
    authorOnly: Boolean,
    verifiedCreators: Set<String>,
    commentNow: Long,
) {
    WorkCommentThreadView(
        thread = thread,
        viewerUserId = viewerUserId,
        onReply = onReply,
        onDelete = onDelete,
        onReport = onReport,
        focus = focus,
        authorOnly = authorOnly,
        verifiedCreatorIds = verifiedCreators,
        nowMillis = commentNow,
    )
}

/**
 * Picks one element by priority: creator-lookup failure first, then a spinner while loading or
 * awaiting creators, then a scroll hint or empty message, else a button. A caller error string is
 * shown above whichever element is picked.
 */
@Composable
private fun status(
    error: String?,
    creatorState: CommentCreatorState,
    loading: Boolean,
    hasMore: Boolean,
    pagingState: LazyListState?,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit,
    threads: List<WorkCommentThread>,
    authorOnly: Boolean,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (error != null) {
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
            )
        }
        when {
            creatorState.error -> {
                Text(
                    text = "评论暂时未能加载完成",
                    color = MaterialTheme.colorScheme.error,
                )
                // This button calls creatorState.retry, not onRetry.
                creatorState.retry.let { retry ->
                    TextButton(
                        onClick = retry,
                        shape = AppCorners.control,
                    ) {
                        Text("重新加载")
                    }
                }
            }
            loading || !creatorState.ready -> {
                CircularProgressIndicator(
                    modifier = Modifier
                        .padding(12.dp)
                        .size(24.dp),
                    strokeWidth = 2.dp,
                )
            }

            // Without a paging list there is no scroll trigger, so a button is shown instead
            error == null && (!hasMore || pagingState != null) -> {
                // With hasMore true, this branch is reached only when a paging list exists, and
                // the scroll effect loads once this row is visible. With no more pages and at
                // least one thread, nothing is drawn.
                if (hasMore) {
                    Text(
                        text = "继续下滑加载更多",
                        modifier = Modifier.padding(12.dp),
                    )
                } else if (threads.isEmpty()) {
                    // The empty message depends on whether only the author's comments are being
                    // shown.
                    Text(
                        text = if (authorOnly) "作者暂未留言" else "还没有公开评论，来抢沙发",
                        modifier = Modifier.padding(vertical = 18.dp),
                        color = MaterialTheme.colorScheme.secondary,
                    )
                }
            }

            else -> {
                // Traced cases: error set and hasMore true gives the reload label but calls
                // onLoadMore. Error set and hasMore false calls onRetry. No error, hasMore true
                // and no paging list shows the load-more label and calls onLoadMore.
                TextButton(
                    onClick = if (hasMore) onLoadMore else onRetry,
                    shape = AppCorners.control,
                ) {
                    Text(if (error != null) "重新加载评论" else "加载更多评论")
                }
            }
        }
    }
}

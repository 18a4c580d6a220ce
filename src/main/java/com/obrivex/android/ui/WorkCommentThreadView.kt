/*
 * Renders one comment thread as a root comment followed by an indented, collapsible list of
 * replies. It also provides the tab row that switches between all comments and author-only, and
 * the toggle that shows or hides replies. WorkCommentThreadView holds the expansion state and the
 * pending-deletion state, and draws every comment through WorkCommentItem, which decides
 * ownership, delete and report availability. A delete request first stores the comment and opens a
 * confirm dialog; only confirming calls the caller's onDelete, whose Boolean callback picks the
 * toast text. A notification focus that points at a reply forces the replies open.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.nowEpochMillis

val WorkCommentThreadSpacing = 8.dp

/**
 * onDelete receives the comment and a completion callback taking true on success. The nowMillis
 * default is evaluated on each call that omits it, so every recomposition from such a caller gets
 * a fresh time.
 */
@Composable
internal fun WorkCommentThreadView(
    thread: WorkCommentThread,
    viewerUserId: String,
    onReply: (BulletComment) -> Unit,
    onDelete: (BulletComment, (Boolean) -> Unit) -> Unit,
    onReport: (BulletComment) -> Unit,
    focus: NotificationCommentFocus? = null,
    initiallyExpanded: Boolean = false,
    verifiedCreatorIds: Set<String> = emptySet(),
    authorOnly: Boolean = false,
    nowMillis: Long = nowEpochMillis()
) {
    // Under the author-only filter a thread holds just the author's replies, shown open.
    val defaultExpanded = initiallyExpanded || authorOnly
    // Keyed on the root id and the default expansion, so the saved state resets when the row shows
    // another thread or the caller changes the default. It survives configuration changes and list
    // scrolling.
    val replyExpanded = rememberSaveable(thread.root.id, defaultExpanded) {
        mutableStateOf(defaultExpanded)
    }
    // Holds the comment awaiting confirmation; null means no dialog. It uses plain remember, so an
    // open dialog is dropped on configuration change.
    val pendingDeletion = remember { mutableStateOf<BulletComment?>(null) }

    // Expand the replies when the focused comment is one of them.
    LaunchedEffect(focus?.request, thread.replies) {
        // This only ever sets true, never collapses. Because the effect is keyed on focus.request,
        // a new request for the same reply re-expands a thread the user has collapsed.
        if (thread.replies.any { it.id == focus?.commentId }) replyExpanded.value = true
    }

    if (pendingDeletion.value != null) {
        // The target is captured before onConfirm clears the state, so the callback still deletes
        // the comment the dialog was opened for.
        val deleteTarget = pendingDeletion.value!!
        WorkCommentDeleteDialog(
            onDismiss = { pendingDeletion.value = null },
            onConfirm = {
                pendingDeletion.value = null
                onDelete(deleteTarget) { deleted ->
                    showToast(if (deleted) "已删除" else "删除失败，请稍后重试")
                }
            }
        )
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        // For the root, delete only records it as pending; the actual deletion waits for the
        // dialog.
        WorkCommentItem(
            comment = thread.root,
            viewerUserId = viewerUserId,
            focus = focus,
            onReply = onReply,
            onDelete = { pendingDeletion.value = thread.root },
            onReport = onReport,
            verifiedCreatorIds = verifiedCreatorIds,
            isReply = false,
            nowMillis = nowMillis
        )
        // A thread with no replies gets neither the indented column nor the toggle.
        if (thread.replies.isNotEmpty()) {
            // The toggle adds the same padding again inside this column, so it sits 56dp from the
            // thread's left edge, while replies sit at 28dp.
            val subcommentIndent = 28.dp
            Column(modifier = Modifier.padding(start = subcommentIndent)) {
                if (replyExpanded.value) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // key ties each reply's composition state to its id, so reordering or
                        // removing a reply does not shift state onto a neighbour.
                        thread.replies.forEach { reply ->
                            key(reply.id) {
                                WorkCommentItem(
                                    comment = reply,
                                    viewerUserId = viewerUserId,
                                    focus = focus,
                                    onReply = onReply,
                                    onDelete = { pendingDeletion.value = reply },
                                    onReport = onReport,
                                    verifiedCreatorIds = verifiedCreatorIds,
                                    isReply = true,
                                    nowMillis = nowMillis
                                )
                            }
                        }
                    }
                }
                // The toggle stays below the replies in both states, so the same control collapses
                // them.
                WorkReplyToggle(
                    count = thread.replies.size,
                    expanded = replyExpanded.value,
                    onToggle = { replyExpanded.value = !replyExpanded.value },
                    modifier = Modifier.padding(start = subcommentIndent)
                )
            }
        }
    }
}

/**
 * Wraps one comment row in the notification-focus target and works out which actions the row
 * offers.
 */
@Composable
private fun WorkCommentItem(
    comment: BulletComment,
    viewerUserId: String,
    focus: NotificationCommentFocus?,
    onReply: (BulletComment) -> Unit,
    onDelete: () -> Unit,
    onReport: (BulletComment) -> Unit,
    verifiedCreatorIds: Set<String>,
    isReply: Boolean,
    nowMillis: Long
) {
    // The viewer id must be non-blank, and both ids are trimmed, so viewer " u1" owns a comment by
    // "u1 ". A blank viewer id owns nothing, so it can neither delete nor be excluded from
    // reporting.
    val isOwnComment = viewerUserId.isNotBlank() && comment.userId.trim() == viewerUserId.trim()
    // Passes whether this exact comment is the focused one, along with the request token, to the
    // focus target.
    Box(
        modifier = Modifier.notificationCommentTarget(
            comment.id == focus?.commentId,
            focus?.request
        ),
        contentAlignment = Alignment.TopStart
    ) {
        // The report handler becomes null unless the comment belongs to someone else and its
        // moderationStatus is exactly "PUBLISHED". The verified check uses the untrimmed userId,
        // unlike the ownership check.
        WorkInlineCommentRow(
            item = comment,
            onReply = { onReply(comment) },
            onDelete = onDelete,
            canDelete = isOwnComment,
            onReport = {
                onReport(comment)
            }.takeIf { !isOwnComment && comment.moderationStatus == "PUBLISHED" },
            compact = isReply,
            creatorVerified = verifiedCreatorIds.contains(comment.userId),
            nowMillis = nowMillis
        )
    }
}

/**
 * The two buttons call back with false for all comments and true for author-only, even when that
 * tab is already selected. The selected tab gets onSurface and SemiBold, the other gets secondary
 * and Normal. Only the first label carries the count, through formatInteractionCount.
 */
@Composable
fun WorkCommentTabs(
    count: Long,
    authorOnly: Boolean,
    onAuthorOnlyChanged: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Zero horizontal content padding lines this label up with the left edge of the row.
        TextButton(
            onClick = { onAuthorOnlyChanged(false) },
            shape = AppCorners.control,
            colors = ButtonDefaults.textButtonColors(
                contentColor = if (authorOnly) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.onSurface
            ),
            contentPadding = PaddingValues(horizontal = 0.dp)
        ) {
            Text(
                text = "全部评论 ${formatInteractionCount(count)}",
                fontSize = 17.sp,
                fontWeight = if (authorOnly) FontWeight.Normal else FontWeight.SemiBold
            )
        }
        TextButton(
            onClick = { onAuthorOnlyChanged(true) },
            shape = AppCorners.control,
            colors = ButtonDefaults.textButtonColors(
                contentColor = if (authorOnly) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.secondary
            )
        ) {
            Text(
                text = "只看作者",
                fontSize = 15.sp,
                fontWeight = if (authorOnly) FontWeight.SemiBold else FontWeight.Normal
            )
        }
    }
}

/**
 * The whole row is clickable with a button role and is at least 24dp tall. Collapsed, the label
 * embeds count, e.g. 3 gives "展开3条回复"; expanded, the label is fixed and ignores count.
 */
@Composable
fun WorkReplyToggle(
    count: Int,
    expanded: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .heightIn(min = 24.dp)
            .clickable(role = Role.Button, onClick = onToggle)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Draws an 18dp by 1dp rule at 30% alpha as the leading mark.
        Box(modifier = Modifier.width(18.dp).height(1.dp).background(WorkCommentColors.action.copy(alpha = 0.3f)))
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = if (expanded) "收起" else "展开${count}条回复",
            fontSize = 13.sp,
            color = WorkCommentColors.action,
            lineHeight = 20.sp
        )
        Spacer(modifier = Modifier.width(2.dp))
        // contentDescription is null because the text beside the icon already carries the meaning.
        Icon(
            imageVector = if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = WorkCommentColors.action
        )
    }
}

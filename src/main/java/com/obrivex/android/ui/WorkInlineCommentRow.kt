/*
 * Renders a single comment as a row: avatar, a name line with badges, an optional reply-to prefix,
 * the body, images, and a footer with time, reply, like and a "more" menu. A long press anywhere
 * on the row and a tap on the "more" button both set the same remembered showActions flag, which
 * opens one dropdown holding copy, report and delete. A moderation status other than "PUBLISHED"
 * marks the comment pending: it shows a status label, disables and fades the reply action, and
 * hides the like action. Every action goes back to the caller through a callback, and the only
 * state this function holds itself is the menu flag.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.nowEpochMillis

/**
 * Callers control which actions appear. A null onReport hides the report item, and canDelete false
 * hides delete. The replies toggle appears only when onToggleReplies is non-null and replyCount >
 * 0. The nowMillis default is evaluated on each call, so passing one shared value keeps the time
 * labels of many rows consistent with each other.
 */
@Composable
fun WorkInlineCommentRow(
    item: BulletComment,
    onReply: () -> Unit,
    onDelete: () -> Unit,
    canDelete: Boolean,
    onReport: (() -> Unit)?,
    compact: Boolean = false,
    replyCount: Int = 0,
    repliesExpanded: Boolean = false,
    onToggleReplies: (() -> Unit)? = null,
    creatorVerified: Boolean = false,
    nowMillis: Long = nowEpochMillis()
) {
    val onAuthorOpen = LocalCommentAuthorOpen.current
    // The name falls back from nickname to username to "用户#" plus userId. For example, a blank
    // nickname and blank username with userId "42" gives "用户#42".
    val authorName = item.nickname.ifBlank { item.username.ifBlank { "用户#${item.userId}" } }
    // Only the exact string "PUBLISHED" counts as published; any other value is treated as
    // pending, including a blank or differently cased one.
    val isPending = item.moderationStatus != "PUBLISHED"
    // Keyed on item.id so that a row reused for another comment starts with its menu closed
    // instead of keeping the previous comment's open state.
    var showActions by remember(item.id) { mutableStateOf(false) }
    val clipboardManager = LocalClipboardManager.current
    // Compact mode shrinks the avatar from 48dp to 32dp and, below, the gap after it from 8dp to
    // 4dp.
    val avatarSize = if (compact) 32.dp else 48.dp

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .reliableLongPressAction(
                label = "评论操作",
                onLongPress = { showActions = true }
            ),
        verticalAlignment = Alignment.Top
    ) {
        // Clickable comes before padding, so the whole avatarSize box is tappable while the image
        // draws inside the padding. At 48dp that leaves 40dp each way, and at 32dp it leaves 24dp.
        // The click is disabled for a blank userId, so onAuthorOpen is never called with an empty
        // id.
        val avatarModifier = Modifier
            .size(avatarSize)
            .clickable(enabled = item.userId.isNotBlank()) { onAuthorOpen(item.userId) }
            .padding(start = 4.dp, top = 2.dp, end = 4.dp, bottom = 6.dp)
        // Only the network image is clipped to a circle; a blank URL uses the default avatar with
        // the same size and padding.
        if (item.avatarUrl.isNotBlank()) {
            AsyncImage(
                model = item.avatarUrl,
                contentDescription = authorName + " 的头像",
                modifier = avatarModifier.clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        } else {
            DefaultUserAvatar(
                modifier = avatarModifier,
                contentDescription = "$authorName 的默认头像"
            )
        }

        Spacer(Modifier.width(if (compact) 4.dp else 8.dp))

        // Weight 1f gives the text column all the width left after the avatar and the spacer.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            // The name and badges wrap onto new lines when they don't fit, and the name itself is
            // capped at two lines with an ellipsis.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    text = authorName,
                    color = if (creatorVerified) MaterialTheme.colorScheme.primary else WorkCommentColors.name,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 20.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                if (item.isAuthor) {
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = AppPalette.controlContainer
                    ) { AuthorBadge() }
                }
                // The label text comes from commentModerationLabel with the raw status, so it
                // appears for every non-published status.
                if (isPending) {
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = AppPalette.controlContainer
                    ) {
                        Text(
                            text = commentModerationLabel(item.moderationStatus),
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                            color = AppPalette.onControlContainer,
                            fontSize = 11.sp
                        )
                    }
                }
            }

            Spacer(Modifier.height(2.dp))

            // The prefix is built only for replies; the mention gets its own colour while the rest
            // uses the body colour.
            if (item.replyToNickname.isNotBlank()) {
                Text(
                    text = buildAnnotatedString {
                        append("回复 ")
                        withStyle(SpanStyle(color = WorkCommentColors.mention)) { append("@${item.replyToNickname}") }
                        append("：")
                    },
                    color = WorkCommentColors.body,
                    fontSize = 16.sp,
                    lineHeight = 24.sp
                )
            }

            // A blank body is skipped entirely, so an image-only comment shows just its images.
            // The pending flag and onReply are passed through to the text.
            if (item.content.isNotBlank()) {
                ExpandableCommentText(
                    content = item.content,
                    pending = isPending,
                    onReply = onReply
                )
            }

            CommentImages(item.images)

            // Setting the minimum interactive size to zero stops Material from enlarging the 28dp
            // icon button to its default touch target, which keeps the footer compact.
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Both footer texts align by baseline, so the 12sp time and the 13sp reply
                        // label share one text baseline despite their different sizes.
                        Text(
                            text = commentTimeLabel(item.createdAtRaw, item.createdAt, nowMillis),
                            modifier = Modifier.alignByBaseline(),
                            color = WorkCommentColors.metadata,
                            fontSize = 12.sp,
                            lineHeight = 18.sp
                        )
                        // For a pending comment the reply label still shows but cannot be clicked,
                        // and it is drawn at 38% alpha.
                        Text(
                            text = "回复",
                            modifier = Modifier
                                .alignByBaseline()
                                .clickable(
                                    enabled = !isPending,
                                    role = Role.Button,
                                    onClick = onReply
                                )
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                            color = WorkCommentColors.action.copy(alpha = if (isPending) 0.38f else 1f),
                            fontSize = 13.sp,
                            lineHeight = 18.sp
                        )
                    }
                    // The like action is left out for pending comments. Its 28dp box matches the
                    // height of the "more" button beside it.
                    if (!isPending) {
                        Box(modifier = Modifier.height(28.dp)) {
                            CommentLikeAction(
                                id = item.id,
                                liked = item.likedByMe,
                                count = item.likeCount
                            )
                        }
                    }
                    Box {
                        IconButton(
                            onClick = { showActions = true },
                            modifier = Modifier.size(28.dp)
                        ) {
                            WorkCommentGlyph(
                                kind = WorkCommentGlyphKind.More,
                                contentDescription = "评论操作"
                            )
                        }
                        // Every item sets showActions to false before running its action, so the
                        // menu closes whether the action succeeds or not.
                        DropdownMenu(
                            expanded = showActions,
                            onDismissRequest = { showActions = false }
                        ) {
                            DropdownMenuItem(
                                text = { Text("复制") },
                                onClick = {
                                    showActions = false
                                    clipboardManager.setText(AnnotatedString(item.content))
                                    showToast("已复制评论")
                                }
                            )
                            onReport?.let { report ->
                                DropdownMenuItem(
                                    text = { Text("举报") },
                                    onClick = {
                                        showActions = false
                                        report()
                                    }
                                )
                            }
                            if (canDelete) {
                                DropdownMenuItem(
                                    text = { Text("删除") },
                                    onClick = {
                                        showActions = false
                                        onDelete()
                                    }
                                )
                            }
                        }
                    }
                }
                // The toggle sits inside the zero minimum-size provider too, so it also keeps its
                // own size rather than the Material minimum.
                if (onToggleReplies != null && replyCount > 0) {
                    WorkReplyToggle(
                        count = replyCount,
                        expanded = repliesExpanded,
                        onToggle = onToggleReplies
                    )
                }
            }
        }
    }
}

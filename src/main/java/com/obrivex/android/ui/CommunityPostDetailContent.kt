/*
 * Builds the header and footer of a community post detail screen, plus the items of the post's
 * overflow menu. The header shows the back button, the author's avatar and name, a follow toggle
 * and a share count. Its "more" button opens a menu driven by MutableState flags that the caller
 * owns and passes in, so closing the menu, pending follows and delete confirmation stay visible
 * outside these functions. The footer pairs a comment input with post actions, in a row or stacked
 * depending on the available width scaled by font size.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalAbsoluteTonalElevation
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.CommunityPost
import com.obrivex.android.platform.UserSocialProfile
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.platform.LocalDensity
import com.obrivex.android.platform.CommunityInteractionKind
import kotlinx.coroutines.CoroutineScope

/**
 * Header row of the detail screen; it keeps no state of its own and reads or writes only the
 * hoisted MutableState parameters and the view model.
 */
@Composable
internal fun CommunityPostDetailContent(
    post: CommunityPost,
    authorFollow: UserSocialProfile?,
    viewerUserId: String,
    loggedIn: Boolean,
    postOwnedByViewer: Boolean,
    deletingPost: Boolean,
    vm: AppViewModel,
    followPending: MutableState<Boolean>,
    postMenuOpen: MutableState<Boolean>,
    postDeletionError: MutableState<String?>,
    confirmPostDeletion: MutableState<Boolean>,
    sharePost: () -> Unit,
    onClose: () -> Unit,
    onAuthorClick: ((String) -> Unit)?,
    onRequestLogin: () -> Unit,
    onEditPost: () -> Unit,
    onReportPost: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 7.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppBackButton(onClick = onClose)
        // The avatar becomes clickable only when onAuthorClick is non-null; otherwise a null
        // onClick is passed and the avatar shows no click behaviour.
        CommunityAvatar(post.author, Modifier.size(38.dp), onClick = onAuthorClick?.let { { it(post.author.id) } })
        Spacer(Modifier.width(10.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A blank nickname, whether empty or whitespace only, falls back to a fixed display
            // name so the row never renders an empty title.
            Text(
                post.author.nickname.ifBlank { "Example创作者" },
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The follow button is left out entirely on the viewer's own posts.
            if (!postOwnedByViewer) {
                // While a toggle request is in flight, the button stays disabled, so repeated taps
                // cannot send overlapping follow toggles.
                val followBtnEnabled = !followPending.value
                // A null authorFollow or a logged-out viewer renders the not-following colours,
                // even if the author is followed.
                val following = loggedIn && authorFollow != null && authorFollow.followingByMe
                TextButton(
                    onClick = {
                        when {
                            !loggedIn -> onRequestLogin()
                            // The follow status is not loaded yet, so this branch requests it and
                            // asks the user to retry instead of toggling blindly.
                            authorFollow == null -> {
                                vm.loadAuthorFollow(post.author.id)
                                showToast("正在确认关注状态，请稍后重试")
                            }
                            else -> {
                                // Pending is set before the request and cleared in the callback
                                // whatever the outcome, so the button re-enables after a failure
                                // too.
                                followPending.value = true
                                vm.toggleFeedAuthorFollow(post.author.id) { ok, _ ->
                                    followPending.value = false
                                    if (!ok) showToast("关注操作失败，请稍后重试")
                                }
                            }
                        }
                    },
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .heightIn(min = 36.dp),
                    enabled = followBtnEnabled,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.textButtonColors(
                        containerColor = FollowButtonColors.background(following),
                        contentColor = FollowButtonColors.content(following),
                    ),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 4.dp),
                ) {
                    FollowButtonLabel(loggedIn, authorFollow, followPending)
                }
            }
        }
        Spacer(Modifier.width(8.dp))
        Row(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .clickable(onClick = sharePost)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Icon(ShareIcons.Outline, "分享帖子", Modifier.size(24.dp))
            // A null shareCount shows a dash rather than zero, keeping "unknown" apart from "no
            // shares".
            Text(post.shareCount?.let { formatInteractionCount(it) } ?: "—", fontSize = 14.sp, maxLines = 1)
        }
        // The Box anchors the dropdown to the IconButton so the menu opens at the button's
        // position.
        Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
            IconButton(
                onClick = { postMenuOpen.value = true },
                content = { Icon(Icons.Filled.MoreHoriz, contentDescription = "更多操作") },
            )
            // CommunityPostMenuContent returns a composable lambda, and the trailing () invokes it
            // right away inside this Box.
            CommunityPostMenuContent(
                postMenuOpen, postOwnedByViewer, post, viewerUserId, onEditPost, deletingPost, postDeletionError,
                confirmPostDeletion, onReportPost,
            )()
        }
    }

}

/**
 * This returns a composable lambda instead of being composable itself, so the caller can hand it
 * over as a slot and it only runs when composed.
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
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            // Both input and actions are functions of a Modifier, so each layout branch below
            // decides their width.
            val input = commentInput(openEditor, commentDraft)
            val actions = postActions(post, onToggleInteraction, detailScope, notificationListState)
            // Stack input and actions vertically when the font-scaled width is narrow
            if (maxWidth / LocalDensity.current.fontScale < 400.dp) {
                // Worked example: 480dp wide at fontScale 1.3 gives about 369dp, under 400, so
                // this column is used; at fontScale 1.0 the same 480dp takes the row.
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
                    // The input takes all the width left over, while the actions keep their
                    // natural width.
                    input(Modifier.weight(1f))
                    actions(Modifier)
                }
            }
        }
    }
}

/** The post menu's items: edit and delete for who may, else report for a signed-in viewer. */
@Composable
internal fun PostMenuItems(
    postOwnedByViewer: Boolean,
    post: CommunityPost,
    viewerUserId: String?,
    postMenuOpen: MutableState<Boolean>,
    onEdit: () -> Unit,
    deletingPost: Boolean,
    postDeletionError: MutableState<String?>,
    confirmPostDeletion: MutableState<Boolean>,
    onReportPost: () -> Unit,
) {
    // Comparing with true treats a null server flag as no permission.
    val canEdit = post.serverPostViewerCanEdit == true
    val canDelete = post.serverPostViewerCanDelete == true
    if (canEdit || canDelete) {
        // Edit is shown, but disabled, when only delete is allowed; the click handler checks
        // canEdit again before calling onEdit.
        DropdownMenuItem(
            text = { Text("编辑") },
            enabled = canEdit,
            onClick = {
                postMenuOpen.value = false
                if (canEdit) {
                    onEdit()
                }
            },
        )
        // During a deletion the label changes but the item stays enabled; a tap then only closes
        // the menu and does not ask for confirmation again.
        DropdownMenuItem(
            text = { Text(if (deletingPost) "删除中…" else "删除") },
            enabled = canDelete,
            onClick = {
                postMenuOpen.value = false
                if (canDelete && !deletingPost) {
                    // Deletion is not started here: this flag only asks the holder of
                    // confirmPostDeletion to show a confirmation step.
                    confirmPostDeletion.value = true
                }
            },
        )
    } else if (!viewerUserId.isNullOrBlank()) {
        // Report appears only when the viewer has neither permission and has a non-blank user id;
        // an anonymous viewer without permissions gets no items at all.
        DropdownMenuItem(
            text = { Text("举报") },
            onClick = {
                postMenuOpen.value = false
                onReportPost()
            },
        )
    }
}

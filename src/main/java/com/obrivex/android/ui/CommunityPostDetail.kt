package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.CommunityInteractionKind
import com.obrivex.android.platform.ContentReportTarget
import com.obrivex.android.platform.ContentReportTargetType
import com.obrivex.android.platform.isSameCommunityUser

/**
 * The open community post over the feed (the post in vm.communitySelectedPost): its share in the
 * title bar, its body, like, report (the author's delete in its place), its comments with a
 * load-more, and the comment box. Deleting is offered on the viewer's own comments.
 */
@Composable
internal fun CommunityPostDetail(
    vm: AppViewModel,
    onClose: () -> Unit,
    onAuthorClick: (String) -> Unit,
    onRequestLogin: () -> Unit,
) {
    val post by vm.communitySelectedPost.collectAsState()
    val loading by vm.communityDetailLoading.collectAsState()
    val error by vm.communityDetailError.collectAsState()
    val comments by vm.communityComments.collectAsState()
    val commentsLoading by vm.communityCommentsLoading.collectAsState()
    val commentsError by vm.communityCommentsError.collectAsState()
    val commentsHasMore by vm.communityCommentsHasMore.collectAsState()
    val loggedIn by vm.loggedIn.collectAsState()
    var draft by remember(post?.id) { mutableStateOf("") }
    var sending by remember(post?.id) { mutableStateOf(false) }
    var requestKey by remember(post?.id) { mutableStateOf("") }
    val profile by vm.profile.collectAsState()
    val deletionBusy by vm.communityDeletionBusy.collectAsState()
    var confirmPostDeletion by remember(post?.id) { mutableStateOf(false) }
    post?.takeIf { confirmPostDeletion }?.let { current ->
        AlertDialog(
            onDismissRequest = { confirmPostDeletion = false },
            title = { Text("删除帖子") },
            text = { Text("删除后无法恢复，确定删除这篇帖子吗？") },
            confirmButton = {
                TextButton(onClick = {
                    confirmPostDeletion = false
                    vm.deleteCommunityPost(current.id) { ok, message -> if (!ok) showToast(message ?: "删除失败") }
                }) { Text("确定删除") }
            },
            dismissButton = { TextButton(onClick = { confirmPostDeletion = false }) { Text("取消") } },
        )
    }
    PlatformBackHandler(enabled = true, onBack = onClose)
    // The view is counted once per opened post; a refused count leaves the page as it is.
    LaunchedEffect(post?.id) {
        val id = post?.id ?: return@LaunchedEffect
        try {
            vm.recordCommunityView(id)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }
    Column(Modifier.fillMaxSize().background(AppPalette.surface)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            AppBackButton(onClick = onClose)
            Text(post?.title.orEmpty(), Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            post?.let { TextButton(onClick = rememberCommunityPostShare(it.id, it.title)) { Text("分享") } }
        }
        val current = post
        when {
            current == null && loading -> CircularProgressIndicator(Modifier.padding(24.dp).align(Alignment.CenterHorizontally))
            current == null -> Column(Modifier.padding(24.dp)) {
                Text(error ?: "帖子加载失败", color = AppPalette.textSecondary)
                TextButton(onClick = vm::retryCommunityPost) { Text("重试") }
            }
            else -> LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item(key = "post") {
                    Column(Modifier.padding(horizontal = 16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CommunityAvatar(current.author, Modifier.size(36.dp)) { onAuthorClick(current.author.id) }
                            Text(current.author.nickname, Modifier.padding(start = 8.dp).weight(1f))
                        }
                        Column(Modifier.padding(vertical = 12.dp)) { CommunityDocumentBody(current.content) }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton(onClick = {
                                if (!loggedIn) onRequestLogin() else vm.toggleCommunityPostInteraction(current.id, CommunityInteractionKind.LIKE)
                            }) { Text("${if (current.liked) "已赞" else "赞"} ${formatInteractionCount(current.likeCount)}") }
                            // The author deletes the post (after a confirmation); others report it.
                            if (loggedIn && isSameCommunityUser(profile?.id, current.author.id)) TextButton(
                                onClick = { confirmPostDeletion = true },
                                enabled = "post:${current.id}" !in deletionBusy,
                            ) { Text(if ("post:${current.id}" in deletionBusy) "删除中…" else "删除") }
                            else TextButton(onClick = {
                                val target = ContentReportTarget(ContentReportTargetType.COMMUNITY_POST, current.id, current.title)
                                if (!loggedIn || !vm.openContentReport(target)) onRequestLogin()
                            }) { Text("举报") }
                        }
                        HorizontalDivider(color = AppPalette.divider)
                        Text("评论 ${formatInteractionCount(current.commentCount)}", Modifier.padding(top = 8.dp), fontWeight = FontWeight.SemiBold)
                    }
                }
                items(comments, key = { it.id }) { comment ->
                    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
                        Text(comment.author.nickname, color = AppPalette.textSecondary, fontSize = 13.sp)
                        Text(comment.content, fontSize = 15.sp)
                        if (comment.mineDeletable) TextButton(onClick = {
                            vm.deleteCommunityComment(current.id, comment.id) { ok, message -> if (!ok) showToast(message ?: "删除失败") }
                        }) { Text("删除") }
                    }
                }
                item(key = "comments_end") {
                    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        when {
                            commentsLoading -> CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                            commentsError != null -> TextButton(onClick = vm::retryCommunityComments) { Text(commentsError ?: "") }
                            commentsHasMore -> TextButton(onClick = vm::loadMoreCommunityComments) { Text("加载更多评论") }
                            comments.isEmpty() -> Text("还没有评论", color = AppPalette.textSecondary)
                        }
                    }
                }
            }
        }
        if (current != null) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("说点什么…") },
                    enabled = !sending,
                )
                TextButton(
                    enabled = draft.isNotBlank() && !sending,
                    onClick = {
                        if (!loggedIn) return@TextButton onRequestLogin()
                        // One key per typed comment, so a resend after a failure is not posted twice.
                        if (requestKey.isEmpty()) requestKey = vm.newCommunityRequestKey("comment")
                        sending = true
                        vm.submitCommunityComment(current.id, draft.trim(), idempotencyKey = requestKey, onDone = { submission, message ->
                            sending = false
                            if (submission != null) {
                                draft = ""
                                requestKey = ""
                            } else {
                                showToast(message ?: "评论失败")
                            }
                        })
                    },
                ) { Text("发送") }
            }
        }
    }
}

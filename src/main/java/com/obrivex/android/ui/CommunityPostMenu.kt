/*
 * Shows a modal bottom sheet of actions for one community post: edit for the post's author, pin or
 * unpin when the viewer is allowed to, and report when the viewer isn't judged to be the post's
 * author. A launched effect loads the post's community to decide whether pinning is offered, and a
 * retry button re-runs that load by bumping a counter. The pin action runs its request on a scope
 * tied to this composable, and while it runs every action is disabled and the sheet can't be
 * closed. Choosing edit replaces the sheet with the post composer. Per-post state is keyed on the
 * post id and the account version, so switching post or account starts it fresh.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.platform.ContentReportTarget
import com.obrivex.android.platform.ContentReportTargetType
import com.obrivex.android.platform.isSameCommunityUser

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Both onChanged and onDismiss run, in that order, after a successful edit or pin, so the caller
 * sees the change before the sheet goes away.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommunityPostMenu(
    vm: AppViewModel,
    post: CommunityPostSummary,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
    onLogin: () -> Unit,
) {
    val profile by vm.profile.collectAsState()
    val loggedIn by vm.loggedIn.collectAsState()
    val accountVersion by vm.communityAccountVersion.collectAsState()
    val scope = rememberCoroutineScope()
    // Keying on post.id and accountVersion resets these flags to their defaults when either
    // changes, so a pin permission or error from another post or account is not carried over.
    var editing by remember(post.id, accountVersion) { mutableStateOf(false) }
    var mutating by remember(post.id, accountVersion) { mutableStateOf(false) }
    var error by remember(post.id, accountVersion) { mutableStateOf("") }
    var canPin by remember(post.id, accountVersion) { mutableStateOf(false) }
    var loadingPermission by remember(post.id, accountVersion) { mutableStateOf(false) }
    // Left unkeyed on purpose: it is a key of the effect below, so each increment from the retry
    // button restarts the permission load.
    var permissionAttempt by remember { mutableIntStateOf(0) }
    // A change to any key cancels the running load and starts a new one.
    LaunchedEffect(post.id, accountVersion, permissionAttempt) {
        // Logged out, or no appId to look up: nothing is loaded and canPin keeps its last value,
        // which is false after a key reset.
        if (!loggedIn || post.appId.isBlank()) return@LaunchedEffect
        loadingPermission = true
        error = ""
        try {
            val community = vm.communityRequest { it.workCommunity(post.appId) }
            // Pinning is offered only when isSameCommunityUser matches the current profile id to
            // the community's authorId.
            canPin = isSameCommunityUser(profile?.id, community.authorId)
        } catch (error: CancellationException) {
            throw error
        } catch (exception: Exception) {
            // This message is also what brings up the retry button below, since canPin is still
            // false here.
            error = exception.message ?: "管理权限加载失败"
        } finally {
            loadingPermission = false
        }
    }
    // While editing, the composer is shown instead of the sheet and the early return skips the
    // sheet entirely. Editing has no effect while the profile is null.
    if (editing && profile != null) {
        MobilePostComposer(
            vm,
            profile!!.id,
            post.appId,
            post.postType,
            {
                // Same refresh-then-close order as after a successful pin.
                onChanged()
                onDismiss()
            },
            post.id,
        )
        return
    }
    // With confirmValueChange returning false while mutating, swipes can't hide the sheet during a
    // pin request, and onDismissRequest is gated in the same way.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { !mutating },
    )
    ModalBottomSheet(
        onDismissRequest = { if (!mutating) onDismiss() },
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = Color.White,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
        ) {
            Text("帖子操作", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Text(
                post.title,
                modifier = Modifier.padding(top = 6.dp, bottom = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            HorizontalDivider(color = Color(0xFFEEEFF2))
            // Editing is offered only to a logged-in viewer whom isSameCommunityUser matches to
            // the post's author.
            if (loggedIn && isSameCommunityUser(profile?.id, post.author.id)) {
                PostMenuAction(
                    icon = Icons.Default.Edit,
                    label = "编辑帖子",
                    enabled = !mutating,
                    onClick = { editing = true },
                )
            }
            // Shown only while the permission load is running.
            if (loadingPermission) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            if (canPin) {
                PostMenuAction(
                    icon = Icons.Default.PushPin,
                    label = if (mutating) "处理中…" else if (post.pinned) "取消置顶" else "置顶帖子",
                    enabled = !mutating,
                    onClick = {
                        if (!mutating) {
                            // Set before launching, so the guard above and every enabled flag
                            // reject further taps until the finally block clears it.
                            mutating = true
                            error = ""
                            scope.launch {
                                try {
                                    // The request asks for the opposite of this captured value.
                                    // For example, wasPinned = false sends true, and a response of
                                    // false makes the check below throw.
                                    val wasPinned = post.pinned
                                    val pinned = vm.communityRequest(true) {
                                        it.pinCommunityPost(post.id, !wasPinned)
                                    }
                                    // The returned state must be the toggled one
                                    check(pinned != wasPinned) { "置顶结果未确认，请刷新重试" }
                                    // Reached only when the check passes. A failed check throws
                                    // IllegalStateException, whose message is shown below while
                                    // the sheet stays open.
                                    onChanged()
                                    onDismiss()
                                } catch (error: CancellationException) {
                                    // The scope comes from rememberCoroutineScope, so it is
                                    // cancelled when this composable leaves composition, and that
                                    // cancellation is not treated as a failure.
                                    throw error
                                } catch (exception: Exception) {
                                    error = exception.message ?: "置顶操作失败"
                                } finally {
                                    // Runs after success, failure or cancellation, so the sheet
                                    // can never be left unable to close.
                                    mutating = false
                                }
                            }
                        }
                    },
                )
            }
            // Whichever branch the click takes, the sheet closes afterwards.
            if (!isSameCommunityUser(profile?.id, post.author.id)) {
                PostMenuAction(
                    icon = Icons.Default.Flag,
                    label = "举报帖子",
                    enabled = !mutating,
                    onClick = {
                        // Falls back to login when the report screen can't be opened
                        if (!loggedIn) onLogin()
                        else if (!vm.openContentReport(ContentReportTarget(ContentReportTargetType.COMMUNITY_POST, post.id, post.title))) onLogin()
                        onDismiss()
                    },
                )
            }
            // Holds the error from either the permission load or the pin request, whichever failed
            // last.
            if (error.isNotBlank()) {
                Text(error, color = MaterialTheme.colorScheme.error)
                // Retry is offered only while pinning isn't allowed. Tapping it increments
                // permissionAttempt, which restarts the load, and the load clears the error when
                // it begins.
                if (!canPin) {
                    TextButton(onClick = { permissionAttempt += 1 }, shape = AppCorners.control) {
                        Text("重试")
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            // Disabled during a pin request, matching the other dismissal paths.
            FilledTonalButton(
                onClick = onDismiss,
                enabled = !mutating,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = Color(0xFFF3F4F6),
                    contentColor = Color(0xFF343A46),
                ),
            ) {
                Text("取消", fontSize = 16.sp, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Draws one full-width action row: a leading icon, a label, and a trailing chevron, at least 58dp
 * tall. Both icons pass a null content description, so the label is the only text describing the
 * row.
 */
@Composable
private fun PostMenuAction(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    TextButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 58.dp),
        shape = RoundedCornerShape(12.dp),
        contentPadding = PaddingValues(horizontal = 4.dp),
        colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFF262A32)),
    ) {
        Icon(icon, null, modifier = Modifier.size(23.dp))
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives the label all the width the icons leave, which pushes the chevron to
        // the row's end edge.
        Text(
            label,
            modifier = Modifier.weight(1f),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
        Icon(
            Icons.Default.ChevronRight,
            null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

package com.obrivex.android.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.CommunitySort
import com.obrivex.android.platform.WorkCommunity
import kotlinx.coroutines.CancellationException

/**
 * Header for one work's community: banner with follow and detail buttons, post-type tabs with
 * counts, sort menu and creator-only switch. It renders only after the feed loads, but the error
 * text and retry show either way.
 */
@Composable
fun WorkCommunityHeader(
    vm: AppViewModel,
    workId: String,
    type: CommunityPostType,
    loggedIn: Boolean,
    onLogin: () -> Unit,
    onOpenWork: (AppListing) -> Unit,
) {
    val accountVersion by vm.communityAccountVersion.collectAsState()
    val sort by vm.communitySort.collectAsState()
    val authorFilter by vm.communityAuthorFilter.collectAsState()
    var sortOpen by remember(workId) { mutableStateOf(false) }
    // Keyed on account and work so a switch never shows the previous feed. Reload is not a key, so
    // a retry keeps the current feed on screen while it refetches.
    var feed by remember(accountVersion, workId) { mutableStateOf<WorkCommunity?>(null) }
    // Reset with the feed so an image or error from another work or account is not carried over.
    var mainImageUrl by remember(workId, accountVersion) { mutableStateOf("") }
    var message by remember(workId, accountVersion) { mutableStateOf("") }
    // Counter whose only job is to be a key of both effects; bumping it reruns both loads.
    var reload by remember { mutableStateOf(0) }
    var followProcessing by remember { mutableStateOf(false) }
    // Keyed on work so a pending "loading" state does not stick to a newly shown work.
    var openingWorkDetail by remember(workId) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The image has its own effect so its failure cannot block or fail the feed load; the two
    // requests run independently.
    LaunchedEffect(workId, accountVersion, reload) {
        // Cleared before each request so a retry does not keep showing the previous image while it
        // loads.
        mainImageUrl = ""
        try {
            mainImageUrl = vm.communityRequest { api -> api.workMainImage(workId) }
        } catch (e: CancellationException) {
            // Rethrown so a load cancelled by a key change or leaving composition ends quietly
            // instead of landing in the error message below.
            throw e
        } catch (_: Exception) {
            // The background image is optional; failures leave it empty.
        }
    }
    LaunchedEffect(workId, accountVersion, reload) {
        try {
            feed = vm.communityRequest { api -> api.workCommunity(workId) }
            // The error is cleared only on success. A failed reload keeps the last feed and adds
            // the error under it.
            message = ""
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Fallback text for exceptions that carry no message.
            message = e.message ?: "作品社区加载失败"
        }
    }
    // Local copy of the delegated state, so the null check below smart-casts for the whole block.
    val current = feed
    Column(Modifier.fillMaxWidth()) {
        if (current != null) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 108.dp)
                    .clipToBounds(),
            ) {
                // A blank URL means not loaded yet or failed, so the banner shows only the
                // gradient.
                if (mainImageUrl.isNotBlank()) AsyncImage(
                    model = mainImageUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .matchParentSize()
                        .scale(1.08f)
                        .blur(5.dp, BlurredEdgeTreatment.Unbounded),
                    contentScale = ContentScale.Crop,
                )
                // White wash, most opaque on the left, where the icon and title sit, to keep text
                // readable over any image.
                Box(
                    Modifier
                        .matchParentSize()
                        .background(
                            Brush.horizontalGradient(
                                listOf(
                                    Color.White.copy(alpha = 0.88f),
                                    Color.White.copy(alpha = 0.72f),
                                    Color.White.copy(alpha = 0.40f),
                                ),
                            ),
                        ),
                )
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AsyncImage(
                        model = current.iconUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .size(80.dp)
                            .clip(RoundedCornerShape(16.dp)),
                        contentScale = ContentScale.Fit,
                    )
                    Column(Modifier.weight(1f).padding(start = 15.dp, end = 8.dp)) {
                        Text(
                            current.name,
                            color = Color(0xFF141923),
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 30.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "${formatInteractionCount(current.followerCount)}人关注",
                            color = Color(0xFF949494),
                            fontSize = 16.sp,
                        )
                    }
                    // Fixed width so both buttons line up regardless of label length. The follow
                    // label does not wrap inside it.
                    Column(
                        Modifier.width(112.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Disabled while a follow request runs so repeated taps cannot send
                        // overlapping requests. The callbacks write the result into this header's
                        // state.
                        Button(
                            onClick = {
                                followWork(
                                    loggedIn,
                                    onLogin,
                                    scope,
                                    vm,
                                    current,
                                    { feed = it },
                                    { message = it },
                                ) {
                                    followProcessing = it
                                }
                            },
                            enabled = !followProcessing,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 44.dp),
                            shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = FollowButtonColors.background(current.following),
                                contentColor = FollowButtonColors.content(current.following),
                                disabledContainerColor = AppPalette.divider,
                                disabledContentColor = Color.White,
                            ),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                        ) {
                            Text(
                                if (current.following) "已关注" else "+ 关注作品",
                                fontSize = 17.sp,
                                fontWeight = FontWeight.SemiBold,
                                softWrap = false,
                                maxLines = 1,
                            )
                        }
                        // Disabled while the detail is being fetched. The label switches to a
                        // loading text for that time.
                        Button(
                            onClick = {
                                openWorkDetail(
                                    scope = scope,
                                    setOpening = { openingWorkDetail = it },
                                    onOpenWork = onOpenWork,
                                    vm = vm,
                                    work = current,
                                    setMessage = { message = it },
                                )
                            },
                            enabled = !openingWorkDetail,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 44.dp),
                            shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = AppPalette.controlContainer,
                                contentColor = AppPalette.onControlContainer,
                            ),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                        ) {
                            Text(
                                if (openingWorkDetail) "加载中…" else "作品详情",
                                fontSize = 17.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFF3F3F5))
                    .selectableGroup()
                    .padding(3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Fixed tab order. A type missing from counts shows 0.
                listOf(
                    CommunityPostType.UPDATE,
                    CommunityPostType.GUIDE,
                    CommunityPostType.DISCUSSION,
                    CommunityPostType.SCORE,
                ).forEach { item ->
                    CommunityDestinationSegment(
                        "${item.label} ${formatInteractionCount(current.counts[item] ?: 0L)}",
                        null,
                        selected = type == item,
                        modifier = Modifier.weight(1f),
                        onClick = { vm.selectWorkCommunity(workId, item) },
                    )
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .heightIn(min = 60.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box {
                    TextButton(
                        onClick = { sortOpen = !sortOpen },
                        shape = AppCorners.control,
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = ConceptOrange,
                        ),
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        // The menu toggles from this button and closes on outside tap or on a
                        // choice.
                        sortLabelText(sort)
                    }
                    DropdownMenu(sortOpen, { sortOpen = false }) {
                        listOf(CommunitySort.LATEST, CommunitySort.HOT).forEach { option ->
                            DropdownMenuItem(
                                text = { sortItemText(option) },
                                onClick = {
                                    sortOpen = false
                                    vm.selectCommunitySort(option)
                                },
                                trailingIcon = { sortItemMark(option, sort) },
                            )
                        }
                    }
                }
                Spacer(Modifier.weight(1f))
                // Shown only when the work has an author id to filter by. The switch reads as on
                // only when the active filter is this work's author, so a filter for anyone else
                // shows as off.
                if (current.authorId.isNotBlank()) {
                    Box(
                        Modifier
                            .width(1.dp)
                            .height(18.dp)
                            .background(Color(0xFFDADADD)),
                    )
                    Spacer(Modifier.width(14.dp))
                    Text("仅看创作者", color = Color(0xFF747780), fontSize = 16.sp)
                    Spacer(Modifier.width(10.dp))
                    Switch(
                        checked = authorFilter == current.authorId,
                        onCheckedChange = { onAuthorFilterToggle(vm, current, it) },
                        modifier = Modifier.scale(0.85f),
                        thumbContent = {},
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            checkedTrackColor = ConceptOrange,
                            checkedBorderColor = Color.Transparent,
                            uncheckedThumbColor = Color.White,
                            uncheckedTrackColor = Color(0xFFE5E5E9),
                            uncheckedBorderColor = Color.Transparent,
                        ),
                    )
                }
            }
            // Hint appears only on the update tab, and only for users who cannot publish there.
            if (type == CommunityPostType.UPDATE && !current.canPublishUpdate) Text(
                "更新区由作品创作者发布",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
        // Shown even when no feed loaded, so a first-load failure still offers a retry.
        if (message.isNotBlank()) {
            Text(message, color = MaterialTheme.colorScheme.error)
            TextButton(onClick = { reload += 1 }, shape = AppCorners.control) {
                Text("重试")
            }
        }
    }
}

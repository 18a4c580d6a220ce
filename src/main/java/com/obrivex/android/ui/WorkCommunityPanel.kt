package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.obrivex.android.platform.WorkCommunity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.CommunitySort
import androidx.compose.foundation.Image
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import com.obrivex.android.resources.Res
import com.obrivex.android.resources.community_first_post
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.painterResource

// Full-width dialog for picking a work community; keeps the caller's density and a
// remembered directory state and hands them to the picker content.
@Composable
fun WorkCommunityPicker(
    vm: AppViewModel,
    allowExchange: Boolean = false,
    onChoose: (WorkCommunity) -> Unit,
    onClose: () -> Unit,
) {
    // Read before entering the dialog so the content lays out with the caller's density instead of
    // the dialog window's own.
    val density = LocalDensity.current
    // Held here rather than inside the dialog content, so it lives with the picker's composition.
    val state = remember { WorkCommunityDirectoryState() }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        CompositionLocalProvider(LocalDensity provides density) {
            WorkCommunityPickerContent(vm, state, allowExchange, onChoose, onClose)
        }
    }
}

class WorkCommunityDirectoryState(val covers: MutableMap<String, String>) {
    var query by mutableStateOf("")
    var values by mutableStateOf<List<WorkCommunity>>(emptyList())
    var page by mutableStateOf(0)
    var more by mutableStateOf(false)
    var following by mutableStateOf(false)
    var loadedKey by mutableStateOf<List<Any?>?>(null)
}

@Composable
fun WorkCommunityDirectory(
    model: AppViewModel,
    modifier: Modifier,
    blockedKeys: Set<String>,
    isDark: Boolean,
    onOpenWork: (WorkCommunity) -> Unit,
    keyId: Long = 0L,
    switchLabels: Pair<String, String> = "搜索" to "关注",
    emptyLabels: Pair<String, String> = "暂未找到智能体作品" to "暂无关注的智能体作品",
    fallbackToSearchWhenUnfollowed: Boolean = false,
    initialFollowing: Boolean = false,
    onFollowingChange: (Boolean) -> Unit = {},
    prefixContent: LazyListScope.() -> Unit = {}
) {
    val directoryState = remember {
        WorkCommunityDirectoryState(mutableStateMapOf()).also { it.following = initialFollowing }
    }
    val covers = directoryState.covers
    var input by remember { mutableStateOf("") }
    var query by directoryState::query
    var values by directoryState::values
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var page by directoryState::page
    var more by directoryState::more
    var following by directoryState::following
    val currentKeyId by rememberUpdatedState(keyId)
    var running by remember { mutableStateOf<Job?>(null) }
    // Bumped for every request so that responses of superseded requests are dropped.
    var generation by remember { mutableStateOf(0) }
    val requestScope = rememberCoroutineScope()
    // The list is cleared at once and any in-flight response is invalidated; the reload itself
    // comes from the LaunchedEffect keyed on following.
    fun changeFollowing(next: Boolean) {
        if (following == next) return
        following = next
        onFollowingChange(next)
        running?.cancel()
        generation += 1
        values = emptyList()
        page = 0
        more = false
        error = ""
    }
    fun load(append: Boolean) {
        // An append while a request runs is ignored; a fresh load instead cancels the running one
        // and takes over.
        if (append && loading) return
        running?.cancel()
        generation += 1
        val current = generation
        loading = true
        error = ""
        val next = if (append) page + 1 else 0
        // Captured before launching, using the latest keyId, so a late finish records the inputs
        // this request was made for.
        val requestKey = listOf(query, following, currentKeyId)
        running = requestScope.launch {
            try {
                val result = model.communityRequest(following) {
                    searchCommunities(query, following, next)
                }
                // A newer load or a following switch has started, so this page is dropped before
                // any cover requests are spent on it.
                if (current != generation) return@launch
                // Covers are resolved concurrently, four at a time.
                val loadedCovers = result.items
                    .chunked(4)
                    .flatMap { batch ->
                        batch.map { work ->
                            async {
                                // A failed detail lookup costs only this item's preview: it falls
                                // back to the list cover and the page still loads.
                                val resolved = try {
                                    model.communityRequest(false) { detailCommunity(work.id) }.previewUrl
                                } catch (error: CancellationException) {
                                    throw error
                                } catch (_: Exception) {
                                    null
                                }
                                work.id to (resolved ?: work.coverUrl)
                            }
                        }.awaitAll()
                    }
                // Checked again because cover resolution suspends, and the request may have been
                // superseded while it ran.
                if (current != generation) return@launch
                // Covers accumulate across loads and are never cleared here, so a cover resolved
                // once keeps being used for that id.
                directoryState.covers += loadedCovers
                val loadedValues = if (append) values + result.items else result.items
                // The first copy of an id is kept, so rows shifted in from a later page do not
                // repeat a card; this also keeps the row keys below unique.
                values = loadedValues.distinctBy { work -> work.id }
                page = next
                more = result.hasMore
                // This records which query, following and key produced the list; the empty state
                // shows its switches only when this matches the current inputs.
                directoryState.loadedKey = requestKey
                // Nothing is followed yet: switch over to the search list.
                if (
                    fallbackToSearchWhenUnfollowed &&
                    following &&
                    query.isBlank() &&
                    next == 0 &&
                    result.items.isEmpty() &&
                    !result.hasMore
                ) following = false
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                if (current == generation) error = exception.message ?: "加载失败，请重试"
            } finally {
                // Only the newest request clears the flag; a superseded one must not end the
                // spinner of the request that replaced it.
                if (current == generation) loading = false
            }
        }
    }
    fun searchCurrentQuery() {
        // An unchanged query would not restart the LaunchedEffect, so it reloads directly; a
        // changed query reloads through the effect.
        if (query == input) load(false) else {
            query = input
        }
    }
    // Requests run in requestScope rather than this effect's scope, so cancelling the effect does
    // not cancel them; the generation check drops their results instead.
    LaunchedEffect(query, following, keyId) { load(false) }
    Box(modifier) {
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            modifier = Modifier.fillMaxSize()
        ) {
            prefixContent()
            item {
                AdaptiveSearchBar(input, following, { input = it }, { changeFollowing(it) }, ::searchCurrentQuery, switchLabels.first, switchLabels.second)
            }
            if (error.isNotEmpty()) item {
                Text(
                    error,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.obrivexElevatedCard().padding(12.dp)
                )
            }
            if (values.isEmpty() && !loading) item {
                // Compares against keyId itself because it is read during composition, while the
                // loader reads the updated value.
                val showSwitches = query.isBlank() && directoryState.loadedKey == listOf(query, following, keyId)
                Column(
                    Modifier.fillMaxWidth().obrivexElevatedCard().padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    if (showSwitches) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            CommunitySwitch(switchLabels.first, !following, { changeFollowing(false) })
                            CommunitySwitch(switchLabels.second, following, { changeFollowing(true) })
                        }
                    }
                    Icon(Icons.Default.People, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(if (following) emptyLabels.second else emptyLabels.first)
                }
            }
            // Author ids are trimmed and lowercased before the blocked check; works with no author
            // id are never hidden.
            items(values.filterNot { it.authorAccountId?.trim()?.lowercase() in blockedKeys }.chunked(3), key = { row -> row.first().id }) { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    row.forEach { work ->
                        Box(Modifier.weight(1f)) {
                            WorkCommunityCoverCard(work, covers[work.id] ?: work.coverUrl) {
                                onOpenWork(work)
                            }
                        }
                    }
                    // Pads the last row so its cards keep a third of the width.
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            if (more) item {
                TextButton({ load(true) }, enabled = !loading, modifier = Modifier.fillMaxWidth()) {
                    Text(if (loading) "加载中…" else "加载更多")
                }
            }
        }
        // The centred spinner shows only for an empty list; while appending, the load-more button
        // shows the progress.
        ObrivexSpinner(loading && values.isEmpty(), Modifier.align(Alignment.Center).size(44.dp))
    }
}

@Composable
private fun WorkCommunityCoverCard(work: WorkCommunity, cover: String, onClick: () -> Unit) {
    // Reset when the cover changes, until the new image reports its size.
    var portrait by remember(cover) { mutableStateOf(false) }
    val plainDescription = remember(work.description) {
        // Whitespace runs are collapsed so the two-line preview is not broken by line breaks in
        // the description.
        documentText(readCommunityDocument(work.description)).replace("\\s+".toRegex(), " ").trim()
    }
    Surface(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, Color(0xFFE8E8EC))
    ) {
        BoxWithConstraints {
            val thumbnailWidth = maxWidth * 0.25f
            // With maxWidth 400dp the thumbnail is 100dp wide, 133dp tall for portrait or 56dp for
            // landscape; the row height is then coerced into 120..200dp, so landscape becomes
            // 120dp.
            val thumbnailHeight = if (portrait) thumbnailWidth * 4 / 3 else thumbnailWidth * 9 / 16
            Row(
                Modifier.height(thumbnailHeight.coerceIn(120.dp, 200.dp)).padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                AsyncImage(
                    model = cover,
                    contentDescription = null,
                    onSuccess = { state ->
                        val size = state.painter.intrinsicSize
                        portrait = size.width > 0f && size.height > 0f && size.height > size.width
                    },
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.width(thumbnailWidth).fillMaxHeight().clip(RoundedCornerShape(12.dp))
                )
                Column(
                    Modifier.weight(1f).fillMaxHeight(),
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(
                        work.title,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    if (plainDescription.isNotEmpty()) Text(
                        plainDescription,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        if (work.authorIsAgent == true) "智能体" else "创作者",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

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

// Empty-state card for the community list: offers clearing the filter when one is active,
// otherwise invites the user to publish the first post.
@Composable
fun WorkCommunityEmpty(filtered: Boolean, minHeight: Dp, onClear: () -> Unit, onCompose: () -> Unit) {
    // Content needs at least 441dp before the two text lines (224 image + 10 + 9 + 24 spacers + 52
    // button + 32 + 90 padding). minHeight only stretches the card beyond that and never shrinks
    // it.
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(min = minHeight).padding(horizontal = 20.dp).padding(top = 32.dp, bottom = 90.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null contentDescription makes the image decorative, so accessibility services skip it.
        Image(
            painter = painterResource(Res.drawable.community_first_post),
            contentDescription = null,
            modifier = Modifier.width(244.dp).height(224.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            text = if (filtered) "没有找到相关帖子" else "还没有公开帖子",
            color = Color(0xFF141923),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 29.sp,
        )
        Spacer(Modifier.height(9.dp))
        Text(
            text = if (filtered) "换个关键词或分类继续看看" else "分享你的第一个作品与创作故事",
            color = Color(0xFF777777),
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
            lineHeight = 24.sp,
        )
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = if (filtered) onClear else onCompose,
            modifier = Modifier.width(224.dp).heightIn(min = 52.dp),
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = ConceptOrange,
                contentColor = Color.White,
            ),
        ) {
            Text(
                text = if (filtered) "清除筛选" else "发布第一篇",
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

// Header click: without permission the fallback runs; otherwise the busy flag is raised
// and the submission runs in the given scope.
private fun onHeaderCommunityClick(fine: Boolean, onRegionSelect: () -> Unit, scope: CoroutineScope, submitting: MutableState<Boolean>, submit: suspend () -> Unit) {
    if (fine) {
        // The flag is set before the coroutine starts, so it is already true when the click
        // returns. This function never clears it.
        submitting.value = true; scope.launch { submit() }
    } else onRegionSelect()
}

private fun onHeaderPickClick(scope: CoroutineScope, picking: MutableState<Boolean>, pick: suspend () -> Unit) {
    // Same ordering as the submit path: picking is true before pick() starts and is not reset
    // here.
    picking.value = true; scope.launch { pick() }
}

private fun onHeaderAuthorToggle(model: AppViewModel, community: WorkCommunity, mine: Boolean) {
    // When mine is false, an empty id is passed instead of the community's authorId.
    model.selectCommunityAuthor(if (mine) community.authorId else "")
}

/*
 * Compose UI for browsing work communities and for the header of one work's community page. The
 * directory keeps its query, followed filter, loaded items, paging flags and scroll position in a
 * WorkCommunityDirectoryState. Two launched effects drive loading: one resets the list and fetches
 * the first page whenever the query, filter or account version changes, and one fetches later
 * pages when the two-column grid nears its end. The header fetches a community and its cover
 * through the view model, and writes sort, author filter and post-type choices back to it. Smaller
 * composables and private helpers render empty states and route clicks.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.WorkCommunity
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.filled.People
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.graphics.Brush
import coil3.compose.AsyncImage
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.CommunitySort
import androidx.compose.foundation.Image
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextAlign
import com.obrivex.android.resources.Res
import com.obrivex.android.resources.community_first_post
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.painterResource

/**
 * Searchable directory of work communities with an all/followed toggle. List data lives in state,
 * so a state object held by the caller keeps results and scroll position across recompositions;
 * loading and error are local to this call. request holds the running load job, and generation is
 * incremented on every reset; both are passed to loadWorkCommunityDirectory. When embedded is
 * true, the title row is dropped and the status-bar and IME padding are skipped, so a host screen
 * can place the directory inside its own layout.
 */
@Composable
internal fun WorkCommunityDirectory(
    vm: AppViewModel,
    state: WorkCommunityDirectoryState,
    modifier: Modifier = Modifier,
    bottomInset: Dp = 0.dp,
    allowExchange: Boolean = false,
    fallbackToSearchWhenUnfollowed: Boolean = false,
    embedded: Boolean = false,
    onChoose: (WorkCommunity?) -> Unit,
    onBack: () -> Unit
) {
    // True while a page is being fetched. The reset sets it before the debounce, so the paging
    // effect cannot start a load in that gap.
    val loading = remember { mutableStateOf(false) }
    // A blank value means there is no error. A non-blank value blocks automatic paging, which
    // keeps a failing page from being requested again on every scroll.
    val error = remember { mutableStateOf("") }
    val loggedIn = vm.loggedIn.collectAsState()
    val focusManager = LocalFocusManager.current
    // The account version is a key of both effects and part of loadedKey, so a change of account
    // is handled like a new query.
    val session = vm.communityAccountVersion.collectAsState()
    val scope = rememberCoroutineScope()
    // Job of the load in flight, kept so a reset can cancel it before a new load starts.
    val request = remember { mutableStateOf<Job?>(null) }
    val generation = remember { mutableStateOf(0) }

    // Compose cancels the running effect when any key changes, and that includes its 300 ms delay.
    // Example: typing "a" and then "b" within 300 ms cancels the run for "a" during its delay, so
    // only the run for "ab" reaches the loader.
    LaunchedEffect(
        state.query,
        state.following,
        session.value
    ) {
        // The followed filter is only available when signed in.
        if (!loggedIn.value && state.following) {
            // Changing following restarts this effect with following set to false, and that new
            // run performs the load. Returning here avoids a second load.
            state.following = false
            return@LaunchedEffect
        }
        // Nothing to reload when the list already matches the query, filter and account.
        if (
            state.loadedKey ==
            listOf(
                state.query,
                state.following,
                session.value
            )
        ) {
            // Values, paging flags and scroll position stay as they are.
            return@LaunchedEffect
        }
        // Reset order matters. The old job is cancelled so a late page for the previous key stops.
        // loadedKey is cleared so the paging effect stays idle until the new first page has been
        // recorded against the current key.
        request.value?.cancel()
        generation.value = generation.value + 1
        state.values = emptyList()
        state.more = false
        loading.value = true
        state.loadedKey = null
        // Jumps to the top before the new results arrive, so the new list is not shown at the old
        // scroll offset.
        state.listState.scrollToItem(0, 0)
        // Debounce typing in the search field.
        if (state.query.isNotBlank()) {
            delay(300)
        }
        // The last argument is false here and true in the paging effect below. Both calls share
        // the same loading, request, generation and error holders.
        loadWorkCommunityDirectory(
            scope, loading, request, generation, error, state, state, state,
            session, vm, state, fallbackToSearchWhenUnfollowed, state, state, false
        )
    }
    // The derived state is recomputed from layout info and values, but readers only see changes to
    // the Boolean. With 20 values, the threshold is 17, so it becomes true once index 17 is
    // visible. With 2 values, the threshold is coerced to 0, so any visible item counts. An empty
    // list is never near the end. The status footer has index values.size, so seeing it also
    // counts as near the end.
    val nearEnd = remember(state) {
        derivedStateOf {
            val lastVisibleIndex = state.listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            state.values.isNotEmpty() && lastVisibleIndex >= (state.values.size - 3).coerceAtLeast(0)
        }
    }
    // Loads the next page once the list is scrolled close to its end.
    LaunchedEffect(
        nearEnd.value,
        loading.value,
        state.more,
        state.page,
        error.value,
        state.query,
        state.following,
        session.value
    ) {
        // The loadedKey check ensures the first page for the current query, filter and account has
        // finished. Because loading is a key, this effect runs again when a page completes. A
        // short list keeps loading until more is false or the end is no longer visible.
        if (
            nearEnd.value &&
            !loading.value &&
            state.more &&
            error.value.isBlank() &&
            state.loadedKey ==
            listOf(
                state.query,
                state.following,
                session.value
            )
        ) {
            loadWorkCommunityDirectory(
                scope, loading, request, generation, error, state, state, state, session,
                vm, state, fallbackToSearchWhenUnfollowed, state, state, true
            )
        }
    }
    Surface(
        modifier = modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        // Status-bar and IME padding apply only when not embedded. bottomInset is applied inside
        // the surface, so the background still fills the space behind it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .then(if (embedded) Modifier else Modifier.statusBarsPadding().imePadding())
                .padding(bottom = bottomInset)
                .padding(horizontal = 16.dp, vertical = 0.dp)
        ) {
            if (!embedded) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AppBackButton(onBack, contentDescription = "返回社区")
                    Text("作品社区", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 21.sp)
                }
            }
            // The clear button is shown only while there is a query. Clearing it changes the query
            // key, which reloads the unfiltered list through the first effect.
            val clearButton: (@Composable () -> Unit)? =
                if (state.query.isNotEmpty()) {
                    {
                        IconButton(onClick = { state.query = "" }) {
                            Icon(Icons.Rounded.Close, contentDescription = null)
                        }
                    }
                } else {
                    null
                }
            // Input is capped at 100 characters, so a pasted 150-character string keeps only its
            // first 100. The search key only clears focus; loading is driven by the query effect.
            TextField(
                value = state.query,
                onValueChange = { state.query = it.take(100) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = 12.dp),
                textStyle = TextStyle(fontSize = 16.sp, lineHeight = 22.sp),
                placeholder = { Text("搜索作品社区") },
                leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
                trailingIcon = clearButton,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
                singleLine = true,
                shape = RoundedCornerShape(18.dp),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = AppPalette.textPrimary,
                    unfocusedTextColor = AppPalette.textPrimary,
                    focusedContainerColor = Color(0xFFF3F3F5),
                    unfocusedContainerColor = Color(0xFFF3F3F5),
                    cursorColor = conceptOrange,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    focusedLeadingIconColor = conceptOrange,
                    unfocusedLeadingIconColor = Color(0xFF85858A),
                    focusedPlaceholderColor = Color(0xFF85858A),
                    unfocusedPlaceholderColor = Color(0xFF85858A)
                )
            )
            // Two-option segmented control. Picking an option changes following, which the first
            // effect turns into a reload.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(CircleShape)
                    .background(Color(0xFFF3F3F5))
                    .selectableGroup()
                    .padding(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CommunityDestinationSegment(
                    "全部作品",
                    null,
                    !state.following,
                    Modifier.weight(1f),
                    { state.following = false }
                )
                // The followed segment also receives loggedIn. If following is set while signed
                // out, the first effect resets it to false.
                CommunityDestinationSegment(
                    "已关注",
                    null,
                    state.following,
                    Modifier.weight(1f),
                    { state.following = true },
                    loggedIn.value
                )
            }
            // Only when exchange is allowed, this button reports no selection by passing null to
            // onChoose.
            if (allowExchange) {
                TextButton({ onChoose(null) }, modifier = Modifier.align(Alignment.End), shape = AppCorners.control) {
                    Text("清除选择")
                }
            }
            Spacer(Modifier.height(14.dp))
            // Uses the list state held in state, so the scroll position survives as long as state
            // does, and the nearEnd calculation can read its layout info.
            LazyVerticalStaggeredGrid(
                columns = StaggeredGridCells.Fixed(2),
                modifier = Modifier.weight(1f),
                state = state.listState,
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalItemSpacing = 12.dp,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Reads the list once, so item count, keys, content types and item content in this
                // pass all come from the same list, even if state.values is replaced.
                val visibleItems = state.values
                items(
                    visibleItems.size,
                    key = WorkCommunityItemKey({ it.id }, visibleItems),
                    contentType = WorkCommunityItemContentType(visibleItems),
                ) { index -> WorkCommunityItemContent(visibleItems, state, onChoose).invoke(this, index) }
                // Loading and error footer spanning both columns. It is placed after all items, so
                // its index equals values.size.
                item(span = StaggeredGridItemSpan.FullLine) {
                    WorkCommunityDirectoryStatus(
                        loading, error, state, scope, request, generation, state, state, state,
                        session, vm, state, fallbackToSearchWhenUnfollowed, state
                    )(this)
                }
            }
        }
    }
}

// Full-width dialog for picking a work community; keeps the caller's density and a
// remembered directory state and hands them to the picker content.
@Composable
fun WorkCommunityPicker(
    vm: AppViewModel,
    allowExchange: Boolean = false,
    onChoose: (WorkCommunity) -> Unit,
    onClose: () -> Unit,
) {
    val density = LocalDensity.current
    // Created inside the picker, so the query and results last only while this picker stays in
    // composition.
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

/**
 * Header for one work's community. The feed, cover URL and message are remembered per workId and
 * account version, so switching work or account starts them empty. reload is a counter that only
 * the retry button increments, and it re-runs both loading effects. Sort and author filter are
 * read from the view model and changed only through it, so the menu and switch reflect its values.
 * type only decides which post-type tab is highlighted.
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
    // Keyed on workId, so an open sort menu closes when the work changes.
    var sortOpen by remember(workId) { mutableStateOf(false) }
    var feed by remember(accountVersion, workId) { mutableStateOf<WorkCommunity?>(null) }
    var mainImageUrl by remember(workId, accountVersion) { mutableStateOf("") }
    var message by remember(workId, accountVersion) { mutableStateOf("") }
    var reload by remember { mutableStateOf(0) }
    var followProcessing by remember { mutableStateOf(false) }
    var openingWorkDetail by remember(workId) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The URL is cleared first so the previous cover is not shown while the new one loads. The
    // loader is invoked, and the second element of its result is used as the URL.
    // CancellationException is rethrown so a key change can still cancel the coroutine.
    LaunchedEffect(workId, accountVersion, reload) {
        mainImageUrl = ""
        try {
            mainImageUrl = WorkCommunityCoverLoader(vm, WorkCommunity(workId, workId))().second
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // The background image is optional; failures leave it empty.
        }
    }
    // On success, the message is cleared. On failure, feed keeps its previous value, so a failed
    // retry leaves the old header visible with the error below it. The fixed text is used when the
    // exception has no message.
    LaunchedEffect(workId, accountVersion, reload) {
        try {
            feed = vm.communityRequest { api -> api.workCommunity(workId) }
            message = ""
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            message = e.message ?: "作品社区加载失败"
        }
    }
    // Copied into a local value because a delegated var cannot be smart-cast to non-null.
    val current = feed
    Column(Modifier.fillMaxWidth()) {
        // Until a feed loads, this block is skipped and only the error row below can appear.
        if (current != null) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 108.dp)
                    .clipToBounds(),
            ) {
                // Scaling the blurred cover up by 8% pushes its soft edge past the box, and the
                // parent's clipToBounds cuts that edge off, so no faded border shows.
                if (mainImageUrl.isNotBlank()) AsyncImage(
                    model = mainImageUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .matchParentSize()
                        .scale(1.08f)
                        .blur(5.dp, BlurredEdgeTreatment.Unbounded),
                    contentScale = ContentScale.Crop,
                )
                // White gradient over the cover, most opaque on the left where the icon and title
                // sit, so the text stays readable.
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
                    Column(
                        Modifier.width(112.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // followWork receives callbacks to replace the feed, set the message and
                        // toggle the busy flag. The button is disabled while busy, which prevents
                        // double submission. Its colours and label follow current.following.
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
                        // Disabled while the detail lookup runs, and its label switches to a
                        // loading text during that time. Errors go to the shared message row.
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
                // Four fixed post-type tabs. Each label joins the type label with its formatted
                // count, and a type with no count shows 0. A tab click only asks the view model to
                // select that type for this work.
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
                            contentColor = conceptOrange,
                        ),
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        sortLabelText(sort)
                    }
                    // The menu is anchored in the Box beside its toggle button. Choosing an option
                    // closes the menu first and then sends the sort to the view model.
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
                // Shown only when the community has an author id. The switch is on when the view
                // model's author filter equals that id.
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
                        onCheckedChange = { onHeaderAuthorToggle(vm, current, it) },
                        modifier = Modifier.scale(0.85f),
                        thumbContent = {},
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            checkedTrackColor = conceptOrange,
                            checkedBorderColor = Color.Transparent,
                            uncheckedThumbColor = Color.White,
                            uncheckedTrackColor = Color(0xFFE5E5E9),
                            uncheckedBorderColor = Color.Transparent,
                        ),
                    )
                }
            }
            // Shown under the update tab when the user cannot publish updates there.
            if (type == CommunityPostType.UPDATE && !current.canPublishUpdate) Text(
                "更新区由作品创作者发布",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
        // Shown even when no feed has loaded, so a first-load failure still offers retry.
        // Incrementing reload re-runs both loading effects.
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
    // minHeight lets the caller make the card fill the list's visible height. The large bottom
    // padding keeps the button above anything overlaid at the bottom of the list.
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(min = minHeight).padding(horizontal = 20.dp).padding(top = 32.dp, bottom = 90.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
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
        // One button serves both states: with a filter it clears the filter, without one it opens
        // the composer.
        Button(
            onClick = if (filtered) onClear else onCompose,
            modifier = Modifier.width(224.dp).heightIn(min = 52.dp),
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = conceptOrange,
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
    // The busy flag is set before launching, so the UI reflects it in the same frame, before
    // submit starts.
    if (fine) {
        submitting.value = true; scope.launch { submit() }
    } else onRegionSelect()
}

/**
 * Marks picking before launching pick in the given scope, so the UI shows the busy state at once.
 */
private fun onHeaderPickClick(scope: CoroutineScope, picking: MutableState<Boolean>, pick: suspend () -> Unit) {
    picking.value = true; scope.launch { pick() }
}

/**
 * When switched on, filters by the community's author id; when switched off, passes an empty
 * string to the view model.
 */
private fun onHeaderAuthorToggle(model: AppViewModel, community: WorkCommunity, mine: Boolean) {
    model.selectCommunityAuthor(if (mine) community.authorId else "")
}

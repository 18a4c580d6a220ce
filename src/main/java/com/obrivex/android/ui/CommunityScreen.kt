/*
 * Draws the Community tab and owns the screen-local holders for search text, search fold,
 * composer, picker, action target and editing id. CommunityScreen collects the view model's flows
 * as State objects and hands them, together with those holders, to CommunityScreenBody. It then
 * draws the open post, the work picker, the composer and a post's menu after the body, each only
 * while its own flag or target is set. The composables further down are pieces that
 * CommunityBoxContent lays out: header, destination switch, filters, chips, feed card, avatar,
 * empty, failed and load-more rows. navigateBack and the picker's onChoose read and write the same
 * enteredFromDirectory and workPickerVisible holders, so leaving a work board can reopen the
 * directory it was chosen from.
 */
package com.obrivex.android.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.CommunityAuthor
import com.obrivex.android.platform.CommunityCategory
import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.CommunitySort

/**
 * The Community tab (MainScaffold's community page): the exchange feed or one work's board, its
 * filters and search, the open post over it, the work picker and a post's action sheet.
 * [followedEntry] changes each time the side menu asks for the followed work communities.
 */
@Composable
fun CommunityScreen(
    vm: AppViewModel,
    modifier: Modifier,
    bottomInset: Dp,
    onRequestLogin: () -> Unit,
    onAuthorClick: (String) -> Unit,
    onBack: () -> Unit,
    backEnabled: Boolean,
    motionActive: Boolean,
    followedEntry: Long,
    onOpenWork: (AppListing) -> Unit,
) {
    // The feed loads once the view model's runtime is up (ready), and again if the tab opens empty.
    val ready by vm.ready.collectAsState()
    // The effect is keyed on ready, so it runs again when the runtime comes up; while ready is
    // false it does nothing.
    LaunchedEffect(vm, ready) { if (ready) vm.ensureCommunityLoaded() }
    // The list state is remembered here rather than inside the body, so the scroll-to-top effect
    // below and the feed list use the same instance.
    val listState = rememberLazyListState()
    // The work id is kept as a State holder instead of a delegated value, because navigateBack and
    // the body take the holder and read .value when they need it.
    val workId = vm.communityWorkId.collectAsState()
    // posts is passed both as a holder and as posts.value (displayedPosts), and the first post's
    // id keys the effect below.
    val posts = vm.communityPosts.collectAsState()
    // A post new at the top of a reloaded feed (one just published) is shown: the list keeps its
    // first row by key, which would leave the new one above the rows in view.
    LaunchedEffect(posts.value.firstOrNull()?.id) { if (listState.firstVisibleItemIndex <= 1) listState.requestScrollToItem(0) }
    // Together with the two flows under it, this decides detailVisible.
    val selectedPost by vm.communitySelectedPost.collectAsState()
    val detailLoading by vm.communityDetailLoading.collectAsState()
    val detailError by vm.communityDetailError.collectAsState()
    // Holds the text typed in the search field, which is separate from the view model's applied
    // communityQuery; the tag and category actions overwrite it.
    val searchInput = remember { mutableStateOf("") }
    // Tracks whether the header shows the search field or the title; tag search sets it to true
    // and a category filter sets it to false.
    val searchExpanded = remember { mutableStateOf(false) }
    // Setting this to true has no effect until a profile id is known (see the composer check
    // below).
    val composerVisible = remember { mutableStateOf(false) }
    // Set to true only when a work is chosen in the picker; navigateBack reads it once to reopen
    // the picker, then clears it.
    val enteredFromDirectory = remember { mutableStateOf(false) }
    val workPickerVisible = remember { mutableStateOf(false) }
    // Holds the post whose action menu is open, or null when the menu is closed; dismissing the
    // menu sets it back to null.
    val feedActionTarget = remember { mutableStateOf<CommunityPostSummary?>(null) }
    // Starts empty and is only passed through to the body.
    val editingPostId = remember { mutableStateOf("") }
    val profile = vm.profile.collectAsState()
    val loggedIn = vm.loggedIn.collectAsState()
    // Stays true while a post loads or has failed, not only once it arrives, so the detail overlay
    // can show its spinner or error, the body gets visible = false, and the page's back handler is
    // off.
    val detailVisible = selectedPost != null || detailLoading || detailError != null
    // Keyed on followedEntry, so a value of 0 (including the first composition) does nothing and
    // each new positive value opens the picker; repeating the same value does not rerun the
    // effect.
    LaunchedEffect(followedEntry) { if (followedEntry > 0L) workPickerVisible.value = true }
    // Every feed flow is collected here and passed down as State, so the body reads each one only
    // where it is drawn.
    CommunityScreenBody(
        modifier = modifier,
        listState = listState,
        bottomInset = bottomInset,
        visible = !detailVisible,
        motionActive = motionActive,
        backEnabled = backEnabled,
        vm = vm,
        detailVisible = detailVisible,
        workId = workId,
        exchangeSection = vm.communityExchangeSection.collectAsState(),
        selectedSort = vm.communitySort.collectAsState(),
        selectedCategory = vm.communityCategory.collectAsState(),
        appliedQuery = vm.communityQuery.collectAsState(),
        loading = vm.communityFeedLoading.collectAsState(),
        posts = posts,
        error = vm.communityFeedError.collectAsState(),
        authorFilter = vm.communityAuthorFilter.collectAsState(),
        searchInput = searchInput,
        loggedIn = loggedIn,
        composerVisible = composerVisible,
        onRequestLogin = onRequestLogin,
        displayedPosts = posts.value,
        onAuthorClick = onAuthorClick,
        postType = vm.communityPostType.collectAsState(),
        likesBusy = vm.communityPostLikesBusy.collectAsState(),
        loadingMore = vm.communityFeedLoadingMore.collectAsState(),
        hasMore = vm.communityHasMore.collectAsState(),
        searchExpanded = searchExpanded,
        onOpenWork = onOpenWork,
        enteredFromDirectory = enteredFromDirectory,
        workPickerVisible = workPickerVisible,
        categories = vm.communityCategories.collectAsState(),
        feedActionTarget = feedActionTarget,
        profile = profile,
        editingPostId = editingPostId,
    )
    // Category and tag taps in the open post go through the screen's own search holders, so the
    // feed and search row agree once the post closes.
    if (detailVisible) {
        // onClose only tells the view model to close the post; detailVisible turns false when its
        // selected, loading and error flows clear.
        CommunityPostDetail(
            vm, onClose = vm::closeCommunityPost, onAuthorClick = onAuthorClick, onRequestLogin = onRequestLogin,
            onCategoryClick = OpenCategoryFilterFunction(vm, searchExpanded, searchInput),
            onTagClick = OpenTagSearchFunction(vm, searchExpanded, searchInput),
        )
    }
    // Back closes the open post first; a work board returns to the exchange feed it was entered from.
    PlatformBackHandler(enabled = backEnabled && !detailVisible, onBack = NavigateBackFunction(vm, onBack, workPickerVisible, enteredFromDirectory, workId))
    // Choosing a work hides the picker, records that the board was entered from the directory and
    // switches the feed to that work's board.
    if (workPickerVisible.value) {
        WorkCommunityPicker(
            vm = vm,
            onChoose = { community ->
                workPickerVisible.value = false
                enteredFromDirectory.value = true
                vm.selectWorkCommunity(community.id)
            },
            onClose = { workPickerVisible.value = false },
        )
    }
    // A null profile means no signed-in user; the composer waits for it.
    val profileId = profile.value?.id
    // If composerVisible is set while profile is null, nothing is drawn, and the composer appears
    // later if a profile arrives and the flag is still set.
    if (composerVisible.value && profileId != null) {
        // The post type is read from the flow's current value at this composition, and
        // workId.value is empty while the exchange feed is shown.
        MobilePostComposer(vm, profileId, workId.value, vm.communityPostType.value, { composerVisible.value = false })
    }
    // When the menu reports a change, the whole feed is refreshed through refreshCommunity.
    feedActionTarget.value?.let { post ->
        CommunityPostMenu(
            vm = vm,
            post = post,
            onDismiss = { feedActionTarget.value = null },
            onChanged = vm::refreshCommunity,
            onLogin = onRequestLogin,
        )
    }
}

/** The community page's content inside its [BoxWithConstraintsScope] (drawn by [CommunityBoxContent]). */
@Composable
internal fun BoxWithConstraintsScope.CommunityScreenBodyContent(
    listState: androidx.compose.foundation.lazy.LazyListState,
    bottomInset: Dp,
    visible: Boolean,
    motionActive: Boolean,
    backEnabled: Boolean,
    vm: AppViewModel,
    detailVisible: Boolean,
    workId: androidx.compose.runtime.State<String>,
    exchangeSection: androidx.compose.runtime.State<String>,
    selectedSort: androidx.compose.runtime.State<CommunitySort>,
    selectedCategory: androidx.compose.runtime.State<String>,
    appliedQuery: androidx.compose.runtime.State<String>,
    loading: androidx.compose.runtime.State<Boolean>,
    posts: androidx.compose.runtime.State<List<CommunityPostSummary>>,
    error: androidx.compose.runtime.State<String?>,
    authorFilter: androidx.compose.runtime.State<String>,
    searchInput: androidx.compose.runtime.MutableState<String>,
    loggedIn: androidx.compose.runtime.State<Boolean>,
    composerVisible: androidx.compose.runtime.MutableState<Boolean>,
    onRequestLogin: () -> Unit,
    displayedPosts: List<CommunityPostSummary>,
    onAuthorClick: (String) -> Unit,
    postType: androidx.compose.runtime.State<CommunityPostType>,
    likesBusy: androidx.compose.runtime.State<Set<String>>,
    loadingMore: androidx.compose.runtime.State<Boolean>,
    hasMore: androidx.compose.runtime.State<Boolean>,
    searchExpanded: androidx.compose.runtime.MutableState<Boolean>,
    onOpenWork: (AppListing) -> Unit,
    enteredFromDirectory: androidx.compose.runtime.MutableState<Boolean>,
    workPickerVisible: androidx.compose.runtime.MutableState<Boolean>,
    categories: androidx.compose.runtime.State<List<CommunityCategory>>,
    feedActionTarget: androidx.compose.runtime.MutableState<CommunityPostSummary?>,
    profile: androidx.compose.runtime.State<com.obrivex.android.platform.UserProfile?>,
    editingPostId: androidx.compose.runtime.MutableState<String>,
) {
    // Arguments are positional, so their order must match CommunityBoxContent's parameters; the
    // object built is then invoked with this BoxWithConstraintsScope as its receiver.
    CommunityBoxContent(
        listState, bottomInset, visible, motionActive, backEnabled, vm, detailVisible, workId, exchangeSection,
        selectedSort, selectedCategory, appliedQuery, loading, posts, error, authorFilter, searchInput, loggedIn,
        composerVisible, onRequestLogin, displayedPosts, onAuthorClick, postType, likesBusy, loadingMore, hasMore,
        searchExpanded, onOpenWork, enteredFromDirectory, workPickerVisible, categories, feedActionTarget, profile,
        editingPostId,
    ).invoke(this)
}

/** The page title with the search toggle; the expanded search field submits on the keyboard's search key. */
@Composable
internal fun CommunityHeaderV2(
    searchExpanded: Boolean,
    searchQuery: String,
    appliedQuery: String,
    searchAvailable: Boolean,
    onSearchExpandedChange: (Boolean) -> Unit,
    onSearchChange: (String) -> Unit,
    onSearchSubmit: () -> Unit,
    onSearchClear: () -> Unit,
    onSearchCancel: () -> Unit,
) {
    // The row is at least 56 dp tall, so the title and the taller text field keep the header the
    // same height.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When expanded, the header shows the field plus the submit and cancel buttons; when
        // folded, it shows the title, the applied query and the search icon.
        if (searchExpanded) {
            // The keyboard's search key and the button next to the field both call onSearchSubmit.
            // The clear button appears only while some text is typed.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = onSearchChange,
                modifier = Modifier.weight(1f),
                singleLine = true,
                placeholder = { Text("搜索帖子") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSearchSubmit() }),
                trailingIcon = {
                    if (searchQuery.isNotEmpty()) TextButton(onClick = onSearchClear) { Text("清除") }
                },
            )
            // Submit reads nothing itself; the caller uses the searchQuery it already holds.
            TextButton(onClick = onSearchSubmit) { Text("搜索") }
            // onSearchCancel runs before the field folds, so the caller can reset its text or
            // query first.
            TextButton(onClick = { onSearchCancel(); onSearchExpandedChange(false) }) { Text("取消") }
        } else {
            // Weight 1f makes the title take the free width and pushes the query and icon to the
            // end.
            Text("社区", modifier = Modifier.weight(1f), fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // While a query still filters the feed, the folded header shows it in quotes on one
            // line.
            if (appliedQuery.isNotEmpty()) Text("“$appliedQuery”", color = AppPalette.textSecondary, maxLines = 1)
            // When searchAvailable is false, the icon is shown but the field cannot be opened.
            IconButton(onClick = { onSearchExpandedChange(true) }, enabled = searchAvailable) {
                Icon(Icons.Filled.Search, contentDescription = "搜索")
            }
        }
    }
}

/** Switches between the exchange feed and the work communities. */
@Composable
internal fun CommunityDestinationSwitch(workSelected: Boolean, onExchangeClick: () -> Unit, onWorksClick: () -> Unit) {
    // Clip comes before background so the grey track is round, and the inner 3 dp padding insets
    // the white selected pill inside it.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp).clip(CircleShape)
            .background(Color(0xFFF3F3F5)).padding(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both segments have weight 1f, so they are equal halves, and exactly one is selected
        // based on workSelected.
        CommunityDestinationSegment("交流区", null, !workSelected, Modifier.weight(1f), onExchangeClick)
        CommunityDestinationSegment("作品社区", null, workSelected, Modifier.weight(1f), onWorksClick)
    }
}

/** One segment of a destination row; a disabled segment keeps its label but takes no taps. */
@Composable
internal fun CommunityDestinationSegment(
    label: String,
    icon: ImageVector?,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    // Clip comes before background and clickable, so both the white fill and the ripple are
    // rounded. Padding comes after clickable, so the padding is part of the touch area.
    Row(
        modifier.clip(CircleShape).background(if (selected) Color.White else Color.Transparent)
            .clickable(enabled = enabled, onClick = onClick).heightIn(min = 36.dp).padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is optional; every caller in this file passes null.
        if (icon != null) Icon(icon, null, Modifier.size(16.dp))
        // A selected label is orange and semibold; all others are grey and normal weight.
        Text(
            label,
            color = if (selected) conceptOrange else Color(0xFF555B65),
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
        )
    }
}

/** The exchange feed's filters: player/creator section, sort and category tabs. */
@Composable
internal fun AnimatedVisibilityScope.CommunityFiltersV2(
    exchangeSection: String,
    onExchangeSectionSelected: (String) -> Unit,
    selectedSort: CommunitySort?,
    selectedCategory: String,
    categories: List<CommunityCategory>,
    onSortSelected: (CommunitySort) -> Unit,
    onCategorySelected: (String) -> Unit,
) {
    // The rows are the section, then the sort, then the scrolling category chips.
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only "PLAYER" and "CREATOR" are compared, so any other exchangeSection value leaves
            // both segments unselected.
            CommunityDestinationSegment("玩家交流", null, exchangeSection == "PLAYER", Modifier.weight(1f), { onExchangeSectionSelected("PLAYER") })
            CommunityDestinationSegment("创作者交流", null, exchangeSection == "CREATOR", Modifier.weight(1f), { onExchangeSectionSelected("CREATOR") })
        }
        // The three sorts are drawn as plain text buttons, and only the label content shows which
        // one is selected.
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
            // Each pair is a sort value and its label, in the fixed order latest, hot, following.
            listOf(CommunitySort.LATEST to "最新", CommunitySort.HOT to "最热", CommunitySort.FOLLOWING to "关注").forEach { (value, label) ->
                TextButton(onClick = { onSortSelected(value) }) {
                    // A null selectedSort is drawn as LATEST, so one label always looks selected.
                    CommunityFiltersSortLabel(selectedSort ?: CommunitySort.LATEST, value, label).invoke()
                }
            }
        }
        // The chips scroll horizontally with 8 dp gaps and 14 dp padding at both ends.
        LazyRow(Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The fixed "all" key cannot change when categories are added or removed.
            item(key = "all") { CommunityFiltersAllTab(selectedCategory, onCategorySelected).invoke(this) }
            // Keys come from CommunityFiltersKeyLambda with the code selector. Lazy-list keys must
            // be unique within the row, so two categories that give the same key would fail.
            items(categories.size, key = CommunityFiltersKeyLambda({ it.code }, categories)) { index ->
                CommunityFiltersItemContent(categories, selectedCategory, onCategorySelected).invoke(this, index)
            }
        }
    }
}

/** One category chip. */
@Composable
internal fun CommunityCategoryTab(label: String, selected: Boolean, onClick: () -> Unit) {
    // Like the segment, clip comes before background and clickable so the ripple follows the 14 dp
    // corners.
    Box(
        Modifier.clip(RoundedCornerShape(14.dp)).background(if (selected) Color(0xFFFFF0E0) else Color(0xFFF3F3F5))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        // A selected chip uses orange text on a light orange fill; others use grey text on grey.
        Text(label, color = if (selected) conceptOrange else Color(0xFF555B65), fontSize = 14.sp)
    }
}

/** The exchange feed's empty state: clear the filters when some apply, else invite the first post. */
@Composable
internal fun CommunityEmpty(hasFilters: Boolean, onClearFilters: () -> Unit, onLogin: () -> Unit, modifier: Modifier) {
    // Both the message and the button depend on hasFilters.
    Column(modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        // With filters on, the message says nothing matched; without filters, it says there are no
        // posts yet.
        Text(if (hasFilters) "没有符合条件的帖子" else "还没有帖子", color = AppPalette.textSecondary)
        // The invitation button calls onLogin, not a composer, so the caller decides where a first
        // post begins.
        TextButton(onClick = if (hasFilters) onClearFilters else onLogin) { Text(if (hasFilters) "清除筛选" else "发布第一篇帖子") }
    }
}

/** Shown when the feed failed and nothing is on screen: the message and a retry. */
@Composable
internal fun CommunityUnavailableState(message: String, onRetry: () -> Unit, modifier: Modifier) {
    // The modifier is passed in so the caller chooses size and placement.
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        // A blank message falls back to a fixed notice, so the user always sees some text.
        Text(message.ifBlank { "社区暂时无法访问" }, color = AppPalette.textSecondary)
        // Retry only calls back; reloading is left to the caller.
        TextButton(onClick = onRetry) { Text("重试") }
    }
}

/** The feed's last row: a spinner while more loads, a load-more button while more exist. */
@Composable
internal fun CommunityLoadMore(loadingMore: Boolean, errorMessage: String?, hasMore: Boolean, onLoadMore: () -> Unit) {
    // The row is always drawn, so the list always ends with a spinner, a button or the end notice.
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        // The order of the checks matters: loadingMore comes before hasMore, so a spinner replaces
        // the button during a load.
        when {
            // The spinner is small (24 dp, 2 dp stroke), so the row's height stays close to the
            // button's.
            loadingMore -> CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            // A non-blank errorMessage only changes the label; tapping still calls the same
            // onLoadMore. For example, hasMore = true with errorMessage = "timeout" shows the
            // retry label.
            hasMore -> TextButton(onClick = onLoadMore) { Text(if (errorMessage.isNullOrBlank()) "加载更多" else "加载失败，点击重试") }
            else -> Text("没有更多了", color = AppPalette.textSecondary, fontSize = 13.sp)
        }
    }
}

/** An author's avatar: the picture, or the nickname's first letter when there is none. */
@Composable
internal fun CommunityAvatar(author: CommunityAuthor, modifier: Modifier, onClick: (() -> Unit)? = null) {
    // The clickable modifier is added only when onClick is given, so an avatar without a handler
    // has no ripple or click semantics.
    val base = modifier.clip(CircleShape).background(Color(0xFFEDEEF1)).let { if (onClick != null) it.clickable(onClick = onClick) else it }
    // The content is centred, so the single letter sits in the middle of the circle.
    Box(base, contentAlignment = Alignment.Center) {
        // A blank URL falls back to the first character of the nickname; an empty nickname shows
        // empty text.
        if (author.avatarUrl.isNotBlank()) AsyncImage(author.avatarUrl, null, Modifier.fillMaxSize())
        else Text(author.nickname.take(1), color = AppPalette.textSecondary)
    }
}

/** One post in the feed: author, title, excerpt and its like, comment and more actions. */
@Composable
internal fun CommunityPostFeedCard(
    post: CommunityPostSummary,
    showDivider: Boolean,
    showTopSpacer: Boolean,
    onPostClick: () -> Unit,
    onAuthorClick: (() -> Unit)?,
    onActionClick: () -> Unit,
    likeEnabled: Boolean,
    onLikeClick: () -> Unit,
) {
    // The spacer and divider are outside the clickable block, so gaps between cards do not open
    // posts.
    Column(Modifier.fillMaxWidth()) {
        // heightIn(min) makes the gap at least 8 dp.
        if (showTopSpacer) Spacer(Modifier.heightIn(min = 8.dp))
        // A tap anywhere on the card body, except the avatar, more and like controls, opens the
        // post.
        Column(Modifier.fillMaxWidth().clickable(onClick = onPostClick).padding(horizontal = 16.dp, vertical = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null onAuthorClick leaves the avatar inert.
                CommunityAvatar(post.author, Modifier.size(32.dp), onAuthorClick)
                // The nickname takes the free width and stays on one line, which keeps the pin
                // mark and more button at the end.
                Text(post.author.nickname, Modifier.weight(1f).padding(start = 8.dp), fontSize = 14.sp, maxLines = 1)
                if (post.pinned) Text("置顶", color = conceptOrange, fontSize = 12.sp)
                // The more button only calls back; the caller opens the menu (CommunityScreen sets
                // feedActionTarget).
                IconButton(onClick = onActionClick) { Text("⋯") }
            }
            // The title shows at most two lines and the excerpt at most three, each cut with an
            // ellipsis.
            Text(post.title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The excerpt is drawn only when it is not blank.
            if (post.excerpt.isNotBlank()) Text(post.excerpt, color = AppPalette.textSecondary, fontSize = 14.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            // Likes and comments sit 16 dp apart under the text.
            Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // likeEnabled lets the caller turn off the button, for example while a like
                // request is in progress.
                TextButton(onClick = onLikeClick, enabled = likeEnabled) {
                    // likedByMe is nullable, and only true shows the liked label; false and null
                    // both show the plain one.
                    Text("${if (post.likedByMe == true) "已赞" else "赞"} ${formatInteractionCount(post.likeCount)}")
                }
                // The comment count is plain text, so tapping it opens the post through the card.
                Text("评论 ${formatInteractionCount(post.commentCount)}", color = AppPalette.textSecondary, fontSize = 13.sp)
            }
        }
        // The divider is drawn only when showDivider is set.
        if (showDivider) HorizontalDivider(color = AppPalette.divider)
    }
}

/**
 * The community page's back: a work board returns to the exchange feed, reopening the directory it
 * was chosen from; the exchange feed leaves the page.
 */
internal fun navigateBack(
    vm: AppViewModel,
    onBack: () -> Unit,
    workPickerVisible: MutableState<Boolean>,
    enteredFromDirectory: MutableState<Boolean>,
    workId: State<String?>,
) {
    // A null or blank work id means the exchange feed is showing, so back leaves the page. `return
    // onBack()` returns onBack's Unit result.
    if (workId.value.isNullOrBlank()) return onBack()
    // An empty id switches the feed back to the exchange area.
    vm.selectWorkCommunity("")
    // Trace: after picking work "w1", enteredFromDirectory is true; back clears the board, sets
    // the flag to false and shows the picker, and the next back from the feed calls onBack.
    if (enteredFromDirectory.value) {
        // The flag is cleared before the picker opens, so it is used only once.
        enteredFromDirectory.value = false
        workPickerVisible.value = true
    }
}

package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.Category
import com.obrivex.android.platform.appForegroundState
import kotlinx.coroutines.launch

/**
 * The Discover tab: the header with the side menu and search, one tab per shelf and a pager of
 * DiscoverShelfPage, each shelf loaded by its own DiscoveryFeedController. A new
 * [officialEntryRequest] returns to the official shelf.
 */
@Composable
internal fun RealDiscoverScreen(
    vm: AppViewModel,
    modifier: Modifier,
    bottomInset: Dp,
    active: Boolean,
    visible: Boolean,
    onMenuClick: () -> Unit,
    onSearchClick: () -> Unit,
    onOpenStore: (AppListing?) -> Unit,
    officialEntryRequest: Long,
    categoriesVisible: Boolean,
    onCategoriesDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val controllers = remember { RealDiscoveryShelf.entries.associateWith { DiscoveryFeedController(scope, load = ::loadDiscoveryPage) } }
    // The discovery placement's own session: its policy follows the DISCOVERY placement's config.
    val adSession = rememberDiscoveryAdSession("DISCOVERY")
    DisposableEffect(Unit) {
        onDispose {
            controllers.values.forEach { it.close() }
        }
    }
    val pager = rememberPagerState { RealDiscoveryShelf.entries.size }
    LaunchedEffect(officialEntryRequest) { if (officialEntryRequest > 0) pager.animateScrollToPage(0) }
    PlatformBackHandler(categoriesVisible, onCategoriesDismiss)
    val selectedCategory = remember { mutableStateOf<Category?>(null) }
    val orientation = remember { mutableStateOf<DiscoveryOrientation?>(null) }
    val timeRange = remember { mutableStateOf(DiscoveryTimeRange.All) }
    val shelfListStates = remember { mutableMapOf<RealDiscoveryShelf, Pair<DiscoveryQuery, androidx.compose.foundation.lazy.LazyListState>>() }
    val accountGeneration = vm.accountUiGeneration.collectAsState()
    val foreground = appForegroundState().collectAsState()
    val metricRevision = vm.workMetricsRevision.collectAsState()
    val categories = vm.categories.collectAsState()
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val safePadding = WindowInsets.safeDrawing.asPaddingValues()
    // The category bubble over the shelves: the catalogue, ranked into tiers by heat while shown.
    val tierController = remember { DiscoveryCategoryController(scope) { vm.readDiscoveryCategoryTiers() } }
    LaunchedEffect(categoriesVisible) {
        tierController.setActive(categoriesVisible)
        if (categoriesVisible && categories.value.isEmpty()) vm.loadCategories()
    }
    DisposableEffect(Unit) { onDispose { tierController.close() } }
    val major = remember { mutableStateOf(RealDiscoveryMajor.Game) }
    Box(modifier) {
        Column(Modifier.statusBarsPadding()) {
            ScrollableTabRow(pager.currentPage, Modifier.fillMaxWidth(), edgePadding = 0.dp, divider = {}) {
                RealDiscoveryShelf.entries.forEachIndexed { index, shelf ->
                    Tab(pager.currentPage == index, { scope.launch { pager.animateScrollToPage(index) } }, text = { Text(shelf.label) })
                }
            }
            HorizontalPager(pager, Modifier.weight(1f).fillMaxWidth(), beyondViewportPageCount = 0) { page ->
                DiscoverShelfPage(
                    controllers, visible && pager.currentPage == page, RealDiscoveryShelf.entries[pager.currentPage], active,
                    categoriesVisible, vm, selectedCategory, orientation, timeRange, accountGeneration, shelfListStates, foreground,
                    metricRevision, categories, density, safePadding, layoutDirection, bottomInset, false, adSession,
                    onMenuClick, onSearchClick,
                ) { onOpenStore(it) }(this, page)
            }
        }
        DiscoveryCategoryBubble(
            categoriesVisible, bottomInset, null, major.value, categories.value, selectedCategory.value,
            vm.categoriesLoading.collectAsState().value, vm.categoriesError.collectAsState().value,
            tierController.state.collectAsState().value, { major.value = it },
            { selectedCategory.value = it; onCategoriesDismiss() }, { tierController.retry(); vm.reloadCategories() }, onCategoriesDismiss,
        )
    }
}

/** One shelf's list for the shown snapshot; reports the list's bounds as the page's viewport. */
@Composable
internal fun DiscoveryFeedList(
    snapshot: DiscoveryListMotionSnapshot,
    query: DiscoveryQuery,
    active: Boolean,
    nestedScrollConnection: DiscoverFilterScrollConnection,
    bottomInset: Dp,
    onRetry: () -> Unit,
    tabletLandscape: Boolean,
    adSession: DiscoveryAdSession,
    categoriesVisible: Boolean,
    onOpenStore: (AppListing) -> Unit,
    controller: DiscoveryFeedController,
    onViewportChanged: (Rect?) -> Unit,
    onMenu: () -> Unit,
    onSearch: () -> Unit,
) {
    val bounds = remember { mutableStateOf<Rect?>(null) }
    LaunchedEffect(bounds.value) { onViewportChanged(bounds.value) }
    DiscoverListContent(
        query, active, nestedScrollConnection, bottomInset, onRetry, tabletLandscape, adSession, categoriesVisible,
        onOpenStore, controller, bounds, onMenu, onSearch,
    )(snapshot)
}

/** Pages slide forward when moving to a shelf further right. */
internal fun discoveryMotionForward(old: DiscoveryQuery, new: DiscoveryQuery): Boolean = new.shelf.ordinal >= old.shelf.ordinal

/** The work's first video, or "" when it has none. */
internal fun discoveryVideoUrl(app: AppListing): String =
    app.media.firstOrNull { it.type.contains("VIDEO", ignoreCase = true) }?.url.orEmpty()

/** The list's header row: the side menu and the search. */
@Composable
internal fun DiscoveryHeader(onMenu: () -> Unit, onSearch: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onMenu) { Icon(Icons.Default.Menu, contentDescription = "菜单") }
        Spacer(Modifier.weight(1f))
        IconButton(onClick = onSearch) { Icon(Icons.Default.Search, contentDescription = "搜索") }
    }
}

/** A failed refresh above the entries still shown. */
@Composable
internal fun DiscoverErrorItem(official: Boolean, refresh: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(if (official) "首推刷新失败" else "刷新失败", color = AppPalette.danger, fontSize = 13.sp, modifier = Modifier.weight(1f))
        TextButton(onClick = refresh) { Text("重试") }
    }
}

@Composable
internal fun DiscoverEntrySkeleton() {
    Box(Modifier.padding(16.dp, 8.dp).fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp)).background(AppPalette.surfaceMuted))
}

@Composable
internal fun DiscoverSquareSkeleton() {
    Row(Modifier.padding(16.dp, 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        repeat(2) { Box(Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(12.dp)).background(AppPalette.surfaceMuted)) }
    }
}

@Composable
internal fun OfficialPicksPromotion(refresh: () -> Unit) =
    RealDiscoveryEmptyState(Icons.Default.Star, "暂无首推作品", "稍后刷新再看看。", refresh)

@Composable
internal fun RealDiscoveryLoadingMore() {
    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(Modifier.size(24.dp)) }
}

@Composable
internal fun RealDiscoveryLoadMoreRetry(onRetry: () -> Unit) {
    TextButton(onClick = onRetry, modifier = Modifier.fillMaxWidth()) { Text("加载失败，点击重试") }
}

/** A discovery card: cover, title, summary and counters; its bounds go to the page's visibility tracking. */
@Composable
internal fun RealDiscoveryWorkRow(
    app: AppListing,
    rowKey: String,
    autoPlayEnabled: Boolean,
    retainPlayer: Boolean,
    recordCardBounds: (String, Rect) -> Unit,
    onOpenStore: () -> Unit,
    modifier: Modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    square: Boolean = false,
) {
    Column(modifier.clip(RoundedCornerShape(12.dp)).background(AppPalette.surface).clickable(onClick = onOpenStore)) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(if (square) 1f else 16f / 9f).background(AppPalette.accentSoft)
                .onGloballyPositioned { recordCardBounds(rowKey, it.boundsInRoot()) },
        ) {
            AsyncImage(app.coverUrl.ifBlank { app.iconUrl }, app.title, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
            // An autoplaying card plays its first video muted over the cover.
            val previewUrl = discoveryVideoUrl(app)
            if (autoPlayEnabled && previewUrl.isNotBlank()) DiscoveryPreview(previewUrl, Modifier.matchParentSize())
        }
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(app.title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (!square) Text(app.summary, fontSize = 12.sp, color = AppPalette.textSecondary, maxLines = 2, overflow = TextOverflow.Ellipsis)
            FlowRow(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                with(DiscoveryWorkFooter(app)) { Content() }
            }
        }
    }
}

/** The muted looping preview of a card, drawn on a texture fed by its own session. */
@Composable
internal fun DiscoveryPreview(url: String, modifier: Modifier) {
    val context = LocalContext.current
    val session = remember(url) { DiscoveryPreviewSession(context, url) }
    DisposableEffect(session) {
        session.play(true)
        onDispose { session.close() }
    }
    AndroidView(
        factory = { viewContext ->
            DiscoveryPreviewTexture(viewContext, session).apply {
                session.onSize = { size -> if (size.height > 0) videoRatio = size.width * size.pixelWidthHeightRatio / size.height }
                session.onFirstFrame = { decoded = true }
            }
        },
        modifier = modifier,
    )
}

/** Two square cards side by side; a lone card keeps half the width. */
@Composable
internal fun RealDiscoveryWorkGridRow(
    row: List<DiscoveryEntry>,
    autoPlayWorkIds: Set<String>,
    retainedPlayerIds: Set<String>,
    recordCardBounds: (String, Rect) -> Unit,
    onOpenStore: (AppListing) -> Unit,
) {
    Row(Modifier.padding(horizontal = 16.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        row.forEach { entry ->
            RealDiscoveryWorkRow(
                entry.app, entry.key, entry.key in autoPlayWorkIds, entry.key in retainedPlayerIds, recordCardBounds,
                { onOpenStore(entry.app) }, Modifier.weight(1f), square = true,
            )
        }
        if (row.size == 1) Spacer(Modifier.weight(1f))
    }
}

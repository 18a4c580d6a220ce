/*
 * Builds the home store feed's Compose pieces: a translucent top bar with three feed tabs, a
 * search or retry action and a filter reset; view-mode and category tab buttons; a store grid
 * card; a draggable fullscreen exit handle; and two horizontal-swipe modifiers. The top bar sends
 * every action through a local helper that pulses the optional header overlay first, and it reads
 * the overlay's alpha to fade itself. Both gesture modifiers keep their callbacks in
 * rememberUpdatedState, so their pointerInput loops see fresh lambdas without restarting. The exit
 * handle keeps one offset state that its drag, settle and click logic all read and write.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obrivex.android.platform.AppListing
import kotlin.math.abs
import kotlin.math.roundToInt

// The feed's accent: the selected tab's indicator and the seek bar's progress.
internal val recommendationAccent = AppPalette.accent

@Composable
fun homeStoreFeedTopBar(
    loading: Boolean,
    error: String?,
    filterActive: Boolean,
    followingSelected: Boolean,
    onMenu: () -> Unit,
    onResetFilter: () -> Unit,
    onRetry: () -> Unit,
    onSearch: () -> Unit,
    onSelectFeed: (Boolean) -> Unit,
    loadingSurface: Boolean = false,
    overlay: RecommendationHeaderOverlay? = null,
    featuredSelected: Boolean = false,
    onSelectFeatured: () -> Unit = {},
) {
    // The bar always draws light content, because it sits on dark imagery or a black loading
    // background.
    val foreground = Color.White

    // Every header action also pulses the overlay so it stays visible.
    fun interact(action: () -> Unit) {
        overlay?.pulse()
        action()
    }

    // The overlay's interaction source is optional, so the modifier chain only observes it when an
    // overlay with a binding is present.
    val interactions = overlay?.binding?.interactions
    // Order matters: drawBehind comes before statusBarsPadding and the other padding, so the
    // gradient also covers the status bar and padding area, not only the tab row.
    val topBarModifier = Modifier
        .fillMaxWidth()
        .then(
            if (interactions == null) {
                Modifier
            } else {
                Modifier.observeOverlayInteraction(interactions)
            }
        )
        .graphicsLayer { alpha = if (!loadingSurface && overlay != null) overlay.alpha else 1f }
        .then(
            if (loadingSurface) {
                Modifier.background(Color.Black)
            } else {
                // The gradient's alpha maps the overlay alpha from 0.15..1 onto 0..1, so the scrim
                // is gone before the bar is. For example, an overlay alpha of 0.575 gives (0.575 -
                // 0.15) / 0.85 = 0.5, and 0.15 or less gives 0. With no overlay it uses 1.
                Modifier.drawBehind {
                    drawRect(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                Color(0xD0080A12),
                                Color(0x94101424),
                                Color(0x33121630),
                                Color.Transparent,
                            )
                        ),
                        alpha = (((overlay?.alpha ?: 1f) - .15f) / .85f).coerceIn(0f, 1f),
                    )
                }
            }
        )
        .statusBarsPadding()
        .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
        .padding(horizontal = 12.dp, vertical = 4.dp)
    Column(
        modifier = topBarModifier
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(
                onClick = { interact(onMenu) },
                modifier = Modifier.size(48.dp).semantics { contentDescription = "打开菜单" },
            ) {
                // On the black loading surface the menu icon stays fully opaque. Elsewhere it is
                // drawn at 0.94 alpha.
                MoreMenuIcon(color = if (loadingSurface) foreground else foreground.copy(alpha = 0.94f))
            }
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The first tab counts as selected only when neither the following flag nor the
                // featured flag is set. Both it and the third tab report through onSelectFeed,
                // with false and true.
                homeStoreFeedSwitchTab("推荐", !followingSelected && !featuredSelected, loadingSurface, onClick = {
                    interact { onSelectFeed(false) }
                })
                homeStoreFeedSwitchTab("精选", featuredSelected, loadingSurface, onClick = {
                    interact(onSelectFeatured)
                })
                homeStoreFeedSwitchTab("关注", followingSelected, loadingSurface, onClick = {
                    interact { onSelectFeed(true) }
                })
            }
            // The same button serves two roles. It becomes retry only when an error is present and
            // no load is running. While loading, a stale error still shows search.
            IconButton(
                onClick = { interact(if (error == null || loading) onSearch else onRetry) },
                modifier = Modifier.size(48.dp),
            ) {
                Icon(
                    imageVector = if (error != null && !loading) Icons.Default.Refresh else Icons.Default.Search,
                    contentDescription = if (error != null && !loading) "重新加载作品" else "搜索作品",
                    modifier = Modifier.size(24.dp),
                    tint = if (error != null && !loading) MaterialTheme.colorScheme.error else foreground,
                )
                // The spinner is drawn inside the icon button's box around the icon. It is left
                // out on the loading surface, which presumably shows its own progress.
                if (loading && !loadingSurface) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(38.dp).semantics { contentDescription = "作品加载中" },
                        color = foreground.copy(alpha = 0.65f),
                        strokeWidth = 2.dp,
                    )
                }
            }
        }
        // The reset row only appears while a filter is active. It keeps a 48dp minimum height so
        // it remains a full touch target.
        if (filterActive) {
            Row(
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .clickable(onClick = { interact(onResetFilter) })
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.Close, null, modifier = Modifier.size(20.dp), tint = foreground)
                Spacer(Modifier.width(4.dp))
                Text("全部推荐", color = foreground, style = RecommendationSizing.supporting)
            }
        }
    }
}

/**
 * A text tab with a short indicator bar below it. The selection state is exposed to accessibility
 * through the semantics selected flag and a description built from the label.
 */
@Composable
fun homeStoreFeedSwitchTab(
    label: String,
    selected: Boolean,
    loadingSurface: Boolean = false,
    onClick: () -> Unit,
) {
    // With indication set to null, tapping shows no ripple. The remembered interaction source
    // survives recomposition.
    val interaction = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
            .semantics {
                this.selected = selected
                contentDescription = "${label}作品流"
            }
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = onClick,
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Unselected tabs use a grey label, but on the loading surface every label is white. Only
        // the indicator bar then tells which tab is selected.
        Text(
            text = label,
            color = animatedSelectionColor(
                if (!loadingSurface && !selected) Color(0xFFB3BBC0) else Color.White,
                "feedTabText",
            ),
            maxLines = 1,
            style = RecommendationSizing.tab,
        )
        Spacer(Modifier.height(4.dp))
        // The indicator is always laid out at 22 by 3 dp and only turns transparent, so switching
        // tabs never shifts the label.
        Box(
            Modifier
                .width(22.dp)
                .height(3.dp)
                .clip(CircleShape)
                .background(
                    animatedSelectionColor(
                        if (selected) recommendationAccent else Color.Transparent,
                        "feedTabIndicator",
                    )
                ),
        )
    }
}

/**
 * A 36dp circular button that draws its icon from plain boxes: a 2 by 2 grid of squares when
 * cardsMode is true, otherwise three horizontal bars. The selected state switches to white content
 * on a translucent white fill.
 */
@Composable
fun homeStoreViewModeToggleButton(cardsMode: Boolean, selected: Boolean, onClick: () -> Unit) {
    val contentColor = if (selected) Color.White else MaterialTheme.colorScheme.onSurface
    val containerColor = if (selected) Color.White.copy(alpha = .16f) else MaterialTheme.colorScheme.surfaceVariant
    Surface(
        onClick = onClick,
        modifier = Modifier.size(36.dp),
        shape = CircleShape,
        color = containerColor,
        contentColor = contentColor,
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            if (cardsMode) {
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    repeat(2) {
                        Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                            repeat(2) { Box(Modifier.size(7.dp).clip(RoundedCornerShape(2.dp)).background(contentColor)) }
                        }
                    }
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    repeat(3) { Box(Modifier.size(width = 16.dp, height = 2.dp).clip(RoundedCornerShape(1.dp)).background(contentColor)) }
                }
            }
        }
    }
}

@Composable
fun homeStoreCategoryTab(name: String, selected: Boolean, color: Color, onClick: () -> Unit) {
    // Taps give no ripple; selection is shown only through the text and the indicator below.
    val interaction = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .padding(horizontal = 8.dp)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Selection changes the label's size, weight and alpha. Unselected labels use the given
        // colour at 0.55 alpha.
        Text(
            name,
            color = if (selected) color else color.copy(alpha = .55f),
            fontSize = if (selected) 18.sp else 15.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
        Spacer(Modifier.height(3.dp))
        // The indicator keeps its 3dp height when not selected and only shrinks to zero width. The
        // Column's height therefore depends on the text alone.
        Box(
            Modifier
                .size(width = if (selected) 18.dp else 0.dp, height = 3.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(
                    Brush.horizontalGradient(
                        if (selected) Brand.gradient else listOf(Color.Transparent, Color.Transparent)
                    )
                )
        )
    }
}

@Composable
fun homeStoreStoreGridCard(
    listing: AppListing,
    onOpenDetail: () -> Unit,
) {
    // A fixed 300dp card: 205dp of image, with the rest taken by the text block and a details
    // button that also opens the detail.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(300.dp)
            .clickable(onClick = onOpenDetail),
        shape = AppCorners.card,
        color = Color.White,
        shadowElevation = 2.dp,
    ) {
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
            val previewUrls = listing.mobileFeedPreviewImageUrls()
            // The index is remembered per listing id and URL list, so a different listing or
            // preview list starts again from its first image.
            var imageIndex by remember(listing.id, previewUrls) { mutableStateOf(0) }
            // An empty preview list yields an empty URL, and then no image is drawn over the
            // gradient.
            val imageUrl = previewUrls.getOrElse(imageIndex) { "" }
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(205.dp)
                    .background(Brush.verticalGradient(listOf(Color(0xFFEFF2F6), Color.White))),
                contentAlignment = Alignment.TopStart,
            ) {
                if (imageUrl.isNotEmpty()) {
                    AsyncImage(
                        model = imageUrl,
                        contentDescription = listing.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                        // Fall back to the next preview image when one fails to load.
                        onError = { if (imageIndex < previewUrls.lastIndex) imageIndex += 1 },
                    )
                }
                if (listing.categoryName.isNotEmpty()) {
                    Surface(
                        modifier = Modifier.align(Alignment.TopStart).padding(8.dp),
                        shape = AppCorners.control,
                        color = Color.White.copy(alpha = .90f),
                    ) {
                        Text(
                            listing.categoryName,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                            fontSize = 11.sp,
                        )
                    }
                }
            }
            Column(Modifier.fillMaxSize().padding(10.dp), horizontalAlignment = Alignment.Start) {
                AppWorkName(
                    text = listing.title,
                    tmdb = listing.officialPick,
                    mediaType = listing.badgeCategory,
                    workType = listing.id,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 19.sp,
                    maxLines = 1,
                )
                Spacer(Modifier.height(4.dp))
                // An empty summary is replaced by a single space, so the fixed 32dp two-line slot
                // still holds a text line.
                Text(
                    listing.summary.ifEmpty { " " },
                    modifier = Modifier.height(32.dp),
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    maxLines = 2,
                )
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (listing.iconUrl.isNotEmpty()) {
                        AsyncImage(model = listing.iconUrl, contentDescription = null, modifier = Modifier.size(20.dp).clip(CircleShape))
                        Spacer(Modifier.width(5.dp))
                    }
                    Text(
                        listing.authorName.ifEmpty { "Lumeno 创作者" },
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.secondary,
                        fontSize = 11.sp,
                        maxLines = 1,
                    )
                    Icon(Icons.Default.FavoriteBorder, null, modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.secondary)
                    Spacer(Modifier.width(2.dp))
                    // The like count comes from rememberDisplayedWorkMetrics for this listing and
                    // is formatted for display by formatInteractionCount.
                    Text(formatInteractionCount(rememberDisplayedWorkMetrics(listing).likes), color = MaterialTheme.colorScheme.secondary, fontSize = 10.sp)
                }
                // The weighted spacer pushes the details button to the bottom of the card, however
                // tall the text above it is.
                Spacer(Modifier.weight(1f))
                Surface(
                    onClick = onOpenDetail,
                    shape = AppCorners.control,
                    color = MaterialTheme.colorScheme.primaryContainer,
                    contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                ) {
                    Text("查看详情", modifier = Modifier.fillMaxWidth().padding(vertical = 7.dp), textAlign = TextAlign.Center, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * A draggable exit button that lives inside the safe drawing area and is clipped to it. When
 * dropped near an edge it tucks half of itself off screen. A tap then first brings it back, and
 * only a tap while it is fully on screen calls onExit.
 */
@Composable
fun BoxScope.FloatingFullscreenExitButton(
    onExit: () -> Unit,
) {
    val density = LocalDensity.current
    val buttonSize = 52.dp
    // The touch area is 20dp larger than the visible 52dp circle, which makes the handle easier to
    // grab.
    val buttonSizePx = with(density) { buttonSize.roundToPx() }
    val touchSizePx = with(density) { (buttonSize + 20.dp).roundToPx() }
    // Part of the handle that stays on screen while it rests against an edge.
    val visibleEdgePx = buttonSizePx - buttonSizePx / 2

    BoxWithConstraints(
        modifier = Modifier
            .matchParentSize()
            .safeDrawingPadding()
            .clipToBounds(),
    ) {
        val maxWidthPx = with(density) { maxWidth.roundToPx() }
        val maxHeightPx = with(density) { maxHeight.roundToPx() }
        // The hidden bounds let the handle's origin move past each edge until only visibleEdgePx
        // remains on screen. For example, with a 156px button, minHiddenX is -78 and, for a 1080px
        // width, maxHiddenX is 1002.
        val minHiddenX = -buttonSizePx + visibleEdgePx
        val maxHiddenX = maxWidthPx - visibleEdgePx
        val minHiddenY = -buttonSizePx + visibleEdgePx
        val maxHiddenY = maxHeightPx - visibleEdgePx
        val minButtonX = 0
        val minButtonY = 0
        // The fully visible bounds are floored at 0, so an area smaller than the button still
        // gives a valid range.
        val maxButtonX = (maxWidthPx - buttonSizePx).coerceAtLeast(0)
        val maxButtonY = (maxHeightPx - buttonSizePx).coerceAtLeast(0)
        val edgeSnapPx = with(density) { 18.dp.roundToPx() }

        // The position is keyed on the area's size. A resize or rotation resets the handle to the
        // right edge, a quarter of the way down.
        var overlayOffset by remember(maxWidthPx, maxHeightPx) {
            mutableStateOf(
                IntOffset(
                    x = maxButtonX,
                    y = (maxHeightPx / 4).coerceIn(0, maxButtonY),
                )
            )
        }

        // The touch box itself must stay inside the area, so its offset is clamped on its own
        // scale.
        val maxOverlayX = (maxWidthPx - touchSizePx).coerceAtLeast(0)
        val maxOverlayY = (maxHeightPx - touchSizePx).coerceAtLeast(0)
        val clampedOverlayOffset = IntOffset(
            x = overlayOffset.x.coerceIn(0, maxOverlayX),
            y = overlayOffset.y.coerceIn(0, maxOverlayY),
        )
        // Position of the visible handle inside the touch area.
        val handleOffset = IntOffset(
            x = overlayOffset.x - clampedOverlayOffset.x,
            y = overlayOffset.y - clampedOverlayOffset.y,
        )

        fun clamped(offset: IntOffset): IntOffset =
            clampFullscreenExitHandle(offset, maxWidthPx, maxHeightPx, buttonSizePx)

        // Dropped near an edge, the handle tucks half of itself behind that edge.
        fun settleAfterDrag(offset: IntOffset): IntOffset {
            var settled = IntOffset(
                offset.x.coerceIn(minButtonX, maxButtonX),
                offset.y.coerceIn(minButtonY, maxButtonY),
            )
            if (offset.x <= edgeSnapPx) {
                settled = settled.copy(x = minHiddenX)
            } else if (maxButtonX - offset.x <= edgeSnapPx) {
                settled = settled.copy(x = maxHiddenX)
            } else if (offset.y <= edgeSnapPx) {
                settled = settled.copy(y = minHiddenY)
            } else if (maxButtonY - offset.y <= edgeSnapPx) {
                settled = settled.copy(y = maxHiddenY)
            }
            return clamped(settled)
        }

        // Pulls a tucked handle back into the fully visible range along whichever axis it
        // overhangs.
        fun reveal(offset: IntOffset): IntOffset = IntOffset(
            offset.x.coerceIn(minButtonX, maxButtonX),
            offset.y.coerceIn(minButtonY, maxButtonY),
        )

        // The handle counts as fully visible only when its offset lies inside both button ranges.
        // Any tucked position fails this test.
        fun isFullyVisible(offset: IntOffset): Boolean =
            offset.x in minButtonX..maxButtonX && offset.y in minButtonY..maxButtonY

        Box(
            modifier = Modifier
                .offset { clampedOverlayOffset }
                .size(buttonSize + 20.dp)
                .excludeSystemBackGesture()
                .pointerInput(maxWidthPx, maxHeightPx) {
                    detectDragGestures(
                        onDragEnd = { overlayOffset = settleAfterDrag(overlayOffset) },
                        onDragCancel = { overlayOffset = settleAfterDrag(overlayOffset) },
                    ) { change, dragAmount ->
                        change.consume()
                        // Each drag step is rounded to whole pixels and added to the offset, then
                        // the sum passes through clampFullscreenExitHandle with the area and
                        // button sizes.
                        overlayOffset = clamped(
                            overlayOffset + IntOffset(dragAmount.x.roundToInt(), dragAmount.y.roundToInt())
                        )
                    }
                }
                .clickable {
                    // A tucked-away handle is first brought fully on screen before it exits.
                    if (isFullyVisible(overlayOffset)) {
                        // The same tap handler either exits or reveals, depending on the current
                        // offset.
                        onExit()
                    } else {
                        overlayOffset = reveal(overlayOffset)
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            Box(
                modifier = Modifier
                    .offset { handleOffset }
                    .size(buttonSize)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.58f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.FullscreenExit,
                    contentDescription = "退出全屏",
                    modifier = Modifier.size(24.dp),
                    tint = Color.White,
                )
            }
        }
    }
}

/**
 * Attaches a whole-page horizontal gesture. A leftward drag drives detail-open progress and opens
 * the detail at its release, and a rightward drag past the threshold opens discover. When
 * disabled, or when runtimeInteractive is true, the modifier is returned unchanged.
 */
@Composable
fun Modifier.homeStoreWorkSwitchGesture(
    enabled: Boolean,
    runtimeInteractive: Boolean,
    onOpenDetail: () -> Unit,
    onStartDetail: () -> Unit = {},
    onProgress: (Float) -> Unit = {},
    onCancelDetail: () -> Unit = {},
    onOpenDiscover: () -> Unit,
    detailOpenDistancePx: Float,
    discoverThresholdPx: Float,
    deferDiscoverSwipe: Boolean = false,
    canDragDetail: () -> Boolean = { true },
): Modifier {
    // Callbacks go through rememberUpdatedState because the pointerInput block below is keyed only
    // on distances and the defer flag. It would otherwise keep calling stale lambdas.
    val openDetail by rememberUpdatedState(onOpenDetail)
    val startDetail by rememberUpdatedState(onStartDetail)
    val progressDetail by rememberUpdatedState(onProgress)
    val cancelDetail by rememberUpdatedState(onCancelDetail)
    val openDiscover by rememberUpdatedState(onOpenDiscover)
    val canDrag by rememberUpdatedState(canDragDetail)
    if (!enabled || !shouldCaptureWholeStorePage(runtimeInteractive)) return this
    return pointerInput(detailOpenDistancePx, discoverThresholdPx, deferDiscoverSwipe) {
        awaitEachGesture {
            // Down events that were already consumed are still accepted, so the page tracks swipes
            // that begin on clickable children.
            val down = awaitFirstDown(requireUnconsumed = false)
            var dragTotal = Offset.Zero
            var detailStarted = false
            do {
                val event = awaitPointerEvent()
                // Only the first pointer is followed. If its change is missing, the loop ends and
                // the release logic below runs on the drag so far.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                dragTotal += change.position - change.previousPosition
                // Another handler consuming the movement ends this gesture. A detail swipe that
                // has already started is cancelled so that its progress does not hang.
                if (change.isConsumed) {
                    if (detailStarted) cancelDetail()
                    return@awaitEachGesture
                }
                // Movement is only acted on while the total drag is more horizontal than vertical.
                // A tie counts as vertical.
                if (abs(dragTotal.x) <= abs(dragTotal.y)) continue
                // canDrag is only asked before the detail swipe starts. Once started, the swipe
                // keeps going even if canDrag would now return false.
                if (dragTotal.x < 0f && (detailStarted || canDrag())) {
                    if (!detailStarted) {
                        detailStarted = true
                        startDetail()
                    }
                    // The progress value is the leftward distance over the open distance, clamped.
                    // For example, a -150px drag against 300px gives 0.5.
                    progressDetail((-dragTotal.x / detailOpenDistancePx).coerceIn(0f, 1f))
                    change.consume()
                } else if (!detailStarted && !deferDiscoverSwipe && dragTotal.x >= discoverThresholdPx) {
                    change.consume()
                    openDiscover()
                    return@awaitEachGesture
                }
            } while (change.pressed)
            // After release, the detail opens only if the full open distance was covered.
            // Otherwise it is cancelled. For example, -290px against 300px cancels.
            if (detailStarted) {
                if (-dragTotal.x >= detailOpenDistancePx) openDetail() else cancelDetail()
            } else if (deferDiscoverSwipe && dragTotal.x >= discoverThresholdPx) {
                openDiscover()
            }
        }
    }
}

/**
 * Turns a leftward horizontal drag into an offset for closing the detail, starting from the value
 * that onStart returns. On release it closes once the offset reaches 24% of closeDistancePx, and
 * otherwise calls onCancel, which by default resets the offset to 0.
 */
@Composable
fun Modifier.homeStoreDetailSwipeBackGesture(
    enabled: Boolean,
    closeDistancePx: Float,
    onOffset: (Float) -> Unit,
    onClose: () -> Unit,
    onStart: () -> Float = { 0f },
    onCancel: () -> Unit = { onOffset(0f) },
): Modifier {
    // These are held as updated state so the long-running pointer loop always calls the latest
    // lambdas.
    val offsetProgress by rememberUpdatedState(onOffset)
    val close by rememberUpdatedState(onClose)
    val start by rememberUpdatedState(onStart)
    val cancel by rememberUpdatedState(onCancel)
    if (!enabled) return this

    return pointerInput(enabled, closeDistancePx) {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            // A gesture whose down event was entirely consumed by children is ignored.
            if (currentEvent.changes.all { it.isConsumed }) return@awaitEachGesture
            var initialOffset = 0f
            var handling = false
            var dragTotal = Offset.Zero
            do {
                // Reading on the Final pass lets children handle each move first. If a child
                // consumes a move before this gesture takes over, the swipe-back is not started.
                val event = awaitPointerEvent(PointerEventPass.Final)
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                dragTotal += change.position - change.previousPosition
                if (!handling) {
                    // Once handling starts, it continues until release regardless of direction or
                    // consumption by others.
                    if (!shouldHandleDetailSwipeBack(dragTotal.x, dragTotal.y, change.isConsumed)) continue
                    handling = true
                    // start() lets the swipe resume from an offset that is already non-zero. A
                    // negative value is treated as 0.
                    initialOffset = start().coerceAtLeast(0f)
                }
                // Leftward movement raises the offset. For example, starting at 0 with dx = -200,
                // the offset is 200, clamped to closeDistancePx.
                offsetProgress((initialOffset - dragTotal.x).coerceIn(0f, closeDistancePx))
                change.consume()
            } while (change.pressed)

            if (!handling) return@awaitEachGesture
            // For example, with a 1000px close distance, an offset of 240px or more closes the
            // detail, and 239px cancels it.
            if (initialOffset - dragTotal.x >= closeDistancePx * 0.24f) {
                close()
            } else {
                cancel()
            }
        }
    }
}

/**
 * Pure test for starting a swipe-back. It needs a leftward move of more than 16px, in the
 * pointer's pixel units, that is more than 1.2 times the vertical move, and nothing consumed. For
 * example, dx = -30 and dy = 20 passes (30 > 24), while dy = 26 fails (30 < 31.2).
 */
fun shouldHandleDetailSwipeBack(
    dx: Float,
    dy: Float,
    alreadyConsumed: Boolean,
): Boolean {
    if (alreadyConsumed) return false
    val absX = abs(dx)
    val absY = abs(dy)
    return dx < 0f && absX > 16f && absX > absY * 1.2f
}

/**
 * The page captures swipes only when the runtime is not interactive. This is a plain negation of
 * the flag.
 */
fun shouldCaptureWholeStorePage(
    runtimeInteractive: Boolean,
): Boolean = !runtimeInteractive

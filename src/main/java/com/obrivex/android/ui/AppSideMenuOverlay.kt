/*
 * Renders the side menu over the app shell, plus several pieces used inside the drawer.
 * AppSideMenuOverlay keeps the drawer's horizontal offset and a coroutine scope, and hands both,
 * with the shell's callbacks, to AppSideMenuDrawer. Behind the drawer it draws a fading scrim;
 * both the scrim and back call onClose. The other composables render a function grid paged in
 * sixes, a single tile, a notifications summary card and a frequent-works card. Each shrinks its
 * sizes and spacing when compact or phoneLandscape is set.
 */
package com.obrivex.android.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

/**
 * The side menu over the shell: a dimmed scrim that closes it and the sliding drawer. Back closes
 * it too. Each entry's callback is the shell's; the drawer itself only closes on drag or scrim.
 */
@Composable
internal fun AppSideMenuOverlay(
    visible: Boolean,
    loggedIn: Boolean,
    nickname: String,
    username: String,
    avatarUrl: String?,
    unreadCount: Long,
    messages: List<SystemMessage>,
    works: List<FrequentWorkItem>,
    onClose: () -> Unit,
    onMe: () -> Unit,
    onCommunity: () -> Unit,
    onRanking: () -> Unit,
    onNotifications: () -> Unit,
    onActivities: () -> Unit,
    onFrequentWorks: () -> Unit,
    onHome: () -> Unit,
    onSearch: () -> Unit,
    onWork: (FrequentWorkItem) -> Unit,
    onCreator: () -> Unit,
    onCreatorDeployments: () -> Unit,
    onContact: () -> Unit,
    onAbout: () -> Unit,
    onSettings: () -> Unit,
) {
    // Tied to this composable's lifetime, so coroutines launched in it are cancelled when the
    // overlay leaves composition.
    val scope = rememberCoroutineScope()
    // Remembered so the offset survives recomposition; the snap below resets it to fully open each
    // time visible turns true.
    val drawerOffsetX = remember { Animatable(0f) }
    // A drawer dragged closed is left at its offset; reopening starts it fully open again.
    LaunchedEffect(visible) { if (visible) drawerOffsetX.snapTo(0f) }
    PlatformBackHandler(visible, onClose)
    // The scrim fades with visible. A null interactionSource and null indication give it no
    // ripple, and any tap on it calls onClose.
    AnimatedVisibility(visible, enter = fadeIn(), exit = fadeOut()) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.32f))
                .clickable(interactionSource = null, indication = null, onClick = onClose),
        )
    }
    val density = LocalDensity.current
    // The drawer stays composed even when visible is false: visibility is passed in rather than
    // gating composition, unlike the scrim. The lambda AppSideMenuDrawer returns is invoked with
    // this full-size BoxWithConstraints scope.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // currentDisplayName falls back to username when nickname is empty or whitespace only, and
        // userId carries the username as well.
        AppSideMenuDrawer(
            density = density,
            visible = visible,
            drawerOffsetX = drawerOffsetX,
            scope = scope,
            onDismiss = onClose,
            messages = messages,
            unreadCount = unreadCount,
            onMessages = onNotifications,
            frequentWorks = works,
            onOpenFrequentWork = onWork,
            onFrequentWorksMore = onFrequentWorks,
            onFrequentWorksEmpty = onHome,
            onActivities = onActivities,
            onCommunity = onCommunity,
            onRanking = onRanking,
            onCreatorStudio = onCreator,
            onCloudServers = onCreatorDeployments,
            onContactUs = onContact,
            onAboutUs = onAbout,
            onProfile = onMe,
            onSettings = onSettings,
            avatarUrl = avatarUrl,
            isLoggedIn = loggedIn,
            currentDisplayName = nickname.ifBlank { username },
            userId = username,
        )(this)
    }
}

/** The drawer's function tiles, six to a grid of two rows. */
@Composable
internal fun DrawerFunctionGrid(phoneLandscape: Boolean, functions: List<DrawerFunction>) {
    // AnimatedContent switches between the compact and regular layouts when phoneLandscape
    // changes; compact tightens the page spacing from 18dp to 14dp.
    AnimatedContent(targetState = phoneLandscape, label = "drawerFunctionGrid") { compact ->
        Column(verticalArrangement = Arrangement.spacedBy(if (compact) 14.dp else 18.dp)) {
            // chunked(6) splits the tiles into pages, so 14 functions give pages of 6, 6 and 2,
            // and an empty list renders nothing. Each page is drawn by the lambda from
            // DrawerFunctionGridContent, which is called with the AnimatedContent scope and the
            // compact flag.
            functions.chunked(6).forEach { page -> DrawerFunctionGridContent(compact, page)(this@AnimatedContent, compact) }
        }
    }
}

@Composable
internal fun DrawerFunctionTile(item: DrawerFunction, compact: Boolean, modifier: Modifier = Modifier) {
    // The minimum height is 58dp when compact and 66dp otherwise; taps go through
    // noRippleClickable to item.onClick.
    Column(
        modifier = modifier.heightIn(min = if (compact) 58.dp else 66.dp).noRippleClickable(onClick = item.onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // An artwork wins over the vector icon. The artwork draws at 30 or 36dp, while the
        // fallback Icon draws at 24 or 28dp, tinted textPrimary, with no content description
        // because the label below names the tile.
        if (item.artwork != null) {
            LineFeatureIcon(item.artwork, size = if (compact) 30.dp else 36.dp)
        } else {
            Icon(item.icon, contentDescription = null, tint = AppPalette.textPrimary, modifier = Modifier.size(if (compact) 24.dp else 28.dp))
        }
        // maxLines is 1 with no overflow setting, so a long label is clipped rather than wrapped.
        Text(item.label, color = AppPalette.textPrimary, fontSize = if (compact) 11.sp else 12.sp, maxLines = 1)
    }
}

/** The latest system notice and the unread count; tapping it opens the notifications. */
@Composable
internal fun DrawerNotificationsCard(
    messages: List<SystemMessage>,
    unreadCount: Long,
    phoneLandscape: Boolean,
    onMessages: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth().noRippleClickable(onClick = onMessages),
        shape = AppCorners.card,
        color = AppPalette.surfaceMuted,
    ) {
        // Padding drops from 14dp to 10dp, and the bell from 34dp to 28dp, in phone landscape.
        Row(Modifier.padding(if (phoneLandscape) 10.dp else 14.dp), verticalAlignment = Alignment.CenterVertically) {
            LineFeatureIcon(LineFeatureArtwork.Bell, size = if (phoneLandscape) 28.dp else 34.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("通知", color = AppPalette.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                // Only messages.firstOrNull() is shown; an empty list shows the fallback text
                // instead.
                Text(
                    messages.firstOrNull()?.title ?: "暂无新通知",
                    color = AppPalette.textSecondary,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The badge appears only for a positive count and caps its text: 7 shows "7" and 100
            // shows "99+", while zero or a negative count shows no badge.
            if (unreadCount > 0) {
                Text(
                    if (unreadCount > 99) "99+" else unreadCount.toString(),
                    color = Color.White,
                    fontSize = 11.sp,
                    modifier = Modifier.background(AppPalette.danger, AppCorners.control).padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
        }
    }
}

/** The recently played works: open, pin or delete one; "更多" lists them all. */
@Composable
internal fun FrequentWorksCard(
    frequentWorks: List<FrequentWorkItem>,
    phoneLandscape: Boolean,
    onOpenFrequentWork: (FrequentWorkItem) -> Unit,
    onMore: () -> Unit,
    onEmptyClick: () -> Unit,
    onTogglePin: (FrequentWorkItem) -> Unit,
    onDelete: (FrequentWorkItem) -> Unit,
) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = AppCorners.card, color = AppPalette.surfaceMuted) {
        Column(Modifier.padding(if (phoneLandscape) 10.dp else 14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("常玩作品", color = AppPalette.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, modifier = Modifier.weight(1f))
                // 更多 is offered only when there is at least one work; an empty list shows a hint
                // instead, and tapping it calls onEmptyClick.
                if (frequentWorks.isNotEmpty()) {
                    Text("更多", color = AppPalette.textSecondary, fontSize = 12.sp, modifier = Modifier.noRippleClickable(onClick = onMore))
                }
            }
            if (frequentWorks.isEmpty()) {
                Text(
                    "还没有玩过的作品，去首页看看",
                    color = AppPalette.textSecondary,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 8.dp).noRippleClickable(onClick = onEmptyClick),
                )
            }
            // At most three works are listed: five works show the first three, and the rest are
            // reached through onMore.
            frequentWorks.take(3).forEach { work ->
                Row(
                    Modifier.fillMaxWidth().padding(top = 8.dp).noRippleClickable { onOpenFrequentWork(work) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon loads from work.icon at 32dp, with no content description because
                    // the title follows it.
                    AsyncImage(model = work.icon, contentDescription = null, modifier = Modifier.size(32.dp))
                    Spacer(Modifier.width(10.dp))
                    Text(work.title, color = AppPalette.textPrimary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    // These buttons sit inside the row's clickable, and a tap on a button runs
                    // that button's own callback.
                    IconButton(onClick = { onTogglePin(work) }, modifier = Modifier.size(32.dp)) {
                        // The pin glyph is the same either way and only its description changes:
                        // pinnedAt above 0 reads as pinned, so 0 means unpinned.
                        Icon(Icons.Outlined.PushPin, contentDescription = if (work.pinnedAt > 0) "取消置顶" else "置顶", tint = AppPalette.textSecondary)
                    }
                    IconButton(onClick = { onDelete(work) }, modifier = Modifier.size(32.dp)) {
                        Icon(Icons.Outlined.Delete, contentDescription = "删除", tint = AppPalette.textSecondary)
                    }
                }
            }
        }
    }
}

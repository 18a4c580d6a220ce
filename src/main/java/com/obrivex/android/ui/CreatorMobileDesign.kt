/*
 * Provides the shared look and the building blocks for the creator screens: a Material 3 theme,
 * card groups, tappable rows, a segmented picker, a bottom action bar, a modal sheet and a
 * detail-page frame. CreatorMobileTheme wraps the others so that its color scheme and AppCorners
 * shapes reach the Material components inside. CreatorServiceHub puts CreatorGroup and CreatorRow
 * together into three entries, and each entry hands a CreatorStudioSection back to the caller.
 * CreatorDetail frames a sub-page with a back row, a scrolling body and an optional bottom slot
 * such as CreatorBottomAction. Apart from scroll and sheet state, selection and navigation stay
 * with the callers' callbacks.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

val CreatorOrange = Color(0xFFFF9800)
val CreatorInk = Color(0xFF17191C)
val CreatorMuted = Color(0xFF6F747E)
val CreatorSoft = Color(0xFFF6F7F8)
/**
 * This is a static composition local, so a change to a provided value recomposes the whole subtree
 * under the provider. A read with no provider above it yields the default given here.
 */
val LocalCreatorHeader = staticCompositionLocalOf { "" }
/**
 * The value receives a nullable () -> Unit, so a screen can pass a handler or null. With no
 * provider, the default lambda ignores what it is given, so registering has no effect.
 */
val LocalCreatorBackRegistration = staticCompositionLocalOf<(((() -> Unit)?) -> Unit)> { {} }

@Composable
fun CreatorMobileTheme(content: @Composable () -> Unit) {
    // onPrimary is CreatorInk, so Button content in this theme takes that color. The shapes come
    // from AppCorners.material, so Material components use those corners.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = CreatorOrange,
            onPrimary = CreatorInk,
            primaryContainer = Color(0xFFE9EBEF),
            onPrimaryContainer = Color(0xFF282C32),
            secondary = CreatorOrange,
            secondaryContainer = Color(0xFFE9EBEF),
            onSecondaryContainer = Color(0xFF282C32),
            background = Color.White,
            surface = Color.White,
            onSurface = CreatorInk,
            surfaceVariant = CreatorSoft,
            onSurfaceVariant = CreatorMuted,
            outline = Color(0xFFDADDE2),
            outlineVariant = Color(0xFFECEEF1)
        ),
        shapes = AppCorners.material,
        content = content
    )
}

// ── Header art ──
// Full-width drawable at the given height in dp.
// Always uses ContentScale.Fit (never Crop) so the drawable's native aspect
// is preserved.
@Composable
fun CreatorArt(resource: DrawableResource, height: Int = 150) {
    // With Fit, a 300x100 drawable in a 360dp by 150dp box scales by min(1.2, 1.5) = 1.2 to
    // 360x120. Centered, that leaves 15dp empty above and 15dp below.
    Image(
        painter = painterResource(resource),
        contentDescription = null,
        modifier = Modifier.fillMaxWidth().height(height.dp),
        contentScale = ContentScale.Fit
    )
}

@Composable
fun CreatorRow(title: String, subtitle: String = "", icon: ImageVector = Icons.Default.ChevronRight, action: () -> Unit) {
    // clickable comes before padding, so the touch area and the ripple include the padding.
    // heightIn keeps the row at least 48dp tall.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(onClick = action)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Both icons pass a null description, so screen readers announce only the texts.
        Icon(icon, null, Modifier.size(23.dp), tint = CreatorInk)
        // weight(1f) gives the texts all the width left after the two icons and the 12dp gaps,
        // which pushes the trailing chevron to the end.
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            // A blank subtitle, whether empty or only whitespace, is dropped, and the row then
            // shows only the title, centered vertically.
            if (subtitle.isNotBlank()) Text(subtitle, color = CreatorMuted, fontSize = 12.sp)
        }
        Icon(Icons.Default.ChevronRight, null, Modifier.size(20.dp), tint = CreatorMuted)
    }
}

@Composable
fun CreatorGroup(title: String = "", content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppCorners.card,
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFECEEF1))
    ) {
        // The title line appears only when the title is not blank. content runs in this Column's
        // scope, so callers can use ColumnScope modifiers.
        Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp), content = {
            if (title.isNotBlank()) Text(title, Modifier.padding(vertical = 10.dp), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            content()
        })
    }
}

/**
 * options are (id, label) pairs and selection is matched by id. A segment is highlighted only when
 * selected equals its id. No state is kept: a tap only reports the id through onSelect, and the
 * caller must pass it back as selected.
 */
@Composable
fun CreatorSegments(options: List<Pair<String,String>>, selected: String, onSelect: (String) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppCorners.card)
            .background(CreatorSoft)
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Every segment gets weight 1f, so widths are equal whatever the label length. For
        // example, three options in a 360dp row lose 6dp to padding and 8dp to gaps, which leaves
        // 346dp, or about 115.3dp each.
        options.forEach { (id, label) ->
            Surface(
                modifier = Modifier.weight(1f).heightIn(min = 44.dp).clickable { onSelect(id) }, shape = AppCorners.card,
                color = if (selected == id) Color.White else Color.Transparent,
                border = if (selected == id) BorderStroke(1.dp, Color(0xFFE9EBEF)) else null
            ) {
                Box(Modifier.padding(horizontal = 6.dp, vertical = 11.dp), contentAlignment = Alignment.Center) {
                    Text(label, fontSize = 14.sp, fontWeight = if (selected == id) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
    }
}

@Composable
fun CreatorBottomAction(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    // Padding comes before heightIn, so the 52dp minimum applies to the button inside the 10dp
    // margins. When enabled is false, the Button ignores taps.
    Surface(color = Color.White, shadowElevation = 3.dp) {
        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp).heightIn(min = 52.dp),
            enabled = enabled,
            shape = AppCorners.control
        ) { Text(label) }
    }
}

@Composable
fun CreatorSheet(title: String, close: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // skipPartiallyExpanded opens the sheet straight to full height. Any dismissal calls close,
    // and the caller must then stop composing CreatorSheet for the sheet to go away.
    ModalBottomSheet(onDismissRequest = close, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Color.White) {
        // The inset paddings come before verticalScroll, so the navigation bar and the keyboard
        // shrink the scroll viewport and the content can still scroll above the keyboard.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

// ── 作品服务：三入口总览 ──
// 创作 / 运行 / 运营 各有专属空间。
@Composable
fun CreatorServiceHub(select: (CreatorStudioSection) -> Unit) {
    PortalPage(title = "作品服务", subtitle = "制作、运行与运营，各有专属空间") {
        // Each entry is an item in its own card. The rows map in order to Publish, Deployments and
        // Earnings, and the hub only reports the choice through select.
        item {
            CreatorGroup {
                CreatorRow(
                    "创作空间",
                    "投稿、草稿、数据分析",
                    icon = Icons.Default.Layers,
                ) { select(CreatorStudioSection.Publish) }
            }
        }
        item {
            CreatorGroup {
                CreatorRow(
                    "运行空间",
                    "我的直播间、开播中心",
                    icon = Icons.Default.Cloud,
                ) { select(CreatorStudioSection.Deployments) }
            }
        }
        item {
            CreatorGroup {
                CreatorRow(
                    "运营空间",
                    "活动报名与商业权益",
                    icon = Icons.Default.Star,
                ) { select(CreatorStudioSection.Earnings) }
            }
        }
    }
}

// ── 子页面外框：返回 + 标题 ──
@Composable
fun CreatorDetail(
    title: String,
    close: () -> Unit,
    bottom: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(color = Color.White, modifier = Modifier.fillMaxSize()) {
        // The column stacks three parts: the header row, the body weighted to 1f, then bottom.
        // Because the body takes only the leftover height, the bottom slot stays pinned under it
        // and does not scroll.
        Column(Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp).padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                AppBackButton(close)
                Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            // weight comes before verticalScroll, so the viewport is the bounded leftover height.
            // Padding after the scroll puts the 16dp inside the scrolling content.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) { content() }
            // When bottom is null nothing is drawn here, and the body reaches the bottom of the
            // screen.
            bottom?.invoke()
        }
    }
}

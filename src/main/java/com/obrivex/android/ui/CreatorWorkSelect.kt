/*
 * Renders a picker for choosing which published work to update. A tappable card shows the current
 * choice, and a dropdown anchored under it lists every work plus an option to clear the choice.
 * The selection is not stored here: the caller passes selectedId in and receives picks through
 * onSelect, with an empty string meaning cleared. The only local state is the open/closed flag and
 * the card's measured width, which sizes the menu to line up with the card.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obrivex.android.core.JsonValue

@Composable
fun CreatorWorkSelect(selectedId: String, works: List<JsonValue>, enabled: Boolean, onSelect: (String) -> Unit) {
    // Menu open flag. It is toggled by tapping the card and reset to false on dismiss, on any
    // pick, and when the picker stops being selectable.
    var expanded by remember { mutableStateOf(false) }
    // Card width in pixels, written by onSizeChanged below and read when sizing the menu. It stays
    // 0 until the first layout pass.
    var triggerWidth by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    // Resolves the selected work by matching its id text. If selectedId matches nothing, such as
    // after a clear or when the work is no longer listed, this is null and the card shows a
    // placeholder. With duplicate ids, the first match wins.
    val selected = works.find { text(it, "id") == selectedId }
    // One flag gates both tapping the card and showing the menu. It is false when disabled or when
    // the list is empty.
    val selectable = enabled && works.isNotEmpty()
    // Close the menu once nothing can be selected any more.
    LaunchedEffect(selectable) {
        if (!selectable) expanded = false
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("更新哪个作品？", color = creatorMuted, fontSize = 13.sp)
        // The card and the menu share this Box so the menu anchors to the card, and measuring the
        // Box gives the width the menu copies.
        Box(Modifier.fillMaxWidth().onSizeChanged { triggerWidth = it.width }) {
            Surface(
                modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp),
                shape = AppCorners.card,
                color = Color.White,
                border = BorderStroke(1.dp, if (expanded) creatorOrange else Color(0xFFE2E5E9)),
                onClick = { expanded = !expanded },
                enabled = selectable,
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // A matched work shows its 38 dp artwork. Otherwise a grey tile with a generic
                    // icon keeps the row the same height.
                    if (selected != null) WorkSelectArtwork(selected, 38)
                    else Surface(shape = AppCorners.card, color = Color(0xFFE9EBEF)) {
                        Box(Modifier.size(38.dp), contentAlignment = Alignment.Center) {
                            Icon(Icons.Filled.Widgets, null, Modifier.size(20.dp), tint = creatorOrange)
                        }
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        // A blank name falls back to one of two messages. The "nothing to update"
                        // message appears only when enabled with an empty list. Every other case,
                        // including a disabled picker or a matched work with a blank name, shows
                        // the choose prompt.
                        val title = text(selected, "name").ifBlank {
                            if (enabled && works.isEmpty()) "暂无可更新作品" else "请选择已发布作品"
                        }
                        Text(title, color = if (selected == null) creatorMuted else creatorInk, fontSize = 14.sp, fontWeight = if (selected == null) FontWeight.Normal else FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        if (selected != null) Text("当前版本 ${text(selected, "versionName").ifBlank { "未提供" }}", color = creatorMuted, fontSize = 11.sp)
                    }
                    Icon(if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown, "选择作品", tint = creatorOrange, modifier = Modifier.size(20.dp))
                }
            }

            DropdownMenu(
                expanded = expanded && selectable,
                onDismissRequest = { expanded = false },
                modifier = Modifier.width(with(density) { triggerWidth.toDp() }).heightIn(max = 340.dp),
                shape = AppCorners.card,
                containerColor = Color.White,
                tonalElevation = 0.dp,
                shadowElevation = 8.dp,
                border = BorderStroke(1.dp, Color(0xFFECEEF1)),
            ) {
                Text("选择要更新的作品", Modifier.padding(horizontal = 18.dp, vertical = 10.dp), color = creatorMuted, fontSize = 12.sp)
                works.forEach { work ->
                    val workId = text(work, "id")
                    // The highlight compares against selectedId directly, so it follows whatever
                    // the caller passes.
                    val active = selectedId == workId
                    DropdownMenuItem(
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp).clip(AppCorners.card).background(if (active) Color(0xFFE9EBEF) else Color.White),
                        text = { CreatorWorkSelectItemText(work, active) },
                        onClick = { onSelect(workId); expanded = false },
                        contentPadding = PaddingValues(12.dp),
                    )
                }
                // The clear entry appears only when selectedId resolved to a listed work.
                if (selected != null) {
                    HorizontalDivider(Modifier.padding(horizontal = 18.dp, vertical = 6.dp), color = Color(0xFFF0F1F3))
                    DropdownMenuItem(
                        text = {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Icon(Icons.Filled.Close, null, Modifier.size(16.dp), tint = creatorMuted)
                                Text("取消选择", color = creatorMuted)
                            }
                        },
                        onClick = { onSelect(""); expanded = false },
                        contentPadding = PaddingValues(horizontal = 18.dp),
                    )
                }
            }
        }
    }
}

/**
 * Draws a square thumbnail of side size dp on a soft background, clipped to the card shape.
 */
@Composable
private fun WorkSelectArtwork(work: JsonValue, size: Int) {
    val iconUrl = text(work, "iconUrl")
    Box(Modifier.size(size.dp).clip(AppCorners.card).background(creatorSoft), contentAlignment = Alignment.Center) {
        // A blank icon URL shows a grey placeholder icon instead of attempting a load.
        if (iconUrl.isNotBlank()) {
            // ContentScale.Fit keeps the whole icon visible inside the square, with the soft
            // background filling any leftover space.
            AsyncImage(
                // Relative icon paths are served from the portal host.
                model = if (iconUrl.startsWith("/")) "https://www.portal.example$iconUrl" else iconUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        } else {
            Icon(Icons.Filled.Widgets, null, Modifier.size(22.dp), tint = Color(0xFFADB2BA))
        }
    }
}

package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.core.JsonValue

// Creator studio colours: ink for text, muted for secondary text, orange for accents.
val creatorInk = Color(0xFF1D1D1F)
val creatorMuted = Color(0xFF86868B)
val creatorOrange = Color(0xFFFF8500)
/** The soft grey behind a work's artwork while it loads or when it has none. */
val creatorSoft = Color(0xFFE9EBEF)
val conceptInk = creatorInk
val conceptOrange = creatorOrange

fun text(row: JsonValue?, key: String): String = row.text(key)
fun rows(value: JsonValue?): List<JsonValue> = value.rows()
fun flag(row: JsonValue?, key: String): Boolean = row.flag(key)
fun metricCount(row: JsonValue?, key: String): Long? = row.metricCount(key)

/** A white rounded card holding one block of a creator page, under its [title] when there is one. */
@Composable
fun PortalCard(title: String? = null, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Surface(modifier.fillMaxWidth().padding(vertical = 6.dp), shape = AppCorners.card, color = Color.White, shadowElevation = 1.dp) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!title.isNullOrBlank()) Text(title, color = creatorInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            content()
        }
    }
}

/** A line of secondary text under a creator card's title. */
@Composable
fun PortalHint(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier = modifier, color = creatorMuted, fontSize = 13.sp, lineHeight = 19.sp)
}

/** Loading spinner, or the error with a retry when [refresh] (or the resource's own reload) is given. */
@Composable
fun PortalResourceState(resource: PortalResource, refresh: (() -> Unit)? = null) {
    val retry = refresh ?: resource.reload
    when {
        resource.loading && resource.data == null -> Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.Center) {
            CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp, color = creatorOrange)
        }
        resource.error != null -> Row(verticalAlignment = Alignment.CenterVertically) {
            Text(resource.error, color = Color(0xFFD93025), fontSize = 13.sp, modifier = Modifier.weight(1f))
            if (retry != null) TextButton(onClick = retry, shape = AppCorners.control) { Text("重试") }
        }
    }
}

/**
 * Opens a path of the creator website (CREATOR_WEB); the studio's web hand-off provides it, and
 * outside the studio it does nothing.
 */
val LocalCreatorWebAction = compositionLocalOf<(String) -> Unit> { {} }

/** A button that continues on the creator website at [path]. */
@Composable
fun PortalWebButton(label: String, path: String) {
    val open = LocalCreatorWebAction.current
    OutlinedButton(onClick = { open(path) }, shape = AppCorners.control) { Text(label) }
}

/** A header cell of a small creator table. */
@Composable
fun PortalTableCell(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, color = creatorMuted, fontSize = 12.sp)
}

/** A titled section that starts folded; tapping the title shows or hides [content]. */
@Composable
fun PortalDisclosure(title: String, content: @Composable () -> Unit) {
    var open by rememberSaveable(title) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().clickable { open = !open }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), color = creatorInk, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            Icon(if (open) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = if (open) "收起" else "展开", tint = creatorMuted)
        }
        if (open) Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }
    }
}

/** A labelled choice among [options] (value to label). */
@Composable
fun PortalSelect(label: String, value: String, options: List<Pair<String, String>>, enabled: Boolean = true, onSelect: (String) -> Unit) {
    var expanded by rememberSaveable(label) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, color = creatorMuted, fontSize = 12.sp)
        Box {
            OutlinedButton(onClick = { expanded = true }, enabled = enabled, shape = AppCorners.control, modifier = Modifier.fillMaxWidth()) {
                Text(options.firstOrNull { it.first == value }?.second ?: value.ifBlank { "请选择" }, Modifier.weight(1f))
                Icon(Icons.Default.ExpandMore, contentDescription = null)
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                options.forEach { (key, text) ->
                    DropdownMenuItem(text = { Text(text) }, onClick = { expanded = false; onSelect(key) })
                }
            }
        }
    }
}

/** A work in CreatorWorkSelect's menu: its name and current version, the chosen one in bold. */
@Composable
fun CreatorWorkSelectItemText(work: JsonValue, active: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(text(work, "name"), color = creatorInk, fontSize = 14.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text("当前版本 ${text(work, "versionName").ifBlank { "未提供" }}", color = creatorMuted, fontSize = 11.sp)
    }
}

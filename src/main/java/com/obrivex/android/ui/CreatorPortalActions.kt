package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.core.JsonValue

/** The creator portal's accent for its text actions. */
val PortalBrand = creatorOrange

/** A row of a creator card's actions, wrapping onto further lines when they don't fit. */
@Composable
fun PortalActions(content: @Composable FlowRowScope.() -> Unit) {
    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
}

/** A text action of a portal card. */
@Composable
fun PortalButton(label: String, onClick: () -> Unit) {
    androidx.compose.material3.TextButton(onClick, shape = AppCorners.control) { Text(label, color = PortalBrand) }
}

/** A portal card's action opening [url] in the browser. */
@Composable
fun ExternalAction(label: String, url: String) {
    val uri = androidx.compose.ui.platform.LocalUriHandler.current
    PortalButton(label) { uri.openUri(url) }
}

/** The unpublish action's label. */
@Composable
fun SoleDistributionHint() = Text("下架作品")

/** An action's [label] that reads the work's state anew. */
@Composable
fun RefreshActionLabel(label: String) = Text(label)

/** A portal button's label: its [icon] before its [label]. */
@Composable
fun PortalButtonLabel(icon: ImageVector, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(icon, null, Modifier.size(18.dp))
        Text(label, fontSize = 14.sp)
    }
}

/** One of a portal card's actions; a [destructive] one is drawn in red. */
@Composable
fun portalAction(label: String, enabled: Boolean, destructive: Boolean = false, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        shape = AppCorners.control,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = if (destructive) Color(0xFFD93025) else creatorInk),
    ) { Text(label, fontSize = 13.sp) }
}

/** Opens [action] (a cloud function: its name and code) in the editor, with its code as the saved baseline. */
internal fun MutableState<Boolean>.chooseAction(
    name: MutableState<String>,
    code: MutableState<String>,
    baseline: MutableState<String>,
    event: MutableState<String>,
    result: MutableState<String>,
    action: JsonValue,
) {
    value = true
    name.value = text(action, "name")
    code.value = text(action, "code")
    baseline.value = code.value
    event.value = "{}"
    result.value = ""
}

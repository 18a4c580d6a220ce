package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.Composable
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
val conceptInk = creatorInk
val conceptOrange = creatorOrange

fun text(row: JsonValue?, key: String): String = row.text(key)
fun rows(value: JsonValue?): List<JsonValue> = value.rows()

/** A white rounded card holding one block of a creator page. */
@Composable
fun PortalCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Surface(modifier.fillMaxWidth().padding(vertical = 6.dp), shape = AppCorners.card, color = Color.White, shadowElevation = 1.dp) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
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

package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The empty or failed state of a discovery or ranking list: icon, title, a line of detail and a
 * button that loads again. Callers name the detail `body` or `detail` and the action `onRefresh`
 * or `onRetry`.
 */
@Composable
internal fun RealDiscoveryEmptyState(
    icon: ImageVector,
    title: String,
    body: String = "",
    onRefresh: () -> Unit = {},
    detail: String = body,
    onRetry: () -> Unit = onRefresh,
    retryLabel: String = "刷新",
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(icon, contentDescription = null, tint = AppPalette.textSecondary, modifier = Modifier.size(40.dp))
        Text(title, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, color = AppPalette.textPrimary)
        if (detail.isNotBlank()) Text(detail, fontSize = 13.sp, textAlign = TextAlign.Center, color = AppPalette.textSecondary)
        OutlinedButton(onClick = onRetry) { Text(retryLabel) }
    }
}

/** One counter under a discovery card: icon, number, label. */
@Composable
internal fun RealDiscoveryMetric(icon: ImageVector, value: Long, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = label, tint = WorkMetricIcons.color, modifier = Modifier.size(14.dp))
        Text(formatWorkMetricCount(value), fontSize = 12.sp, color = WorkMetricIcons.color, modifier = Modifier.padding(start = 3.dp))
    }
}

/*
 * Renders one system message as a card in a lazy list, stacking a category icon, a bold title, a
 * time line and the body from top to bottom with fixed spacers between them.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.formatDateTime

/**
 * The returned lambda captures message. The card is the surface colour at 78% opacity with a faint
 * white border and no elevation, so the background shows through.
 */
@Composable
internal fun rememberMessageDetailItem(message: SystemMessage): @Composable LazyItemScope.() -> Unit = {
    Surface(modifier = Modifier.fillMaxWidth(), shape = AppCorners.card, color = MaterialTheme.colorScheme.surface.copy(alpha = 0.78f), border = BorderStroke(1.dp, Color.White.copy(alpha = 0.58f)), tonalElevation = 0.dp, shadowElevation = 0.dp) {
        Column(modifier = Modifier.padding(20.dp)) {
            // The icon's category is derived from the message by notificationSource.
            NotificationCategoryIcon(source = notificationSource(message), size = 52.dp)
            Spacer(Modifier.height(16.dp))
            Text(message.title, fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp)
            Spacer(Modifier.height(8.dp))
            // A prepared timeLabel wins. If it is empty or only whitespace, for example "  ", the
            // raw time is formatted instead.
            Text(message.timeLabel.ifBlank { formatDateTime(message.time) }, color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
            Spacer(Modifier.height(20.dp))
            // The body uses onSurface explicitly, while the title keeps the default content
            // colour.
            Text(message.body, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, lineHeight = 23.sp)
        }
    }
}

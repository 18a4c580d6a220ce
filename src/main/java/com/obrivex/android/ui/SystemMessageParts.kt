/*
 * The pieces of a notification category's system messages: MessageCard (a message in the list;
 * a long press reveals its copy, share, mark-read and delete actions) and MessageDetailPage (an
 * opened message with copy and share).
 */
package com.obrivex.android.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.formatDateTime

/** A system message in its category's list: a tap opens it, a long press shows or hides its actions. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageCard(
    message: SystemMessage,
    opened: Boolean,
    onReveal: () -> Unit,
    onConceal: () -> Unit,
    onOpen: () -> Unit,
    onCopy: () -> Unit,
    onShare: () -> Unit,
    onMarkRead: () -> Unit,
    onDelete: () -> Unit,
) {
    Surface(
        Modifier.fillMaxWidth().clip(AppCorners.card).combinedClickable(onClick = onOpen, onLongClick = if (opened) onConceal else onReveal),
        shape = AppCorners.card,
        color = AppPalette.canvas,
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(message.title, fontWeight = FontWeight.Bold, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                if (!message.read) Box(Modifier.padding(start = 8.dp).size(8.dp).clip(CircleShape).background(AppPalette.accent))
            }
            Text(message.timeLabel.ifBlank { formatDateTime(message.time) }, color = AppPalette.textSecondary, fontSize = 12.sp)
            Text(message.body, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp))
            if (opened) {
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onCopy) { Text("复制") }
                    TextButton(onClick = onShare) { Text("分享") }
                    if (!message.read) TextButton(onClick = onMarkRead) { Text("标为已读") }
                    TextButton(onClick = onDelete) { Text("删除") }
                }
            }
        }
    }
}

/** An opened system message: its detail card, with copy and share. */
@Composable
internal fun MessageDetailPage(
    opened: SystemMessage,
    onBack: () -> Unit,
    onCopy: () -> Unit,
    onShare: () -> Unit,
    modifier: Modifier,
    pageMotionActive: Boolean,
) {
    PlatformBackHandler(pageMotionActive, onBack)
    Column(modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(end = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            AppBackButton(onBack)
            Text("消息详情", fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = onCopy) { Text("复制") }
            TextButton(onClick = onShare) { Text("分享") }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp)) {
            item(key = opened.id) { rememberMessageDetailItem(opened)(this) }
        }
    }
}

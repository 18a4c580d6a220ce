/*
 * Renders the chat message list as LazyColumn content, picking one composable per message role and
 * appending a spacer footer. messageListItems emits a keyed item for each message, and each one
 * goes through messageListItem's switch on role. Deliver messages become a tappable card that
 * passes the message's deliverPath to onOpenDeliver. DeliverCard uses DeliverCardContent to draw
 * the trailing action label.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Rocket
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the message list's LazyColumn: one keyed row per message,
// followed by a footer item when there are extra messages to show.
internal fun LazyListScope.messageListItems(
    list: List<UiMessage>,
    sortedMsgs: List<UiMessage>,
    onOpenDeliver: (String) -> Unit,
    onAction: (String) -> Unit
) {
    // Compose requires each key to be unique in the list, so two messages sharing an id make the
    // lazy list throw. Stable ids also keep item state tied to its message when the list changes.
    items(
        list,
        key = { it.id }
    ) { msg ->
        messageListItem(
            msg = msg,
            onOpenDeliver = onOpenDeliver,
            onAction = onAction
        )
    }

    // Only emptiness is checked here; the footer never reads the list's contents and only renders
    // an 8dp spacer.
    if (sortedMsgs.isNotEmpty()) {
        item {
            messageListFooter(sortedMsgs, onOpenDeliver, onAction)
        }
    }
}

@Composable
private fun DeliverCard(msg: UiMessage, onClick: () -> Unit) {
    // Only the exact value "doc" counts as a document, so null or any other kind falls back to the
    // rocket icon and the run-style labels.
    val isDoc = msg.deliverKind == "doc"
    val gradient = Brush.linearGradient(Brand.gradient)
    val cardShape = AppCorners.card

    // The clickable comes after the padding in the chain, so the 12dp/6dp outer margin is not part
    // of the tap area.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp).clickable { onClick() },
        shape = cardShape,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp,
        shadowElevation = 4.dp
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.size(46.dp).clip(AppCorners.card).background(gradient),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = if (isDoc) Icons.Default.Description else Icons.Default.Rocket,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(24.dp)
                )
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text column all width left after the icon and trailing label, so
            // a long title wraps within two lines instead of pushing the label off screen.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = if (isDoc) "📄 创作者资料 · 文档" else "🚀 作品资料已就绪",
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 11.sp
                )
                Spacer(Modifier.height(2.dp))
                // A message with no deliverTitle shows a fixed default label.
                Text(
                    text = msg.deliverTitle ?: "交付物",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2
                )
            }
            Spacer(Modifier.width(8.dp))
            // This inner surface has no click handler of its own and only draws the
            // primary-colored label with no elevation.
            Surface(
                shape = AppCorners.card,
                color = MaterialTheme.colorScheme.primary,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp
            ) {
                DeliverCardContent(isDoc)
            }
        }
    }
}

@Composable
private fun messageListItem(msg: UiMessage, onOpenDeliver: (String) -> Unit, onAction: (String) -> Unit) {
    // Each role maps to exactly one card composable, so a new role has to be added to this switch.
    when (msg.role) {
        UiRole.User, UiRole.Assistant -> MessageBubble(msg)
        UiRole.Thinking -> ThinkingCard(msg)
        UiRole.Tool -> ToolCard(msg)
        UiRole.Todos -> TodoCard(msg)
        UiRole.Estimate -> EstimateCard(msg)
        UiRole.Error -> ErrorCard(msg)
        // A tap calls onOpenDeliver only when deliverPath is non-null, so a Deliver message
        // without a path shows a card that does nothing when tapped.
        UiRole.Deliver -> DeliverCard(msg) { msg.deliverPath?.let(onOpenDeliver) }
    }
}

@Composable
private fun messageListFooter(sortedMsgs: List<UiMessage>, onOpenDeliver: (String) -> Unit, onAction: (String) -> Unit) {
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun DeliverCardContent(isDoc: Boolean) {
    // The onPrimary text color matches the primary-colored surface that DeliverCard places around
    // this label.
    Text(
        text = if (isDoc) "阅读" else "运行",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = MaterialTheme.colorScheme.onPrimary,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium
    )
}

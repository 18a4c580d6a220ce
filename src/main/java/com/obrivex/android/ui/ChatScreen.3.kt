package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 消息列表：无消息时显示空态问候与推荐问答，否则显示消息并在条数变化时滚到最新一条。
@Composable
private fun MessageList(
    messages: List<UiMessage>,
    modifier: Modifier,
    onMessageAction: (String) -> Unit,
    artifacts: List<ArtifactUi>,
    onSuggestion: (String) -> Unit = {},
    onArtifactAction: (String) -> Unit = {},
) {
    val listState = rememberLazyListState()
    // Keyed on the message count, so this runs on first composition and whenever a message is
    // added or removed. Edits to existing messages do not scroll. A new count cancels any scroll
    // still animating.
    LaunchedEffect(messages.size) {
        // The guard is needed because the effect also runs while the list is empty, and lastIndex
        // is -1 then.
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.lastIndex)
    }
    if (messages.isEmpty()) {
        // 空态页：问候 + 推荐问答。
        // 整段顶部对齐（不垂直居中），标题上方留 36dp；推荐问答每行两张卡横排。
        Column(
            modifier = modifier.fillMaxSize().padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(36.dp))
            Text("Hi，朋友", color = MaterialTheme.colorScheme.onBackground, fontSize = 32.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("整理上架资料、版本说明与社区内容", color = MaterialTheme.colorScheme.secondary, fontSize = 15.sp)
            Spacer(Modifier.height(22.dp))
            Text("试试这些 ✨", color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(10.dp))
            // 推荐问答两条一行，每行两张等宽卡
            suggestions.chunked(2).forEach { rowItems ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // In a single-card last row, the 10dp gap after card 0 plus the weight-1
                    // placeholder give that card the same width as cards in full rows.
                    rowItems.forEachIndexed { i, s ->
                        SuggestionChip(s, Modifier.weight(1f)) { onSuggestion(s.prompt) }
                        if (i == 0) Spacer(Modifier.width(10.dp)) // 两卡之间留 10dp 间距
                    }
                    if (rowItems.size == 1) Spacer(Modifier.weight(1f)) // 末行单卡时补占位，保持半宽
                }
            }
        }
    } else {
        // listState is only attached here, so the scroll effect acts only when messages exist.
        LazyColumn(
            state = listState,
            modifier = modifier,
            contentPadding = PaddingValues(vertical = 8.dp),
        ) { messageItems(messages, artifacts, onArtifactAction, onMessageAction) }
    }
}

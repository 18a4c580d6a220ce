package com.obrivex.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.PublicLegalDocument

@Composable
private fun BoxWithConstraintsScope.StartupPolicyReaderContent(
    selected: MutableState<Int>,
    document: PublicLegalDocument?,
    busy: Boolean,
    feedback: String?,
    bodyReady: MutableState<Boolean>,
    openDocument: (String) -> Unit,
    onRetry: () -> Unit,
    onBack: () -> Unit,
) {
    // Short screens put the back button and document switches in a single row.
    val compact = maxHeight < 440.dp
    Column(Modifier.fillMaxSize()) {
        if (compact) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack, Modifier.weight(1f)) { Text("关闭") }
                // Both layouts must list the labels in the same order: index 0 is the privacy
                // policy, index 1 the user service agreement.
                listOf("隐私政策", "用户服务协议").forEachIndexed { i, s ->
                    TextButton(onClick = { selected.value = i }, Modifier.weight(1f)) { Text(s) }
                }
            }
        } else {
            TextButton(onClick = onBack) { Text("关闭") }
            Text(
                text = "用户协议与隐私保护",
                fontSize = 23.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp),
            )
            // selected.value must stay 0 or 1 to match the two tabs.
            TabRow(selectedTabIndex = selected.value) {
                listOf("隐私政策", "用户服务协议").forEachIndexed { i, s ->
                    Tab(selected = selected.value == i, onClick = { selected.value = i }, text = { Text(s) })
                }
            }
        }

        when {
            // A loaded document wins over busy, so a refresh keeps the current text on screen; the
            // spinner or retry button shows only while no document exists.
            document != null -> {
                // Compact screens drop the title and version line to save height.
                if (!compact) {
                    Text(
                        text = "${document.title} · ${document.version}",
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Keying on id and contentHash throws away the old body's state when a different
                // document or revised text arrives, so the new body starts fresh and reports ready
                // again.
                key(document.id, document.contentHash) {
                    // weight(1f) gives the body all height left between the header and the
                    // feedback line.
                    PublishedLegalBody(
                        contentHtml = document.contentHtml,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        onLink = openDocument,
                        onReady = { bodyReady.value = true },
                    )
                }
            }
            else -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                if (busy) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator()
                        Text("正在读取当前生效的隐私政策…", Modifier.padding(16.dp))
                    }
                } else {
                    TextButton(onClick = onRetry) { Text("重新读取") }
                }
            }
        }
        // Feedback shows under either state, with or without a document.
        feedback?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
            )
        }
    }
}

/*
 * Shows a searchable, paged list of mentionable users and reports the tapped one through select.
 * Each edit resets paging and clears the list. A LaunchedEffect keyed on query, page and requestId
 * waits 250 ms, then calls search, replacing results on page 0 and appending them on later pages.
 * A footer row shows a spinner, an error with a retry, or a load-more button.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.CommentMention

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

@Composable
fun CommentMentionPicker(
    search: suspend (String, Int) -> List<CommentMention>,
    select: (CommentMention) -> Unit,
    close: () -> Unit,
    width: Dp = 300.dp,
) {
    var query by remember { mutableStateOf("") }
    var page by remember { mutableIntStateOf(0) }
    // requestId is only an effect key. Incrementing it reruns the fetch for the same query and
    // page.
    var requestId by remember { mutableIntStateOf(0) }
    var users by remember { mutableStateOf(emptyList<CommentMention>()) }
    // Starts true so the spinner shows before the first fetch finishes. While it is true, rows
    // ignore taps.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    var hasMore by remember { mutableStateOf(false) }

    // A change to any key cancels the running effect. A keystroke during the delay therefore drops
    // the pending search, so the delay acts as a debounce.
    LaunchedEffect(query, page, requestId) {
        loading = true
        error = ""
        try {
            delay(250)
            val fetched = search(query.trim(), page)
            // Later pages are merged by id. distinctBy keeps the first occurrence, so if page 1
            // repeats id 7 from page 0, the existing entry stays in place.
            users = if (page == 0) fetched else (users + fetched).distinctBy { it.id }
            // A full page of 20 means another page may follow.
            hasMore = fetched.size == 20
        } catch (e: CancellationException) {
            // Cancellation from a newer key change is rethrown rather than shown as an error
            // message.
            throw e
        } catch (e: Exception) {
            // The fixed fallback text is used only when the exception carries no message.
            error = e.message ?: "作者加载失败"
        } finally {
            loading = false
        }
    }

    Column(Modifier.fillMaxWidth().height(width)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("选择要 @ 的作者", Modifier.padding(12.dp))
            TextButton(onClick = close) { Text("关闭") }
        }
        // Input is capped at 80 characters. The users list is cleared so that earlier results
        // never sit under a new query while page 0 loads.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it.take(80); page = 0; users = emptyList(); hasMore = false },
            Modifier.fillMaxWidth(),
            placeholder = { Text("搜索作者昵称") },
            singleLine = true,
        )
        // With fill = false the list takes only the height its items need, up to the space left in
        // the column.
        LazyColumn(Modifier.weight(1f, fill = false).fillMaxWidth()) {
            items(users, key = CommentMention::id) { user ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !loading) { select(user) }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    ObriVexAvatar(user.avatar, 38.dp)
                    Column(Modifier.weight(1f)) {
                        // A blank name falls back to a fixed prefix followed by the user's id.
                        Text(user.name.ifBlank { "用户${user.id}" }, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Blank parts are dropped before joining. Level 3 with title "A" gives
                        // "Lv.3 · A", and level 3 with a blank title gives "Lv.3".
                        Text(
                            listOf("Lv.${user.level}", user.institutionTitle).filter(String::isNotBlank).joinToString(" · "),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // The when order gives loading priority over error, and error priority over hasMore.
            // When none holds, the footer is empty.
            item {
                when {
                    loading -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(28.dp))
                    }
                    error.isNotBlank() -> Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(error)
                        // Retry bumps requestId, so the failed query and page are fetched again.
                        TextButton(onClick = { requestId++ }) { Text("重试") }
                    }
                    hasMore -> TextButton(
                        onClick = { page++ },
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                    ) { Text("加载更多") }
                }
            }
        }
    }
}

package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.AppVersionRecord
import com.obrivex.android.platform.CommunityPostSummary

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

// Keeps the update list, paging and reading state of one work, runs the loading effects,
// and lays out the timeline or the lazy list with its footer, reading dialog and post menu.
@Composable
private fun WorkUpdatesContent(
    model: AppViewModel,
    workId: String,
    versions: List<AppVersionRecord>,
    currentVersion: String,
    preview: Boolean,
    refreshKey: Int,
    onSelectPost: () -> Unit,
    onNoteChanged: (String) -> Unit,
    onViewAll: () -> Unit
) {
    val accountVersion by model.communityAccountVersion.collectAsState()
    val loggedIn by model.loggedIn.collectAsState()
    val scope = rememberCoroutineScope()
    // This state is keyed on the account version and the work, so signing in, signing out or
    // switching work drops the loaded posts, paging, expansion and open dialogs.
    var reading by remember(accountVersion, workId) { mutableStateOf<UpdateReading?>(null) }
    val expandedIds = remember(accountVersion, workId) { mutableStateOf(emptySet<String>()) }
    var actionsPost by remember(accountVersion, workId) { mutableStateOf<CommunityPostSummary?>(null) }
    var sourcePosts by remember(accountVersion, workId) { mutableStateOf<List<CommunityPostSummary>>(emptyList()) }
    val metricsRevision by model.communityMetricsRevision.collectAsState()
    // Recomputed when the metrics revision changes, so like and comment counts refresh without
    // reloading the page.
    val updatePosts = remember(sourcePosts, metricsRevision) {
        sourcePosts.map { model.knownCommunityMetrics(it) }
    }
    var cursor by remember(accountVersion, workId) { mutableStateOf<String?>(null) }
    var nextCursor by remember(accountVersion, workId) { mutableStateOf<String?>(null) }
    var hasMore by remember(accountVersion, workId) { mutableStateOf(false) }
    var loading by remember(accountVersion, workId) { mutableStateOf(true) }
    var error by remember(accountVersion, workId) { mutableStateOf("") }
    var retry by remember(accountVersion, workId) { mutableStateOf(0) }
    // Keyed only on the work, so version history survives an account change. It starts from the
    // passed versions until the request returns.
    var historyVersions by remember(workId) { mutableStateOf(versions) }
    var versionError by remember(workId) { mutableStateOf(false) }

    // Reruns on retry and on a new refresh key. An empty history falls back to the passed versions
    // rather than showing nothing.
    LaunchedEffect(workId, retry, refreshKey) {
        versionError = false
        try {
            val loaded = model.communityRequest { client ->
                client.getVersionHistory(workId)
            }
            historyVersions = loaded.ifEmpty { versions }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a restarted or left effect is not reported as a
            // load failure.
            throw e
        } catch (e: Exception) {
            versionError = true
        }
    }

    // Changing the cursor starts the next page. Changing the account or work restarts from the
    // first page.
    LaunchedEffect(workId, accountVersion, cursor, retry, refreshKey) {
        loading = true; error = ""
        try {
            val result = model.readCommunityPage { model.communityWorkUpdates(workId, cursor, preview) }
            // A null cursor means the first page, which replaces the list. Any later page is
            // appended.
            val sourceItems = if (cursor == null) result.items else sourcePosts + result.items
            // Items repeated across pages keep their first occurrence. Preview keeps at most 3
            // posts.
            val visibleItems = sourceItems.distinctBy { it.id }.let { items ->
                if (preview) items.take(3) else items
            }
            sourcePosts = visibleItems
            hasMore = result.hasMore
            nextCursor = result.nextCursor
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message ?: "更新加载失败，请重试"
        } finally {
            // Runs on success, failure and cancellation, so the footer never stays stuck on the
            // loading text.
            loading = false
        }
    }

    val entries = mergeWorkUpdates(historyVersions, updatePosts)
    // Closes the dialog before marking the post seen and navigating.
    val openReading = { postId: String ->
        reading = null
        model.markCommunityPostSeen(workId, postId)
        onSelectPost()
    }
    val renderPost: @Composable (CommunityPostSummary, Boolean) -> Unit = { post, readIfExpandable ->
        UpdateTimelineEntry(
            post = post,
            loggedIn = loggedIn,
            onSelectPost = onSelectPost,
            expanded = post.id in expandedIds.value,
            onToggleExpanded = { expandedIds.value = expandedIds.value.toggle(post.id) },
            onReadFullText = { full -> reading = UpdateReading(full, post.id, null) },
            onLike = {
                val likedIn = accountVersion
                scope.launch {
                    val updated = model.toggleCommunityLike(post)
                    // The like result is dropped if the account changed while the request ran, so
                    // it cannot land in the next account's list.
                    if (likedIn == accountVersion) {
                        sourcePosts = sourcePosts.map { item -> if (item.id == updated.id) updated else item }
                    }
                }
                Unit
            },
            onShowActions = { actionsPost = post },
            onNoteChanged = onNoteChanged,
            versions = historyVersions,
            currentVersion = currentVersion,
            modifier = Modifier.fillMaxWidth(),
            readIfExpandable = readIfExpandable
        )
    }
    val renderEntry: @Composable (WorkUpdateEntry) -> Unit = { entry ->
        val post = entry.post
        if (post == null) {
            // An entry without a post must carry a version; otherwise this throws.
            UpdateVersionEntry(
                entry.version!!,
                onOpenPost = openReading,
                onReadFullText = { reading = it }
            )
        } else {
            renderPost(post, false)
        }
    }

    val footer: @Composable () -> Unit = {
        if (versionError) {
            Text("历史版本加载失败，已知版本仍可查看。")
            // Retry reruns both the history effect and the page effect.
            TextButton(onClick = { retry += 1 }) {
                Text("重试")
            }
        }
        when {
            // The branches are checked in order. Loading hides an old error, and preview offers
            // "view all" instead of paging.
            loading -> {
                Text("正在加载更新…", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            error.isNotBlank() -> {
                Text(error)
                TextButton(onClick = { retry += 1 }, shape = AppCorners.control) {
                    Text("重试")
                }
            }
            sourcePosts.isEmpty() && historyVersions.isEmpty() ->
                Text("作者暂未公开更新。", color = MaterialTheme.colorScheme.onSurfaceVariant)

            preview -> TextButton(
                onClick = onViewAll,
                modifier = Modifier.fillMaxWidth(),
                shape = AppCorners.control,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
            ) { Text("查看作者全部更新") }

            // If more is reported but no next cursor is given, nothing is shown here.
            hasMore && nextCursor != null -> {
                // Setting the cursor alone triggers the next page load.
                val start = { cursor = nextCursor; Unit }
                TextButton(onClick = start, shape = AppCorners.control) { Text("加载更多") }
            }

            !hasMore -> Text("已显示全部更新", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }

    if (preview) {
        Column {
            // Posts and versions are merged first, so preview can show fewer than 3 posts when
            // versions come first.
            val renderedEntries = entries.take(3)
            renderedEntries.forEachIndexed { index, entry ->
                key(entry.key) {
                    val post = entry.post
                    if (post != null && post.pinned) {
                        renderEntry(entry)
                        Spacer(Modifier.height(10.dp))
                    } else {
                        UpdateTimelineItem(
                            date = entry.date,
                            afterPinned = index == 0 || renderedEntries.getOrNull(index - 1)?.post?.pinned == true,
                            isLast = index == renderedEntries.lastIndex,
                            isCurrent = entry.version?.currentVersion == true
                        ) {
                            renderEntry(entry)
                        }
                    }
                }
            }
            footer()
        }
    } else {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
        ) {
            itemsIndexed(entries, key = { _, entry -> entry.key }) { index, entry ->
                val post = entry.post
                if (post?.pinned == true) {
                    Card(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                        shape = AppCorners.card,
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLowest),
                        border = androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f))
                    ) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text("置顶", color = MaterialTheme.colorScheme.primary)
                            renderEntry(entry)
                        }
                    }
                } else {
                    UpdateTimelineItem(
                        date = entry.date,
                        afterPinned = index == 0 || entries.getOrNull(index - 1)?.post?.pinned == true,
                        isLast = index == entries.lastIndex && !hasMore,
                        isCurrent = entry.version?.currentVersion == true
                    ) { renderEntry(entry) }
                }
            }
            item { footer() }
        }
    }
    reading?.let { current ->
        UpdateReadingDialog(
            model = model,
            reading = current,
            readingContent = {
                UpdateReadingBody(
                    reading = current,
                    source = updatePosts.firstOrNull { post -> post.id == current.postId },
                    actionsPost = actionsPost,
                    onOpenPost = openReading
                )
            },
            readingList = {
                updatePosts.firstOrNull { post -> post.id == current.postId }
                    ?.let { post -> renderPost(post, true) }
            },
            onDismiss = { reading = null },
            onNoteChange = { noteForm ->
                reading = reading?.copy(noteForm = noteForm)
                onNoteChanged(noteForm)
            }
        )
    }
    // After a change from the menu, the cursor is reset and retry is bumped. Retry is needed
    // because the cursor may already be null, and the first page then reloads and replaces the
    // list.
    actionsPost?.let { post ->
        CommunityPostMenu(
            model = model,
            post = post,
            onDismiss = { actionsPost = null },
            onChanged = {
                cursor = null
                retry += 1
            },
            onSelectPost = onSelectPost
        )
    }
}

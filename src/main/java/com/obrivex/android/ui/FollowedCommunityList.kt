/*
 * Shows the user's followed work communities as a paged list with spinner, empty, error and
 * end-of-list states. A SearchContentController, rebuilt whenever the account version changes,
 * fetches pages with an empty query and following set, and its state flow drives every branch
 * below. Fetching is tied to the app being in the foreground and the page being displayed and
 * motion-active. The item count is reported to the caller once the list is complete.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.obrivex.android.platform.WorkCommunity
import com.obrivex.android.platform.appForegroundState

@Composable
fun FollowedCommunityList(vm: AppViewModel, onOpen: (String) -> Unit, show: Boolean = true, reportCount: (Long?) -> Unit = {}) {
    val version by vm.communityAccountVersion.collectAsState()
    val coroutineScope = rememberCoroutineScope()
    // Keyed on version, so a version change drops the old items and starts a new controller; each
    // loader call returns the next page as page + 1, e.g. page 3 yields 4.
    val controller = remember(version) { SearchContentController(coroutineScope, WorkCommunity::id, "关注的社区加载失败，请重试") { page -> val data = communityRead { vm.communityRequest(true) { it.communityWorks(query = "", page = page, following = true) } }; SearchContentPage(data.items, data.hasMore, page + 1) } }
    val state by controller.state.collectAsState()
    val values = state.items
    val hasMore = state.hasMore
    // Also true before the first request starts (not loaded, no error), so the spinner shows
    // instead of the empty state.
    val initialLoading = state.loading || (!state.loaded && state.error == null)
    val error = state.error
    val foreground by appForegroundState().collectAsState()
    val motionActive = foreground && LocalPageDisplayed.current && LocalPageMotionActive.current
    // Lets the effect below call the latest callback without restarting when the caller passes a
    // new lambda.
    val currentReportCount by rememberUpdatedState(reportCount)
    // Closes the controller when it leaves composition or is replaced after a version change.
    DisposableEffect(controller) { onDispose { controller.close() } }
    // Turning active calls refresh; turning inactive closes the controller.
    LaunchedEffect(controller, motionActive) { if (motionActive) controller.refresh() else controller.close() }
    // Reports a count only when loaded, idle, error-free and with no more pages, e.g. 12 items
    // reports 12L; any other state reports null.
    LaunchedEffect(version, state) { currentReportCount(if (state.loaded && !state.loading && state.error == null && !hasMore) values.size.toLong() else null) }
    // Returns only after the effects, so a hidden list still loads and reports its count.
    if (!show) return
    // The spinner shows only while loading with no items; an empty list shows the error text, or a
    // hint when there is no error, with refresh as the retry.
    if (initialLoading && values.isEmpty()) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(Modifier.size(28.dp)) } else if (values.isEmpty()) FollowingEmptyState(if (error == null) "还没有关注作品社区" else "列表暂时加载失败", error ?: "在作品社区点击“关注社区”后，会显示在这里。", controller::refresh) else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        items(values, key = { it.id }) { item -> FollowingCard(item.name, "作品社区", "进入社区", "已关注", { onOpen(item.id) }) { if (item.iconUrl.isNotBlank()) AsyncImage(item.iconUrl, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) else Icon(Icons.Filled.SportsEsports, null, Modifier.size(40.dp)) } }
        // With no items the footer retries through refresh, otherwise it calls more; it is
        // disabled while loading.
        if (error != null || hasMore || initialLoading) item { TextButton({ if (values.isEmpty()) controller.refresh() else controller.more() }, Modifier.fillMaxWidth(), enabled = !initialLoading, shape = AppCorners.control) { Text(if (initialLoading) "加载中…" else if (error != null) "加载失败，点此重试" else "加载更多") } } else item { EndOfFollowingList() }
    }
}

/**
 * Check icon and muted label shown once all pages are loaded without error.
 */
@Composable
private fun EndOfFollowingList() = Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Filled.Check, null, modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant); Spacer(Modifier.size(5.dp)); Text("已经看完了全部关注", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium) }

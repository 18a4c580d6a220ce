package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.AccountSessionIdentity
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.SearchCreator
import com.obrivex.android.runtime.AppRuntime

// The pages and query-row pieces StoreSearchBoxContent calls, built from SearchSections and SearchRows.

internal val searchBackIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }

internal val searchLeadingIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, contentDescription = null) }

internal val searchPlaceholder: @Composable () -> Unit = { Text("搜索作品或创作者") }

internal val searchButtonContent: @Composable RowScope.() -> Unit = { Text("搜索") }

@Composable
internal fun trailingIconContent(qState: MutableState<String>, submittedState: MutableState<String>, viewState: MutableState<SearchView>) {
    IconButton(onClick = {
        qState.value = ""
        submittedState.value = ""
        viewState.value = SearchView.Landing
    }) { Icon(Icons.Default.Close, contentDescription = "清除") }
}

internal fun closeSearch(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    onClose: () -> Unit,
    viewState: MutableState<SearchView>,
    submittedState: MutableState<String>,
) {
    focusManager.clearFocus()
    keyboardController?.hide()
    viewState.value = SearchView.Landing
    submittedState.value = ""
    onClose()
}

/** Submits [picked] (a history or hot entry) or else the typed query; a blank query does nothing. */
internal fun submitSearch(
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    qState: MutableState<String>,
    submittedState: MutableState<String>,
    viewState: MutableState<SearchView>,
    historyStore: SearchHistory,
    owner: String,
    runtime: AppRuntime,
    historyResultState: MutableState<Result<List<String>>>,
    historyMessageState: MutableState<String>,
    picked: String? = null,
) {
    val query = SearchHistory.normalize(picked ?: qState.value)
    if (query.isBlank()) return
    qState.value = query
    historyResultState.value = runCatching { historyStore.add(owner.ifBlank { null }, query) }
    historyMessageState.value = ""
    submittedState.value = query
    viewState.value = SearchView.Results
    focus.clearFocus()
    keyboard?.hide()
}

internal fun Throwable.toUserFacingErrorMessage(): String = connectionFailureMessage(message.orEmpty())

@Composable
internal fun SearchLandingPage(
    hot: SearchContentState<AppListing>,
    picks: SearchContentState<AppListing>,
    creators: SearchContentState<SearchCreator>,
    hotController: SearchContentController<AppListing>,
    pickController: SearchContentController<AppListing>,
    creatorController: SearchContentController<SearchCreator>,
    onOpenWork: (AppListing) -> Unit,
    onOpenCreator: (String) -> Unit,
    history: Result<List<String>>,
    historyMessage: String,
    active: Boolean,
    onQueryChange: (String) -> Unit,
    onQueryPicked: (String) -> Unit,
    onClearHistory: () -> Unit,
    onDeleteHistory: (String) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        val items = history.getOrDefault(emptyList())
        if (items.isNotEmpty() || history.isFailure || historyMessage.isNotEmpty()) {
            item("history") {
                HistorySection(items, onClearHistory, onDeleteHistory) { onQueryChange(it); onQueryPicked(it) }
                history.exceptionOrNull()?.let { Text(it.toUserFacingErrorMessage(), color = AppPalette.danger, fontSize = 13.sp) }
                if (historyMessage.isNotEmpty()) Text(historyMessage, color = AppPalette.danger, fontSize = 13.sp)
            }
        }
        item("hot") { HotSection(hot, onOpenWork, { hotController.more() }, { hotController.retry() }) }
        item("picks") { PicksSection(picks, onOpenWork, { pickController.more() }, { pickController.retry() }) }
        item("creators") { CreatorsSection(creators, onOpenCreator, { creatorController.more() }, { creatorController.retry() }) }
    }
}

@Composable
internal fun SearchResultsPage(
    state: SearchContentState<AppListing>,
    active: Boolean,
    revision: Long,
    session: AccountSessionIdentity?,
    onRetry: () -> Unit,
    onOpen: (AppListing) -> Unit,
    onLoadMore: () -> Unit,
    emptyTitle: String,
    emptyBody: String,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        items(state.items, key = { "result-work-${it.id}" }) { SearchWorkRow(it, onOpen, highlightMatches = true) }
        if (state.loaded && state.items.isEmpty() && state.error == null) {
            item("empty") {
                Text(emptyTitle, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(emptyBody, fontSize = 13.sp, color = AppPalette.textSecondary)
            }
        }
        if (state.loaded && !state.hasMore && state.items.isNotEmpty()) item("end") { Text("已显示全部结果", fontSize = 13.sp, color = AppPalette.textSecondary) }
        item("state") { SearchLoadState(state, onRetry) }
        item("more") { SearchMore(state, onLoadMore) }
    }
}

@Composable
internal fun CreatorResultsPage(
    state: SearchContentState<SearchCreator>,
    active: Boolean,
    revision: Long,
    session: AccountSessionIdentity?,
    onRetry: () -> Unit,
    onOpen: (String) -> Unit,
    onLoadMore: () -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        items(state.items, key = { "result-creator-${it.id}" }) { ResultCreatorRow(it, onOpen) }
        item("state") { SearchLoadState(state, onRetry) }
        item("more") { SearchMore(state, onLoadMore) }
    }
}

/*
 * Renders the search page as one scrolling list built from a SearchPageSnapshot, with the layout
 * chosen by the snapshot's view: landing sections, query results, or a full list of creators, hot
 * works or picks. Work lists are re-mapped through the view model's known metrics whenever the
 * snapshot or the metric revision changes. While results are shown, the ids of on-screen result
 * rows are collected from the list layout and handed to LiveStateSync, which calls
 * vm.syncVisibleWorkMetrics. User actions write back into caller-owned MutableState values and
 * call retry on the matching SearchContentController.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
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

/**
 * Holds the caller's state holders and callbacks; each invoke composes the page for one snapshot
 * and writes user actions straight into those shared states.
 */
internal class SearchPageContent(
    private val active: Boolean,
    private val vm: AppViewModel,
    private val historyResultDelegate: MutableState<Result<List<String>>>,
    private val historyMessageDelegate: MutableState<String>,
    private val clearDialogDelegate: MutableState<Boolean>,
    private val qDelegate: MutableState<String>,
    private val submittedDelegate: MutableState<String>,
    private val viewDelegate: MutableState<SearchView>,
    private val owner: String,
    private val runtime: AppRuntime,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val onOpenWork: (AppListing) -> Unit,
    private val hotController: SearchContentController<AppListing>,
    private val pickController: SearchContentController<AppListing>,
    private val onOpenCreator: (String) -> Unit,
    private val creatorController: SearchContentController<SearchCreator>,
    private val resultController: SearchContentController<AppListing>,
    private val authorResultController:
        SearchContentController<SearchCreator>,
    private val metricRevisionDelegate: State<Long>,
    private val sessionDelegate: State<AccountSessionIdentity?>,
    private val historyStore: SearchHistory,
) {
  @Composable
  operator fun invoke(displayed: SearchPageSnapshot) {
    val view = displayed.view
    // Keyed on both the snapshot list and the metric revision, so a revision bump re-applies
    // knownWorkMetrics without a new snapshot; reading the revision here also subscribes this
    // composable to it.
    val hot =
        remember(displayed.hot, metricRevisionDelegate.value) {
          displayed.hot.copy(items = displayed.hot.items.map { vm.knownWorkMetrics(it) })
        }
    val picks =
        remember(displayed.picks, metricRevisionDelegate.value) {
          displayed.picks.copy(items = displayed.picks.items.map { vm.knownWorkMetrics(it) })
        }
    val creators = displayed.creators
    val results =
        remember(displayed.results, metricRevisionDelegate.value) {
          displayed.results.copy(items = displayed.results.items.map { vm.knownWorkMetrics(it) })
        }
    val authorResults = displayed.authorResults
    val lazyListState = rememberLazyListState()
    // Ids of the result work rows that are currently on screen.
    val visibleWorkKeys: State<List<String>> =
        remember(lazyListState) {
          // derivedStateOf notifies readers only when the computed id list differs, so scrolling
          // within the same set of visible rows does not change the sync key.
          derivedStateOf {
            // Only keys built in the results view's items call match the prefix; headers, buttons
            // and creator rows are dropped. A row keyed "result-work-42" yields "42".
            lazyListState.layoutInfo.visibleItemsInfo.mapNotNull { info ->
              (info.key as? String)
                  ?.takeIf { it.startsWith("result-work-") }
                  ?.removePrefix("result-work-")
            }
          }
        }
    // This triple changes when the displayed query, the set of visible result ids or the signed-in
    // session changes.
    val key = Triple(displayed.query, visibleWorkKeys.value, sessionDelegate.value)
    // Sync runs only when the page is active, the snapshot shows Results, the live view state
    // agrees with it, and its query is the submitted one, so a snapshot left over from an earlier
    // query does not drive syncing.
    val enabled =
        active &&
            view == SearchView.Results &&
            viewDelegate.value == view &&
            displayed.query == submittedDelegate.value
    // Remembered on the State object rather than its value, so the lambda stays the same across
    // scrolls and reads the current visible ids only when it is called.
    val sync: suspend () -> Unit =
        remember<suspend () -> Unit>(vm, visibleWorkKeys) {
          { vm.syncVisibleWorkMetrics(visibleWorkKeys.value) }
        }
    LiveStateSync(key, enabled, sync)
    val contentPadding: PaddingValues =
        PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 30.dp)
    val verticalArrangement: Arrangement.HorizontalOrVertical = Arrangement.spacedBy(16.dp)
    LazyColumn(
      modifier = Modifier.fillMaxSize(),
      state = lazyListState,
      contentPadding = contentPadding,
      verticalArrangement = verticalArrangement,
    ) {
      if (view == SearchView.Landing) {
        // A failed history load counts as an empty list here.
        val historyItems = historyResultDelegate.value.getOrDefault(emptyList())
        // The section still shows on a failure or a pending message even with no items, so that
        // state can be displayed.
        if (
            historyItems.isNotEmpty() ||
                historyResultDelegate.value.isFailure ||
                historyMessageDelegate.value.isNotEmpty()
        ) {
          item("history") {
            // Delete writes the store's returned list back into the history result, with any
            // exception kept as a failure. Select copies the keyword into both the query and
            // submitted states, switches to Results, records the keyword, then drops focus and
            // hides the keyboard.
            HistorySection(
                items = historyItems,
                onClear = { clearDialogDelegate.value = true },
                onDelete = { item ->
                  if (owner.isNotBlank()) {
                    // Removal is skipped entirely when owner is blank.
                    historyResultDelegate.value = runCatching { historyStore.remove(owner, item) }
                    // Clears any earlier message once a delete has been attempted.
                    historyMessageDelegate.value = ""
                  }
                },
                onSelect = { keyword ->
                  qDelegate.value = keyword
                  submittedDelegate.value = keyword
                  viewDelegate.value = SearchView.Results
                  historyResultDelegate.value = runCatching { historyStore.add(owner, keyword) }
                  focus.clearFocus(force = false)
                  keyboard?.hide()
                },
            )
          }
        }
        // More switches to the full hot view; retry goes to the hot controller.
        item("hot") {
          HotSection(
            state = hot,
            onOpenWork = onOpenWork,
            onMore = { viewDelegate.value = SearchView.Hot },
            onRetry = { hotController.retry() },
          )
        }
        item("picks") {
          PicksSection(
            state = picks,
            onOpenWork = onOpenWork,
            onMore = { viewDelegate.value = SearchView.Picks },
            onRetry = { pickController.retry() },
          )
        }
        item("creators") {
          CreatorsSection(
            state = creators,
            onOpen = onOpenCreator,
            onMore = { viewDelegate.value = SearchView.Creators },
            onRetry = { creatorController.retry() },
          )
        }
      } else if (view == SearchView.Results) {
        // Header and button items carry no key, so they never match the visible-id filter.
        item { Text("作品", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
        // This key format must match the prefix stripped when collecting visible ids; changing one
        // without the other stops metric syncing for on-screen rows.
        items(results.items, key = { work -> "result-work-${work.id}" }) { work ->
          SearchWorkRow(work, onOpenWork)
        }
        item {
          Button(
            { resultController.retry() },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
          ) {
            // Branch order decides the label: loading wins, then error, then more pages, then
            // empty. For example, an empty list with an error shows the retry label rather than
            // the no-results label.
            Text(
              when {
                results.loading -> "正在加载更多"
                results.error != null -> "加载更多失败，重试"
                results.hasMore -> "加载更多"
                results.items.isEmpty() -> "没有找到结果"
                else -> "已显示全部结果"
              }
            )
          }
        }
        item { Text("用户", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
        // The creator prefix keeps these keys distinct from work keys in the same list and outside
        // the visible-id filter.
        items(authorResults.items, key = { creator -> "result-creator-${creator.id}" }) { creator ->
          ResultCreatorRow(creator, onOpenCreator)
        }
        item {
          // Like the works button, this calls retry whether the list needs more pages or is
          // recovering from an error.
          Button(
            { authorResultController.retry() },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
          ) {
            Text(
              when {
                authorResults.loading -> "正在加载更多"
                authorResults.error != null -> "加载更多失败，重试"
                authorResults.hasMore -> "加载更多用户"
                authorResults.items.isEmpty() -> "暂无用户结果"
                else -> "已加载全部用户"
              }
            )
          }
        }
      } else if (view == SearchView.Creators) {
        item { Text("用户", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
        // Raw ids are used as keys here because no other keyed items appear in this view.
        items(creators.items, key = { creator -> creator.id }) { creator ->
          ResultCreatorRow(creator, onOpenCreator)
        }
        item {
          Button(
            { creatorController.retry() },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
          ) {
            // There is no empty-list branch, so an empty finished list shows the all-loaded label.
            Text(
              when {
                creators.loading -> "正在加载更多"
                creators.error != null -> "加载更多失败，重试"
                creators.hasMore -> "加载更多用户"
                else -> "已加载全部搜索结果"
              }
            )
          }
        }
      } else {
        // This branch serves Hot and any other view. Only Hot selects the hot list and controller;
        // every other view falls back to picks.
        val source = if (view == SearchView.Hot) hot else picks
        val controller = if (view == SearchView.Hot) hotController else pickController
        item {
          Text(
            when (view) {
              SearchView.Hot -> "热门作品"
              else -> "编辑精选"
            },
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
          )
        }
        if (view == SearchView.Picks) {
          // Picks are laid out two per row: five items give rows of 2, 2 and 1. These rows have no
          // key, so they are tracked by position.
          items(source.items.chunked(2)) { row ->
            Row(
              Modifier.fillMaxWidth(),
              horizontalArrangement = Arrangement.spacedBy(10.dp),
              verticalAlignment = Alignment.Top,
            ) {
              row.forEach { item ->
                Box(
                  Modifier.weight(1f),
                  contentAlignment = Alignment.TopStart,
                ) {
                  WorkCard(item, onOpenWork, Modifier)
                }
              }
              // A weighted spacer fills the empty half, keeping a lone last card at the same width
              // as the others.
              if (row.size == 1) {
                Spacer(Modifier.weight(1f))
              }
            }
          }
        } else {
          // Hot works are listed one per row and keyed by item id.
          items(source.items, key = { item -> item.id }) { item ->
            ListWorkRow(item, onOpenWork)
          }
        }
        // The button always calls the chosen controller's retry; the label only reflects the
        // list's state.
        item {
          Button(
            { controller.retry() },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
          ) {
            Text(
              when {
                source.loading -> "正在加载更多"
                source.error != null -> "加载更多失败，重试"
                source.hasMore -> "加载更多"
                source.items.isEmpty() -> "没有数据"
                else -> "已经到底了"
              }
            )
          }
        }
      }
    }
  }
}

package com.obrivex.android.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.SearchCreator
import com.obrivex.android.platform.uiKeyValueStore
import com.obrivex.android.runtime.AppRuntime
import com.obrivex.android.runtime.provideAppRuntime

/**
 * The search overlay: the query row above the search page (landing sections, work and creator
 * results). Works come from the store search, creators from the creator search; history is kept
 * per account in the ui key-value store.
 */
@Composable
internal fun StoreSearchScreen(
    vm: AppViewModel,
    onClose: () -> Unit,
    onOpenWork: (AppListing) -> Unit,
    onOpenCreator: (String) -> Unit,
) {
    val runtime by produceState<AppRuntime?>(null) { value = provideAppRuntime() }
    Surface(Modifier.fillMaxSize()) { runtime?.let { StoreSearchContent(vm, it, onClose, onOpenWork, onOpenCreator) } }
}

@Composable
private fun StoreSearchContent(
    vm: AppViewModel,
    runtime: AppRuntime,
    onClose: () -> Unit,
    onOpenWork: (AppListing) -> Unit,
    onOpenCreator: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val loggedIn by vm.loggedIn.collectAsState()
    val profile by vm.profile.collectAsState()
    val owner = SearchHistory.owner(profile?.id, loggedIn, pending = false).orEmpty()
    val historyStore = remember {
        val store = uiKeyValueStore()
        SearchHistory({ store.getString(it) }, { key, value -> store.putString(key, value) })
    }
    val q = remember { mutableStateOf("") }
    val submitted = remember { mutableStateOf("") }
    val view = remember { mutableStateOf(SearchView.Landing) }
    val historyResult = remember(owner) { mutableStateOf(runCatching { historyStore.load(owner.ifBlank { null }) }) }
    val historyMessage = remember { mutableStateOf("") }
    val clearDialog = remember { mutableStateOf(false) }
    fun works(sort: String, query: String?) = SearchContentController<AppListing>(scope, { it.id }, "作品加载失败") { page ->
        val items = runtime.api.listStore(page = page + 1, size = 20, sort = sort, q = query)
        SearchContentPage(items, hasMore = items.size >= 20, nextPage = page + 1)
    }
    fun creators(query: () -> String) = SearchContentController<SearchCreator>(scope, { it.id }, "创作者加载失败") { page ->
        val found = runtime.api.searchCreators(query(), page)
        SearchContentPage(found.items, found.hasMore, page + 1)
    }
    val hot = remember { works("hot", null) }
    val picks = remember {
        SearchContentController<AppListing>(scope, { it.id }, "精选加载失败") { SearchContentPage(loadOfficialPickApps(runtime)) }
    }
    val creatorList = remember { creators { "" } }
    val results = remember { SearchContentController<AppListing>(scope, { it.id }, "搜索失败") { page ->
        val items = runtime.api.searchStore(submitted.value, page = page + 1)
        SearchContentPage(items, hasMore = items.size >= 20, nextPage = page + 1)
    } }
    val authorResults = remember { creators { submitted.value } }
    LaunchedEffect(Unit) {
        hot.refresh()
        picks.refresh()
        creatorList.refresh()
    }
    LaunchedEffect(submitted.value) {
        if (submitted.value.isNotBlank()) {
            results.refresh()
            authorResults.refresh()
        }
    }
    listOf(hot, picks, creatorList, results, authorResults).forEach { loader ->
        DisposableEffect(loader) { SearchLoaderDisposable(loader) }
    }
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    PlatformBackHandler(view.value != SearchView.Landing) {
        view.value = SearchView.Landing
        submitted.value = ""
    }
    StoreSearchBoxContent(
        owner, true, view, q, submitted, historyResult, historyMessage, clearDialog,
        hot.state.collectAsState(), picks.state.collectAsState(), creatorList.state.collectAsState(),
        results.state.collectAsState(), authorResults.state.collectAsState(),
        hot, picks, creatorList, results, authorResults,
        vm.workMetricsRevision.collectAsState(), runtime.authStore.accountSession.collectAsState(),
        vm, runtime, historyStore, onClose, onOpenWork, onOpenCreator,
        WindowInsets.ime.asPaddingValues().calculateBottomPadding(), focus, keyboard,
    )
    if (clearDialog.value) {
        AlertDialog(
            onDismissRequest = { clearDialog.value = false },
            title = { Text("清空搜索历史？") },
            confirmButton = {
                TextButton(onClick = {
                    historyResult.value = runCatching { historyStore.clear(owner.ifBlank { null }) }
                    clearDialog.value = false
                }) { Text("清空") }
            },
            dismissButton = { TextButton(onClick = { clearDialog.value = false }) { Text("取消") } },
        )
    }
}

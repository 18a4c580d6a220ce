/*
 * Supplies the query row's icons, placeholder and button content, and the three actions that move
 * the search screen between its states. The caller owns the MutableState holders: qState holds the
 * typed query, submittedState the query whose results are shown, and viewState switches between
 * SearchView.Landing and SearchView.Results. submitSearch moves to Results, while the clear button
 * and closeSearch return to Landing and empty the submitted query.
 */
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

// The query-row pieces StoreSearchBoxContent calls.

internal val searchBackIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }

internal val searchLeadingIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, contentDescription = null) }

internal val searchPlaceholder: @Composable () -> Unit = { Text("搜索作品或创作者") }

internal val searchButtonContent: @Composable RowScope.() -> Unit = { Text("搜索") }

@Composable
internal fun trailingIconContent(qState: MutableState<String>, submittedState: MutableState<String>, viewState: MutableState<SearchView>) {
    // Clearing empties both the typed and the submitted query and goes back to Landing in one tap.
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
    // Focus and the keyboard are dropped first. The view is then reset to Landing with an empty
    // submitted query before onClose runs, and qState keeps its text.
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
    // The blank check runs on the normalized text, and the field is then rewritten to that text so
    // it shows exactly what was searched.
    val query = SearchHistory.normalize(picked ?: qState.value)
    if (query.isBlank()) return
    qState.value = query
    // runCatching keeps a failing history write from stopping the search: the failure is stored in
    // historyResultState and the submit goes on. A blank owner is passed as null.
    historyResultState.value = runCatching { historyStore.add(owner.ifBlank { null }, query) }
    historyMessageState.value = ""
    submittedState.value = query
    viewState.value = SearchView.Results
    focus.clearFocus()
    keyboard?.hide()
}


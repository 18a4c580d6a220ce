/*
 * Renders the empty-feed placeholder for a community lazy list, with one variant for a work-scoped
 * feed and one for the general feed. Both variants get the same two actions. Clearing empties the
 * local search text and asks the view model to drop its filters. The compose action opens the
 * composer for signed-in users and otherwise requests login. Callbacks are remembered on the
 * states they capture, so recomposition reuses the same lambda instances.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

@Composable
internal fun LazyItemScope.CommunityEmptyItem(
    loadingHeight: Dp,
    searchInput: MutableState<String>,
    vm: AppViewModel,
    loggedIn: State<Boolean>,
    composerVisible: MutableState<Boolean>,
    onRequestLogin: () -> Unit,
    workId: State<String>,
    selectedCategory: State<String>,
    appliedQuery: State<String>,
    authorFilter: State<String>,
) {
    // A work-scoped feed gets its own empty state
    if (workId.value.isNotBlank()) {
        // Filters count as active when any of category, applied query or author is non-empty; with
        // only an author set, the result is true.
        val hasFilters = selectedCategory.value.isNotEmpty() ||
            appliedQuery.value.isNotEmpty() ||
            authorFilter.value.isNotEmpty()
        WorkCommunityEmpty(
            filtered = hasFilters,
            minHeight = loadingHeight,
            onClear = remember(searchInput, vm) {
                {
                    // Resetting the local text as well as the view model filters keeps the search
                    // box in step with the cleared query.
                    searchInput.value = ""
                    vm.clearCommunityFilters()
                }
            },
            onCompose = remember(loggedIn, composerVisible, onRequestLogin) {
                {
                    // loggedIn is read when the click happens, not when the lambda is remembered,
                    // so it sees the current sign-in state.
                    if (loggedIn.value) composerVisible.value = true else onRequestLogin()
                }
            },
        )
    } else {
        val hasFilters = selectedCategory.value.isNotEmpty() ||
            appliedQuery.value.isNotEmpty() ||
            authorFilter.value.isNotEmpty()
        CommunityEmpty(
            hasFilters = hasFilters,
            onClearFilters = remember(searchInput, vm) {
                {
                    searchInput.value = ""
                    vm.clearCommunityFilters()
                }
            },
            onLogin = remember(loggedIn, composerVisible, onRequestLogin) {
                {
                    if (loggedIn.value) composerVisible.value = true else onRequestLogin()
                }
            },
            modifier = Modifier.fillParentMaxHeight(0.62f),
        )
    }
}

/*
 * Connects the community filter bar to the view model inside an animated visibility scope. Current
 * selections are read from State on each recomposition, and the handlers are remembered so the
 * filter bar gets stable callbacks.
 */
package com.obrivex.android.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.obrivex.android.platform.CommunityCategory
import com.obrivex.android.platform.CommunitySort

@Composable
internal fun AnimatedVisibilityScope.CommunityFiltersVisibility(
    vm: AppViewModel,
    loggedIn: State<Boolean>,
    onRequestLogin: () -> Unit,
    exchangeSection: State<String>,
    selectedSort: State<CommunitySort?>,
    selectedCategory: State<String>,
    categories: State<List<CommunityCategory>>,
) {
        CommunityFiltersV2(
            exchangeSection = exchangeSection.value,
            onExchangeSectionSelected = remember(vm) { vm::selectCommunityExchangeSection },
            selectedSort = selectedSort.value,
            selectedCategory = selectedCategory.value,
            categories = categories.value,
            onSortSelected = remember(loggedIn, onRequestLogin, vm) { { sort: CommunitySort ->
                // The following feed needs a signed-in user
                if (sort == CommunitySort.FOLLOWING && !loggedIn.value) onRequestLogin() else vm.selectCommunitySort(sort)
            } },
            onCategorySelected = remember(vm) { vm::selectCommunityCategory },
        )
}

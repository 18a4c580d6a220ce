/*
 * Supplies the search screen's composable body as a function object over shared navigation state.
 * Its three callbacks close search, open a chosen listing through the home work flow, or record an
 * author id, and each of them hides the search screen.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SearchScreenContent(
  private val appVm: AppViewModel,
  private val homeWorkReturn: HomeWorkReturnController,
  private val searchVisible: MutableState<Boolean>,
  private val tab: MutableState<Tab>,
  private val tabHistory: MutableState<List<Tab>>,
  private val discoveryCategoriesVisible: MutableState<Boolean>,
  private val retainedTabs: MutableState<Set<Tab>>,
  private val communityAuthorId: MutableState<String?>,
) : (@Composable (Unit) -> Unit) {
  @Composable
  override fun invoke(it: Unit) {
    StoreSearchScreen(
      appVm,
      { searchVisible.value = false },
      { listing ->
        openWorkInHome(
          returnController = homeWorkReturn,
          appVm = appVm,
          tab = tab,
          tabHistory = tabHistory,
          discoveryCategoriesVisible = discoveryCategoriesVisible,
          retainedTabs = retainedTabs,
          listing = listing,
          returnTarget = HomeWorkReturnTarget.TabPage(tab.value),
        )
        // Search is hidden after the listing is opened; the return target was already taken from
        // tab.value when the call's arguments were evaluated.
        searchVisible.value = false
      },
      { authorId ->
        searchVisible.value = false
        communityAuthorId.value = authorId
      },
    )
  }
}

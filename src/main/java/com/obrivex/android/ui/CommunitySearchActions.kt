package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

// A post's category and topics in the open post (CommunityPostTagRail) lead back to the feed they
// name, through the community screen's own search row: OpenCategoryFilterFunction and
// OpenTagSearchFunction carry the screen's holders here.

/** Closes the post and shows the feed of [category]; the search row is cleared and folded. */
internal fun openCategoryFilter(
    vm: AppViewModel,
    searchExpanded: MutableState<Boolean>,
    searchInput: MutableState<String>,
    category: String,
) {
    vm.closeCommunityPost()
    searchExpanded.value = false
    searchInput.value = ""
    vm.selectCommunityCategory(category)
}

/** Closes the post and searches the feed for [tag], shown as the search row's text. */
internal fun openTagSearch(
    vm: AppViewModel,
    searchExpanded: MutableState<Boolean>,
    searchInput: MutableState<String>,
    tag: String,
) {
    vm.closeCommunityPost()
    searchExpanded.value = true
    searchInput.value = tag.take(100)
    vm.searchCommunity(tag)
}

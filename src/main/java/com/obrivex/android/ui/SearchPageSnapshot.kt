/*
 * Bundles the search screen's current view and query with the five content states it shows, as one
 * immutable value.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.SearchCreator

internal data class SearchPageSnapshot(
    val view: SearchView, val query: String, val hot: SearchContentState<AppListing>,
    val picks: SearchContentState<AppListing>, val creators: SearchContentState<SearchCreator>,
    val results: SearchContentState<AppListing>, val authorResults: SearchContentState<SearchCreator>
)

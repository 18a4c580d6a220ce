/*
 * The controller's published snapshot: accumulated items, load flags, error text and paging
 * cursor.
 */
package com.obrivex.android.ui

data class SearchContentState<T>(
    val items: List<T> = emptyList(),
    val loaded: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    val hasMore: Boolean = false,
    val nextPage: Int = 0,
)

/*
 * Holds one loaded page, whether more exist, and the next page number.
 */
package com.obrivex.android.ui

data class SearchContentPage<T>(
    val items: List<T>,
    val hasMore: Boolean = false,
    val nextPage: Int = 1,
)

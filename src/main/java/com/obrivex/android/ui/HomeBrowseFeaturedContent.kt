/*
 * Adds one list item that shows the first work as the featured entry and opens that same work on
 * tap.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyListScope

import com.obrivex.android.platform.AppListing

/**
 * The list must not be empty, because first() throws on an empty list.
 */
private fun LazyListScope.homeBrowseFeaturedContent(
    works: List<AppListing>,
    onOpenWork: (AppListing) -> Unit,
) {
    item {
        homeStoreHomeFeaturedWork(
            work = works.first(),
            onClick = { onOpenWork(works.first()) },
        )
    }
}

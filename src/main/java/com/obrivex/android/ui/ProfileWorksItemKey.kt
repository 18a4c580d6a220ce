/*
 * Turns a per-listing key function into an index-based key lookup over items; the index has to be
 * in range.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing

private class ProfileWorksItemKey(
    private val key: (AppListing) -> Any,
    private val items: List<AppListing>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

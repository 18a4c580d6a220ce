/*
 * Supplies lazy-list row content: each index renders its listing as a discovery row, and the row's
 * click handler, remembered per callback and listing, opens that listing's store.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.obrivex.android.platform.AppListing

@Composable
internal fun rememberDiscoveryItemContent(items: List<AppListing>, onOpenStore: (AppListing) -> Unit): @Composable LazyItemScope.(Int) -> Unit = {
    val item = items[it]
    DiscoveryWorkRow(item, remember(onOpenStore, item) { { onOpenStore(item) } })
}

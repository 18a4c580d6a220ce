/*
 * For non-official shelves, this nested-scroll connection hands each vertical delta to
 * filterScrollState before the list scrolls.
 */
package com.obrivex.android.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

internal class DiscoverFilterScrollConnection(
    private val official: Boolean,
    private val filterScrollState: DiscoveryFilterScrollState,
) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Horizontal movement is never consumed, and official shelves consume nothing, so the list
        // receives the whole delta. Otherwise the amount returned by consume is reported as used.
        return if (official) Offset.Zero else Offset(0f, filterScrollState.consume(available.y))
    }
}

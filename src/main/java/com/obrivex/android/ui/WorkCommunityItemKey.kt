/*
 * Maps a grid index to its item key by applying the key function to the work at that index.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.WorkCommunity

internal class WorkCommunityItemKey(
    private val key: (WorkCommunity) -> Any,
    private val items: List<WorkCommunity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

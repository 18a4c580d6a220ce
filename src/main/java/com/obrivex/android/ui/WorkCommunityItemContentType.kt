/*
 * Returns null as the content type for every index, so all cells share one type.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.WorkCommunity

internal class WorkCommunityItemContentType(
    private val items: List<WorkCommunity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

/*
 * Orders SKU items by ascending sortOrder only, returning 0 on ties for any wrapping comparator to
 * break.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.SkuItem

import kotlin.comparisons.compareValues

internal class SkuSortOrderComparator : Comparator<SkuItem> {
    override fun compare(o1: SkuItem, o2: SkuItem): Int = compareValues(o1.sortOrder, o2.sortOrder)
}

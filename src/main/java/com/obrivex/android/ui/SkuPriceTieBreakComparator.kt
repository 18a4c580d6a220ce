package com.obrivex.android.ui

import com.obrivex.android.platform.SkuItem

import kotlin.comparisons.compareValues

/**
 * Wraps base. Price decides the order only when base reports a tie.
 */
internal class SkuPriceTieBreakComparator(
    private val base: Comparator<SkuItem>
) : Comparator<SkuItem> {
    override fun compare(o1: SkuItem, o2: SkuItem): Int {
        val compared = base.compare(o1, o2)
        if (compared != 0) return compared
        return compareValues(priceNumber(o1), priceNumber(o2))
    }
}

/** The SKU's price as a number (its text is the price in yuan, as centsText writes it); null when it isn't one. */
internal fun priceNumber(sku: SkuItem): java.math.BigDecimal? = sku.price.trim().toBigDecimalOrNull()

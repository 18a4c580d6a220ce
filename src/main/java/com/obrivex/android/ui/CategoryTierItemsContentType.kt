/*
 * Turns a per-row content-type function into an index-based one by applying it to the row at the
 * given index.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.Category
import kotlin.jvm.internal.Lambda

public class CategoryTierItemsContentType(
    private val contentType: (List<Category>) -> Any?,
    private val items: List<List<Category>>,
) : Lambda<Any?>(1),
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = this.contentType(this.items.get(index = index))
}

/*
 * Turns a per-row key function into an index-based one: the key for index i is key(items[i]), and
 * an index outside items throws.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.Category
import kotlin.jvm.internal.Lambda

public class CategoryTierNestedItemsKey(
    private val key: (List<Category>) -> Any?,
    private val items: List<List<Category>>,
) : Lambda<Any?>(1),
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = this.key(this.items.get(index = index))
}

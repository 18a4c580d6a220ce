/*
 * Maps a list index to its category's lazy-list key through the supplied function; an out-of-range
 * index throws.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CommunityCategory

class `CommunityFiltersKeyLambda`(
  private val key: (CommunityCategory) -> Any,
  private val items: List<CommunityCategory>,
) : Function1<Int, Any> {
  override operator fun invoke(index: Int): Any = key(items[index])
}

/*
 * Maps a list index to its category's content type through the supplied function; an out-of-range
 * index throws.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CommunityCategory

class `CommunityFiltersContentTypeLambda`(
  private val contentType: (CommunityCategory) -> Any?,
  private val items: List<CommunityCategory>,
) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? = contentType(items[index])
}

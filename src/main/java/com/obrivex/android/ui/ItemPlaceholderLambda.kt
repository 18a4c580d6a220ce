/*
 * Returns null for each index, still reading items at that index.
 */
package com.obrivex.android.ui

private class ItemPlaceholderLambda(
  private val items: List<WorkUpdateEntry>,
) : (Int) -> Any? {
  override operator fun invoke(p1: Int): Any? = (items[p1]).let {

    null
  }
}

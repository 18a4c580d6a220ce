/*
 * Turns an (index, item) key function into an index-only lookup.
 */
package com.obrivex.android.ui

private class ItemKeyLambda(
  private val key: (Int, Any) -> Any,
  private val items: List<WorkUpdateEntry>,
) : (Int) -> Any {
  override operator fun invoke(p1: Int): Any = key(p1, items[p1])
}

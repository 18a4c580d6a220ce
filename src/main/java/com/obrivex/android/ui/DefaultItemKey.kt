package com.obrivex.android.ui

/**
 * Gives every item no content type.
 */
object DefaultItemKey : (Any?) -> Nothing? {
  /**
   * Returns null for every item, so all items share one content type.
   */
  override fun invoke(item: Any?) =
      null
}

package com.obrivex.android.ui

/**
 * Maps a list index to the key of the item at that index.
 */
class KeyOfItem<T>(
  private val key: (item: T) -> Any,
  private val items: List<T>,
) : (Int) -> Any {
  /**
   * Throws IndexOutOfBoundsException when the index falls outside the items list.
   */
  override fun invoke(index: Int): Any =
      this.key(this.items.get(index))
}

/*
 * Resets the given page swipe state by calling its reset method.
 */
package com.obrivex.android.ui

private fun ResetPageSwipe(pageSwipe: MainPageSwipeState) {
  pageSwipe.reset()
}

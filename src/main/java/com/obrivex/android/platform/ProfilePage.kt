/*
 * Generic page of items with a more-available flag and an optional cursor that defaults to null.
 */
package com.obrivex.android.platform

data class ProfilePage<T>(
  val items: List<T>,
  val hasMore: Boolean,
  val nextCursor: String? = null,
)

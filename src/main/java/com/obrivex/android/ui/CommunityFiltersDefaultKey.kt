package com.obrivex.android.ui

// Default content type for every item: none.
object CommunityFiltersDefaultKey : Function1<Any?, Nothing?> {
  /**
   * Accepts any item, including null, so one instance serves every list.
   */
  override operator fun invoke(item: Any?): Nothing? = null
}

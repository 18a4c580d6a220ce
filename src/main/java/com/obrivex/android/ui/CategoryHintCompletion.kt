/*
 * Wraps the category-hint dismissal as a no-argument function object, holding its arguments until
 * it is run.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.AuthStore

internal class CategoryHintCompletion(
  private val auth: AuthStore,
  private val owner: String?,
  private val progress: DiscoveryCategoryHintProgress,
  private val completed: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    // Passes the captured values straight through on each call.
    discoveryCategoryHintDismissed(auth, owner, progress, completed)
  }
}

/*
 * Adapts a like action to a plain () -> Unit by capturing every argument at construction. Each
 * invocation forwards them unchanged to renderPostLike.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.obrivex.android.platform.CommunityPostSummary
import kotlinx.coroutines.CoroutineScope

internal class WorkUpdatesRenderPostLambda(
  private val action: () -> Unit,
  private val post: CommunityPostSummary,
  private val scope: CoroutineScope,
  private val state: State<*>,
  private val likeBusy: MutableState<Set<String>>,
  private val vm: AppViewModel,
  private val accountVersion: State<Long>,
  private val values: MutableState<List<CommunityPostSummary>>,
) : () -> Unit {
  override fun invoke() {
    // Arguments are passed in the same order as the constructor parameters.
    renderPostLike(
      action,
      post,
      scope,
      state,
      likeBusy,
      vm,
      accountVersion,
      values,
    )
  }
}

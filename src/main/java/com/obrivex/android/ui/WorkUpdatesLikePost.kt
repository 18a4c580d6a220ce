/*
 * Toggles the current user's like on a post through the view model's community request. The
 * returned interaction is patched into the local list and committed, then the community is
 * refreshed. Account-version checks before and after the request drop the result if the signed-in
 * account has changed.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.obrivex.android.platform.CommunityInteractionKind
import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.platform.applyInteraction
import java.util.concurrent.CancellationException

internal suspend fun likePost(
  vm: AppViewModel,
  post: CommunityPostSummary,
  accountVersion: State<Long>,
  values: MutableState<List<CommunityPostSummary>>,
  likeBusy: MutableState<Set<String>>,
) {
  try {
    // Skip when the signed-in account changed while the request was pending
    if (accountVersion.value != vm.communityAccountVersion.value) return
    val interaction =
      vm.communityRequest(requireLogin = true) {
        // A likedByMe of false or null sends active = true, so the post gets liked.
        it.toggleCommunityInteraction(
          postId = post.id,
          kind = CommunityInteractionKind.LIKE,
          active = post.likedByMe != true,
        )
      }
    // Checked again after the suspend call, because the account may have switched while it ran.
    if (accountVersion.value != vm.communityAccountVersion.value) return
    values.value =
      values.value.map { current ->
        if (current.id == post.id) current.applyInteraction(interaction) else current
      }
    vm.commitCommunityInteraction(post.id, interaction)
    vm.refreshCommunity()
  } catch (cause: CancellationException) {
    // Rethrown so that coroutine cancellation propagates instead of showing a failure toast.
    throw cause
  } catch (cause: Exception) {
    showToast(cause.message ?: "点赞失败，请刷新重试")
  } finally {
    // Runs on every path, including the early returns, so the post id never stays in the busy set.
    likeBusy.value = likeBusy.value - post.id
  }
}

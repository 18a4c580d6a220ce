/*
 * Toggles a work community's follow flag through the view model and writes the results into
 * Compose state.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.WorkCommunity
import java.util.concurrent.CancellationException

internal suspend fun toggleWorkCommunityFollow(
    vm: AppViewModel,
    current: WorkCommunity,
    work: androidx.compose.runtime.MutableState<WorkCommunity?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // Requests the inverse of the current flag; the returned pair gives the new flag, then the
        // follower count.
        val result = vm.communityRequest(true) { api ->
            api.followWorkCommunity(current.id, !current.following)
        }
        work.value = current.copy(following = result.first, followerCount = result.second)
    } catch (e: CancellationException) {
        // Rethrown so that cancellation never shows up as an error.
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: "关注失败"
    } finally {
        busy.value = false
    }
}

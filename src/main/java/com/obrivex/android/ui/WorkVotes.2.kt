package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.lifecycle.viewModelScope
import com.obrivex.android.platform.ListingToggleResult
import com.obrivex.android.platform.appForegroundState
import com.obrivex.android.runtime.AppRuntime
import com.obrivex.android.runtime.provideAppRuntime
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
public fun rememberWorkVote(id: String): WorkVoteUi {
    val loadedRuntime by produceState<AppRuntime?>(null) { value = provideAppRuntime() }
    // Until provideAppRuntime completes, callers get a default WorkVoteUi.
    val runtime = loadedRuntime ?: return WorkVoteUi()
    val identity by runtime.authStore.accountSession.collectAsState()
    val version = identity?.revision ?: runtime.authStore.accountVersion
    val foreground by appForegroundState().collectAsState()
    val pageMotion = LocalPageMotionActive.current
    val active = pageMotion && foreground
    val state = WorkVotes.get(id, runtime)
    // Keying on version restarts polling after an account switch, and losing page motion or
    // foreground cancels the loop until both return.
    LaunchedEffect(id, version, active) {
        if (!active) return@LaunchedEffect
        // Re-read the vote state periodically while the page is active and in the foreground.
        while (true) {
            WorkVotes.read(id, runtime)
            kotlinx.coroutines.delay(15_000L)
        }
    }
    return state
}

public fun AppViewModel.voteWork(
    id: String,
    choice: String,
    toggle: Boolean = true,
    onResult: (Boolean, Boolean) -> Unit = { _, _ -> },
) {
    val currentRuntime = runtime ?: return
    val version = currentRuntime.authStore.accountVersion
    val marker = version to "toggleLike:$id"
    workActionRequests += marker
    workActionRevision[id] = (workActionRevision[id] ?: 0L) + 1L
    WorkVotes.enqueue(
        id,
        choice,
        currentRuntime,
        viewModelScope,
        toggle,
        { state ->
            applyToggleCounts(id, ListingToggleResult(state.choice == "GOLD", state.goldCount, null))
            // Only ids already tracked in _listingActions are updated, and their followed flag is
            // kept.
            _listingActions.value[id]?.let { (_, followed) ->
                _listingActions.value += id to ((state.choice == "GOLD") to followed)
            }
        },
    ) { success, state ->
        workActionRequests -= marker
        // Results that arrive after the account changed are dropped, so onResult never fires for a
        // stale session; the marker is still removed either way.
        if (currentRuntime.authStore.accountVersion == version) {
            workActionRevision[id] = (workActionRevision[id] ?: 0L) + 1L
            // The second argument is true when the final state matches the requested choice.
            onResult(success, state?.choice == choice)
            if (success) {
                viewModelScope.launch {
                    myContentRevisions["likes"] = (myContentRevisions["likes"] ?: 0L) + 1L
                    readMyContent(currentRuntime, "likes", _myLikes, {
                        // Lets readMyContent check that the account is still the one that voted.
                        currentRuntime.authStore.accountVersion == version
                    }) { readWorkActions { currentRuntime.api.myLikes() } }
                }
            }
        }
    }
}

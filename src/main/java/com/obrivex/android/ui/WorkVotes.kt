/*
 * Keeps a cache of vote state for each work, tied to one runtime and account version, and sends
 * vote changes through a buffered queue. rememberWorkVote shows the cached value and, while the
 * page is active and in the foreground, calls read every 15 seconds. voteWork calls enqueue, which
 * loads missing state first, then submits to the queue and reports back through callbacks. get,
 * read and enqueue share the cache fields, and each one calls get first because get discards
 * everything when the runtime or account version changes.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.mutableStateMapOf
import com.obrivex.android.platform.WorkVoteState
import com.obrivex.android.runtime.AppRuntime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.lifecycle.viewModelScope
import com.obrivex.android.platform.ListingToggleResult
import com.obrivex.android.platform.appForegroundState
import com.obrivex.android.runtime.provideAppRuntime

object WorkVotes {
    /**
     * Compose snapshot map, so composables that read values through get recompose when an entry
     * changes.
     */
    private val values = mutableStateMapOf<String, WorkVoteUi>()
    private var owner: AppRuntime? = null
    private var version: Long? = null
    private var queue: BufferedVoteQueue? = null
    // Bumped on every local change so that older read results are dropped.
    private val revisions = mutableMapOf<String, Long>()
    private val reading = mutableSetOf<String>()
    private val loadingVotes = mutableMapOf<String, LoadingVote>()

    fun get(id: String, rt: AppRuntime): WorkVoteUi {
        val current = rt.authStore.accountVersion
        // A new runtime instance or account version cancels pending loads, clears the queue and
        // empties every cache, so votes and work from the previous account are discarded.
        if (owner !== rt || version != current) {
            loadingVotes.values.forEach { it.job?.cancel() }
            loadingVotes.clear()
            queue?.clear()
            queue = null
            owner = rt
            version = current
            values.clear()
            revisions.clear()
            reading.clear()
        }
        return values[id] ?: WorkVoteUi()
    }

    suspend fun read(id: String, rt: AppRuntime) {
        val session = rt.authStore.accountVersion
        get(id, rt)
        // Returns early while a queued vote for this id is pending, since its result would
        // overwrite the local choice. It also returns when a read is already running, because
        // reading.add gives false for a duplicate id.
        if (queue?.pending(id) == true || !reading.add(id)) return
        // Captured before the network call and compared afterwards.
        val revision = revisions[id] ?: 0L
        try {
            val state = rt.api.workVotes(id)
            if (rt.authStore.accountVersion != session || owner !== rt) return
            // Example: the read starts at revision 0, the user votes and bumps it to 1, so this
            // older server result is dropped.
            if (version != session || revision != (revisions[id] ?: 0L)) return
            values[id] = WorkVoteUi(state)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            if (rt.authStore.accountVersion != session || owner !== rt) return
            if (version != session || revision != (revisions[id] ?: 0L)) return
            // Keeps any state already shown and only adds the error text.
            values[id] = get(id, rt).copy(error = "投票暂不可用，请稍后重试")
        } finally {
            // After a reset, get has already cleared reading, so the id is removed only for the
            // session that added it.
            if (owner === rt && version == session) reading.remove(id)
        }
    }

    fun enqueue(
        id: String,
        choice: String,
        rt: AppRuntime,
        scope: CoroutineScope,
        toggle: Boolean,
        display: (WorkVoteState) -> Unit,
        done: (Boolean, WorkVoteState?) -> Unit,
    ) {
        val current = get(id, rt).state
        // No state is loaded yet, so the vote is saved as an intent and replayed once loading
        // finishes.
        if (current == null) {
            val session = rt.authStore.accountVersion
            val intent = {
                if (isCurrent(rt, session)) {
                    // Re-entering enqueue now finds loaded state and submits the vote.
                    enqueue(id, choice, rt, scope, toggle, display, done)
                }
            }
            val load = loadingVotes[id]
            if (load != null) {
                load.intents += intent
                // Replaces the failure callback, so on a failed load only the latest caller's
                // done(false, null) runs.
                load.failed = { done(false, null) }
            } else {
                // lateinit lets the launched coroutine compare entries with its own record by
                // identity.
                lateinit var created: LoadingVote
                created = LoadingVote(mutableListOf(intent)) { done(false, null) }
                loadingVotes[id] = created
                created.job = scope.launch {
                    try {
                        if (!isCurrent(rt, session)) return@launch
                        // Waits for any running read, checking every 10 ms, then reads if state is
                        // still empty; the whole step is capped at 8 seconds.
                        withTimeoutOrNull(8000L) {
                            while (reading.contains(id) && isCurrent(rt, session)) delay(10)
                            if (isCurrent(rt, session) && get(id, rt).state == null) read(id, rt)
                        }
                        if (!isCurrent(rt, session)) return@launch
                        loadingVotes.remove(id)
                        // Without state every waiting vote fails. Otherwise the saved intents
                        // replay in the order they arrived.
                        if (get(id, rt).state == null) created.failed()
                        else created.intents.forEach { it() }
                    } finally {
                        // Also runs on cancellation or early return, but never removes a newer
                        // entry for the same id.
                        if (loadingVotes[id] === created) loadingVotes.remove(id)
                    }
                }
            }
            return
        }
        // When voting is not allowed, done is called at once with the current state and nothing is
        // queued.
        if (!current.canVote) {
            done(false, current)
            return
        }
        val session = rt.authStore.accountVersion
        val voteQueue = queue ?: BufferedVoteQueue(scope).also { queue = it }
        // Bumped so any read already in flight discards its result.
        revisions[id] = (revisions[id] ?: 0L) + 1L
        fun isCurrent() = owner === rt && version == session && rt.authStore.accountVersion == session
        voteQueue.submit(
            id, current, choice, toggle, ::isCurrent,
            { rt.api.workVotes(id) },
            { next, toggled -> rt.api.voteWork(id, next, toggled) },
            { next ->
                values[id] = WorkVoteUi(next, busy = voteQueue.pending(id))
                display(next)
            },
            { confirmed, state ->
                revisions[id] = (revisions[id] ?: 0L) + 1L
                values[id] = WorkVoteUi(state, error = if (confirmed) null else "投票未能保存，请重试")
                done(confirmed, state)
            },
        )
    }

    private fun isCurrent(runtime: AppRuntime, session: Long) =
        owner === runtime && version == session && runtime.authStore.accountVersion == session

    private class LoadingVote(
        val intents: MutableList<() -> Unit>,
        var failed: () -> Unit,
    ) {
        var job: Job? = null
    }
}

@Composable
public fun rememberWorkVote(id: String): WorkVoteUi {
    // The runtime loads asynchronously; until it is there, an empty WorkVoteUi is returned.
    val loadedRuntime by produceState<AppRuntime?>(null) { value = provideAppRuntime() }
    val runtime = loadedRuntime ?: return WorkVoteUi()
    val identity by runtime.authStore.accountSession.collectAsState()
    // Used as an effect key, so polling restarts when the account changes.
    val version = identity?.revision ?: runtime.authStore.accountVersion
    val foreground by appForegroundState().collectAsState()
    val pageMotion = LocalPageMotionActive.current
    val active = pageMotion && foreground
    val state = WorkVotes.get(id, runtime)
    // Restarts on a change of id, version or active. While inactive, nothing is polled.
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
    // Pairs the account version with the id; the same pair is removed in the done callback.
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
            // Only updates an existing listing entry and keeps its followed flag.
            _listingActions.value[id]?.let { (_, followed) ->
                _listingActions.value += id to ((state.choice == "GOLD") to followed)
            }
        },
    ) { success, state ->
        workActionRequests -= marker
        // Results that arrive after an account change are not reported.
        if (currentRuntime.authStore.accountVersion == version) {
            workActionRevision[id] = (workActionRevision[id] ?: 0L) + 1L
            // The second flag is true when the final choice equals the requested one.
            onResult(success, state?.choice == choice)
            if (success) {
                viewModelScope.launch {
                    // Bumps the likes revision, then reloads the likes list only while the account
                    // version still matches.
                    myContentRevisions["likes"] = (myContentRevisions["likes"] ?: 0L) + 1L
                    readMyContent(currentRuntime, "likes", _myLikes, {
                        currentRuntime.authStore.accountVersion == version
                    }) { readWorkActions { currentRuntime.api.myLikes() } }
                }
            }
        }
    }
}

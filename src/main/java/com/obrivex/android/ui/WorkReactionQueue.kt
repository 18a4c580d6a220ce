/*
 * Merges repeated toggles of a per-key on/off reaction into one coroutine per key, which pushes
 * the confirmed state toward the latest wanted value. toggle either retargets an Operation already
 * in flight or creates one and launches its loop. The loop reads when the state is unknown,
 * debounces, writes, retries, and finally reconciles with a read. The operations map and both
 * StateFlows are shared state: pending pairs the wanted and confirmed values for keys in flight,
 * and confirmedChoices keeps each last known selection until clear(). The caller's current() is
 * checked after every suspension, and when it returns false the loop stops without calling done.
 */
package com.obrivex.android.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class WorkReactionQueue(
    private val scope: CoroutineScope,
    private val debounceMillis: Long = 350
) {
    /**
     * Mutable state shared between toggle and the key's coroutine; revision counts retargets so
     * the debounce can tell whether taps are still arriving.
     */
    private class Operation(
        var desired: Boolean,
        var confirmed: ConfirmedWorkReaction,
        var done: (Boolean, Boolean) -> Unit
    ) {
        var job: Job? = null
        var revision: Long = 0
    }

    private val operations = linkedMapOf<WorkReactionKey, Operation>()
    private val mutablePending =
        MutableStateFlow<Map<WorkReactionKey, PendingWorkReaction>>(emptyMap())
    val pending: StateFlow<Map<WorkReactionKey, PendingWorkReaction>> =
        mutablePending.asStateFlow()
    private val mutableConfirmed =
        MutableStateFlow<Map<WorkReactionKey, Boolean>>(emptyMap())
    val confirmedChoices: StateFlow<Map<WorkReactionKey, Boolean>> =
        mutableConfirmed.asStateFlow()

    fun toggle(
        key: WorkReactionKey,
        initial: ConfirmedWorkReaction,
        current: () -> Boolean,
        started: () -> Unit,
        finished: () -> Unit,
        read: suspend () -> ConfirmedWorkReaction?,
        write: suspend (Boolean) -> ConfirmedWorkReaction?,
        confirm: (ConfirmedWorkReaction) -> Unit,
        done: (Boolean, Boolean) -> Unit,
        desired: Boolean? = null
    ) {
        val existing = operations[key]
        if (existing != null) {
            // A second toggle only retargets the running loop; with no explicit desired it flips
            // the target, so two quick taps cancel out and the loop may settle without writing.
            existing.desired = desired ?: !existing.desired
            existing.revision += 1
            existing.done = done
            publish(key, existing)
            return
        }
        val operation = Operation(
            desired = desired ?: (initial.selected != true),
            confirmed = initial,
            done = done
        )
        operations[key] = operation
        started()
        publish(key, operation)
        operation.job = scope.launch {
            var persisted = false
            var settled = false
            var stable = 0
            var force = false
            try {
                // Suspends once before any request, so work already queued on the dispatcher runs
                // first.
                yield()
                if (!current()) return@launch
                // An unknown confirmed state is read first, so the top check can skip writing a
                // value the server already holds.
                if (operation.confirmed.selected == null) {
                    val fresh = withRequestTimeout { read() }
                    if (!current()) return@launch
                    if (fresh != null) {
                        accept(key, operation, fresh, confirm)
                    }
                }
                while (current()) {
                    // force makes the next pass write again even when confirmed already equals
                    // desired.
                    if (!force && operation.confirmed.selected == operation.desired) {
                        persisted = true
                        settled = true
                        break
                    }
                    // Wait until the revision stays unchanged for the debounce period, bounded overall.
                    var revision = operation.revision
                    var quiet = 0L
                    var elapsed = 0L
                    // With the default 350 ms, an unchanged revision passes in seven 50 ms steps;
                    // a retarget resets quiet to zero, and elapsed caps the wait at 1500 ms so
                    // constant tapping still gets written.
                    while (quiet < debounceMillis && elapsed < 1500L) {
                        val step = minOf(50L, debounceMillis - quiet)
                        delay(step)
                        elapsed += step
                        quiet = if (revision == operation.revision) quiet + step else 0
                        revision = operation.revision
                    }
                    if (!current()) return@launch
                    // A retarget during the wait may have returned desired to the confirmed value;
                    // continue then settles at the top without a write.
                    if (!force && operation.confirmed.selected == operation.desired) continue
                    val value = operation.desired
                    val confirmedValue = withRequestTimeout { write(value) }
                    if (!current()) return@launch
                    if (confirmedValue != null) {
                        accept(key, operation, confirmedValue, confirm)
                        // Only a response echoing the written value counts as success; the top of
                        // the loop then settles unless desired moved meanwhile.
                        if (confirmedValue.selected == value) {
                            stable = 0
                            force = false
                            continue
                        }
                    }
                    // Retry the write a couple of times before reconciling with a fresh read.
                    val writeStable = value == operation.desired
                    // stable counts consecutive failures for an unchanged target: the first
                    // failure waits 250 ms and rewrites, and the second falls through to a
                    // reconciling read.
                    stable = if (writeStable) stable + 1 else 0
                    if (stable < 2) {
                        delay(250)
                        force = true
                        continue
                    }
                    val fresh = withRequestTimeout { read() }
                    if (!current()) return@launch
                    if (fresh != null) accept(key, operation, fresh, confirm)
                    // If desired changed during the write, the loop starts over, forcing a write
                    // when the read failed.
                    if (value != operation.desired) {
                        stable = 0
                        force = fresh == null
                        continue
                    }
                    // A failed read leaves persisted false, yet the operation still settles and
                    // reports.
                    persisted = fresh?.selected == operation.desired
                    settled = true
                    break
                }
            } finally {
                // After clear(), and any newer toggle for the same key, this check stops a stale
                // job from removing the newer entry or calling finished or done.
                if (operations[key] === operation) {
                    operations.remove(key)
                    mutablePending.value = mutablePending.value - key
                    finished()
                    if (current() && settled) {
                        // done receives whether the target was confirmed and the final confirmed
                        // selection, through the callback from the latest toggle.
                        operation.done(persisted, operation.confirmed.selected == true)
                    }
                }
            }
        }
    }

    /**
     * Limits a request to 8 s and maps a timeout or any ordinary exception to null, which the loop
     * treats as a failed request; cancellation is rethrown so clear() still stops the coroutine.
     */
    private suspend fun withRequestTimeout(
        block: suspend () -> ConfirmedWorkReaction?
    ): ConfirmedWorkReaction? = try {
        withTimeoutOrNull(8_000) { block() }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    private fun accept(
        key: WorkReactionKey,
        operation: Operation,
        confirmedValue: ConfirmedWorkReaction,
        confirm: (ConfirmedWorkReaction) -> Unit
    ) {
        operation.confirmed = confirmedValue
        // A null selection is not mirrored, so confirmedChoices keeps the previous known value for
        // the key.
        confirmedValue.selected?.let {
            mutableConfirmed.value = mutableConfirmed.value + (key to it)
        }
        confirm(confirmedValue)
        publish(key, operation)
    }

    private fun publish(key: WorkReactionKey, operation: Operation) {
        mutablePending.value = mutablePending.value + (
            key to PendingWorkReaction(operation.desired, operation.confirmed)
        )
    }

    fun clear() {
        // Empties the map before cancelling, so each cancelled job's finally sees that it is no
        // longer registered.
        val running = operations.values.toList()
        operations.clear()
        mutablePending.value = emptyMap()
        mutableConfirmed.value = emptyMap()
        running.forEach { it.job?.cancel() }
    }
}

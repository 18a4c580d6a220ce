/*
 * Debounces vote taps per id: submit shows the optimistic choice at once and starts one coroutine
 * per id, while later taps only update that Operation's desired side and revision. The coroutine
 * waits for the choice to settle, writes it, rereads on failure, and loops until server and
 * desired choice agree, then removes the entry and reports through done.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.WorkVoteState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class BufferedVoteQueue(private val scope: CoroutineScope) {
    /**
     * Shared by submit and the coroutine: confirmed is the last server state, desired the target
     * side or null to unvote.
     */
    private class Operation(
        var confirmed: WorkVoteState,
        var desired: String?,
        var done: (Boolean, WorkVoteState) -> Unit,
    ) {
        var revision = 0L
        var job: Job? = null
    }

    private val operations = mutableMapOf<String, Operation>()

    fun pending(id: String) = operations.containsKey(id)

    fun submit(
        id: String,
        initial: WorkVoteState,
        side: String,
        toggle: Boolean,
        current: () -> Boolean,
        read: suspend () -> WorkVoteState?,
        write: suspend (String, Boolean) -> WorkVoteState,
        display: (WorkVoteState) -> Unit,
        done: (Boolean, WorkVoteState) -> Unit,
    ) {
        operations[id]?.let { operation ->
            operation.desired = side.takeIf { !toggle || operation.desired != side }
            operation.revision += 1
            operation.done = done
            display(operation.confirmed.withChoice(operation.desired))
            return
        }
        val operation = Operation(initial, side.takeIf { !toggle || initial.choice != side }, done)
        operations[id] = operation
        display(initial.withChoice(operation.desired))
        operation.job = scope.launch {
            var success = true
            try {
                while (true) {
                    if (!current()) return@launch
                    var revision = operation.revision
                    var settledForMillis = 0L
                    var continuousMillis = 0L
                    // Wait until the choice stops changing for 350 ms, or 1.5 s at most.
                    while (settledForMillis < 350L && continuousMillis < 1_500L) {
                        delay(50)
                        continuousMillis += 50
                        // A tap seen at 200 ms resets settled time, so the write waits until 550
                        // ms unless 1,500 ms runs out first.
                        settledForMillis = if (revision == operation.revision) settledForMillis + 50 else 0L
                        revision = operation.revision
                    }
                    if (!current() || operation.desired == operation.confirmed.choice) return@launch
                    val writtenSide = operation.desired
                    try {
                        // Null desired means unvote, so the confirmed side is sent with false.
                        val votedSide = writtenSide ?: operation.confirmed.choice!!
                        val vote = write(votedSide, writtenSide != null)
                        if (!current()) return@launch
                        operation.confirmed = vote
                        // A mismatched receipt is handled like a failed write.
                        if (vote.choice != writtenSide) error("投票回执不匹配")
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        if (!current()) return@launch
                        val restored = try {
                            read()
                        } catch (error: CancellationException) {
                            throw error
                        } catch (_: Exception) {
                            null
                        }
                        if (!current()) return@launch
                        restored?.let { operation.confirmed = it }
                        // A failure is forgiven only if the reread shows the written side;
                        // otherwise desired rolls back and done gets false.
                        if (restored == null || restored.choice != writtenSide) {
                            success = false
                            operation.desired = operation.confirmed.choice
                            return@launch
                        }
                    }
                    display(operation.confirmed.withChoice(operation.desired))
                    // Taps made during the write send the loop round again.
                    if (operation.desired == operation.confirmed.choice) return@launch
                }
            } finally {
                // The identity check skips cleanup when clear ran or a newer Operation holds the
                // id.
                if (operations[id] === operation) {
                    operations.remove(id)
                    if (current()) {
                        display(operation.confirmed)
                        operation.done(success, operation.confirmed)
                    }
                }
            }
        }
    }

    fun clear() {
        val active = operations.values.toList()
        operations.clear()
        active.forEach { it.job?.cancel() }
    }
}

/**
 * Moves one vote from the old choice to target, floored at zero: gold 3, dirt 1, GOLD to DIRT
 * gives gold 2, dirt 2.
 */
fun WorkVoteState.withChoice(target: String?): WorkVoteState =
  copy(
    goldCount = (goldCount + (if (target == "GOLD") 1 else 0) - (if (choice == "GOLD") 1 else 0)).coerceAtLeast(0L),
    dirtCount = (dirtCount + (if (target == "DIRT") 1 else 0) - (if (choice == "DIRT") 1 else 0)).coerceAtLeast(0L),
    choice = target,
  )
